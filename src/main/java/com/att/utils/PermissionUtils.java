package com.att.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks of the runtime permissions (Android 6 and later).
 */
public final class PermissionUtils {

	private static final String TAG = "PermissionUtils";

	private PermissionUtils() {
	}

	/**
	 * @return the dangerous permissions the application asks for in its manifest that are not
	 *         granted yet
	 */
	public static String[] getNeededPermission() {
		Context context = EncoreApplication.getContext();
		PackageManager packageManager = context.getPackageManager();
		List<String> needed = new ArrayList<String>();
		try {
			PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (isDangerous(packageManager, permission) && !isPermissionGranted(permission)) {
						needed.add(permission);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getNeededPermission", e);
		}
		return needed.toArray(new String[needed.size()]);
	}

	public static boolean isPermissionGranted(String permission) {
		return EncoreApplication.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return true when the permission is denied and the system will not ask the user for it
	 *         again ("never ask again" was checked)
	 */
	public static boolean wasNeverAskAgainChecked(String permission, Activity activity) {
		return !isPermissionGranted(permission) && !activity.shouldShowRequestPermissionRationale(permission);
	}

	private static boolean isDangerous(PackageManager packageManager, String permission) {
		try {
			PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
			return permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "unknown permission " + permission);
			return false;
		}
	}
}
