/*
 * Reacts to package install, removal and change broadcasts for two fixed packages, a video plug-in
 * and VVM. onReceive reads the action and the intent data string, and two matchers strip
 * everything up to the first colon and compare the rest, ignoring case, with a fixed package name.
 * A video match updates VideoUtils state. A VVM match reinitializes the VVM service for all three
 * actions.
 */
package com.att.encore.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.att.uinbox.protocol.VvmUtils;
import com.att.video.VideoUtils;

public class PackageStateChangedReceiver extends BroadcastReceiver {

	private String TAG = "PackageStateChangedReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {

		String actionStr = intent.getAction();
		String intentDataStr = intent.getDataString();
		
		// Both matchers call substring on the data string, so an empty or null value ends handling
		// here.
		if(TextUtils.isEmpty(intentDataStr)) {
			Log.e(TAG + ".onReceive()", "The given data string of intent is EMPTY or NULL");
			return;
		}			
		if (Intent.ACTION_PACKAGE_REMOVED.equals(actionStr)) {

			if (hasVideoPluginStateChanged(intentDataStr)) {
				Log.i(TAG, "The video plug-in has been uninstalled");
				VideoUtils.setVideoNotInstalled();

			}
			else if(hasVvmChanged(intentDataStr)){
				Log.i(TAG, "VVM has been uninstalled");
				VvmUtils.initVvmService();
			}
		}
		else if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {

			if (hasVideoPluginStateChanged(intentDataStr)) {
				Log.i(TAG, "The video plug-in has been installed");
				VideoUtils.setDeprovisioned();
				VideoUtils.setDontShowMeAgain();
			}
			else if(hasVvmChanged(intentDataStr)){
				Log.i(TAG, "VVM has been installed");
				VvmUtils.initVvmService();
			}
		}
		else if (Intent.ACTION_PACKAGE_CHANGED.equals(actionStr)) {

			if(hasVvmChanged(intentDataStr)){
				Log.i(TAG, "VVM has been upgraded");
				VvmUtils.initVvmService();
			}
		}
	}
	//If the intent concerns the video plugin package
	private boolean hasVideoPluginStateChanged(String intentDataStr) {
		// For "package:com.example" the colon is at index 7, leaving "com.example"; with no colon,
		// indexOf gives -1, so the whole string is compared.
		String pkgName = intentDataStr.substring(intentDataStr.indexOf(":")+1);
		if (pkgName
				.equalsIgnoreCase("com.att.android.video.plugin")) {
					return true;
				}
		return false;
	}

	//If the intent concerns the VVM package
	private boolean hasVvmChanged(String intentDataStr) {
		String pkgName = intentDataStr.substring(intentDataStr.indexOf(":")+1);
		if (pkgName
				.equalsIgnoreCase("com.att.mobile.android.vvm")) {
					return true;
				}
		return false;
	}


}
