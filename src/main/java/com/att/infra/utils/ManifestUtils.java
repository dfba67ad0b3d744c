/*
 * Reads boolean and string entries from this application's manifest meta-data, with each reader
 * fetching the Bundle through getMetaData and falling back to the caller's default. If the package
 * lookup fails, or the manifest has no meta-data, the Bundle is null. The reader then catches the
 * resulting NullPointerException and returns the default. Every read logs the chosen value at
 * debug level.
 */
package com.att.infra.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtils {
	private static final String TAG = LogWrapper.getTag(ManifestUtils.class);

	public static boolean readManifestBooleanParam(Context context, String paramName,
			boolean defaultVal) {
		Bundle metaData = getMetaData(context);
		boolean value = defaultVal;
		
		try {
			value = metaData.getBoolean(paramName, defaultVal);
		} catch(NullPointerException npe) {
			LogWrapper.e(TAG, "Failed to load meta-data, NullPointer: " + npe.getMessage());
		}
		
		LogWrapper.d(TAG, "Setting " + paramName + " to " + value);
		
		return value;
	}
	
	public static String readManifestStringParam(Context context, String paramName,
			String defaultVal) {
		Bundle metaData = getMetaData(context);
		String value = defaultVal;
		
		try {
			value = metaData.getString(paramName, defaultVal);
		} catch(NullPointerException npe) {
			LogWrapper.e(TAG, "Failed to load meta-data, NullPointer: " + npe.getMessage());
		}
		
		LogWrapper.d(TAG, "Setting " + paramName + " to " + value);
		
		return value;
	}

	/**
	 * Returns null when the package name is not found or when ApplicationInfo carries no meta-data
	 * block.
	 */
	private static Bundle getMetaData(Context context) {
		Bundle metaData = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = appInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			LogWrapper.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		
		return metaData;
	}
}
