package com.android.mms;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * The MMS configuration: the user agent sent to the MMS centre, and the location search server
 * (host, API key, map image size and zoom, business search limit and radius, the status codes of
 * its "several locations" and "no location" answers). Each value is read from the setting of the
 * same name by init, or keeps its default.
 */
public class MmsConfig {
	private static final String TAG = "MmsConfig";

	private static String mUserAgent = "Android-Mms/2.0";
	private static String mLocationServer = "location.carrier.example";
	private static String mLocationApiKey = "";
	private static int mLocationImageHeight = 300;
	private static int mLocationImageWidth = 300;
	private static int mLocationImageZoom = 15;
	private static int mLocationFindBusinessLimit = 20;
	private static int mLocationFindBusinessRadius = 5;
	private static int mMultipleLocationsResponseCode = 300;
	private static int mNoLocationResponseCode = 404;

	public static void init(Context context) {
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		mUserAgent = settings.getStringFromSettings("mmsUserAgent", mUserAgent);
		mLocationServer = settings.getStringFromSettings("locationServer", mLocationServer);
		mLocationApiKey = settings.getStringFromSettings("locationApiKey", mLocationApiKey);
		mLocationImageHeight = settings.getIntFromSettings("locationImageHeight", mLocationImageHeight);
		mLocationImageWidth = settings.getIntFromSettings("locationImageWidth", mLocationImageWidth);
		mLocationImageZoom = settings.getIntFromSettings("locationImageZoom", mLocationImageZoom);
		mLocationFindBusinessLimit = settings.getIntFromSettings("locationFindBusinessLimit", mLocationFindBusinessLimit);
		mLocationFindBusinessRadius = settings.getIntFromSettings("locationFindBusinessRadius", mLocationFindBusinessRadius);
		mMultipleLocationsResponseCode = settings.getIntFromSettings("locationMultipleResponseCode", mMultipleLocationsResponseCode);
		mNoLocationResponseCode = settings.getIntFromSettings("locationNoneResponseCode", mNoLocationResponseCode);
		Log.v(TAG, "location server " + mLocationServer);
	}

	public static String getUserAgent() {
		return mUserAgent;
	}

	public static String getmLocationServer() {
		return mLocationServer;
	}

	public static String getmLocationApiKey() {
		return mLocationApiKey;
	}

	public static int getmLocationImageHeight() {
		return mLocationImageHeight;
	}

	public static int getmLocationImageWidth() {
		return mLocationImageWidth;
	}

	public static int getmLocationImageZoom() {
		return mLocationImageZoom;
	}

	public static int getmLocationFindBusinessLimit() {
		return mLocationFindBusinessLimit;
	}

	public static int getmLocationFindBusinessRadius() {
		return mLocationFindBusinessRadius;
	}

	public static int getmMultipleLocationsResponseCode() {
		return mMultipleLocationsResponseCode;
	}

	public static int getmNoLocationResponseCode() {
		return mNoLocationResponseCode;
	}
}
