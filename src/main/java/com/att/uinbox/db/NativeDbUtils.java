/*
 * Clears the device's own SMS, MMS and call-log providers by sending an unfiltered delete for each
 * provider URI through the ContentResolver, then logging how many rows were removed.
 */
package com.att.uinbox.db;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.att.logger.Log;

public class NativeDbUtils {
	private static final String TAG = "NativeDbUtils";

	public static final void deleteNativeSmsMessages(Context context) {
		deleteNative(context, Telephony.Sms.CONTENT_URI);
	}

	public static final void deleteNativeMmsMessages(Context context) {
	    deleteNative(context, Telephony.Mms.CONTENT_URI);
	}

	public static final void deleteNativeCallLog(Context context) {
		deleteNative(context, CallLog.Calls.CONTENT_URI);
	}

	/**
	 * A null selection deletes every row the provider exposes. Any exception, such as a
	 * SecurityException when the permission is missing, is logged and swallowed, so callers get no
	 * signal that the delete failed.
	 */
	public static final void deleteNative(Context context, Uri uri) {
		try {
			Log.d(TAG, "deleteNative(" + uri.toString() + ")");
			int rows = context.getContentResolver().delete(uri, null, null);
			Log.d(TAG, rows + " rows deleted");
		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}
}
