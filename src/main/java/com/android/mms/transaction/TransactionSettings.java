/*
 * Reads the MMS centre URL and the proxy host and port once, in the constructor, and keeps them
 * for the getters whose values Transaction.sendPdu and getPdu pass to HttpUtils. When the
 * "isIsraeliMailBox" setting is true, the values come from a ServiceProviderForOfflineVersion
 * built from the provider selection in MetaSwitchSettings. Otherwise readCurrentApn queries the
 * telephony provider. Ports from either source go through parsePort, so an absent or non-numeric
 * port becomes -1, and isProxySet then reports false.
 */
package com.android.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.mms.ServiceProviderForOfflineVersion;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * Where MMS requests go: the MMS centre's URL and the proxy, if any, in front of it. They come
 * from the current MMS APN, or, for a mailbox without a carrier SIM, from the offline provider
 * chosen in the settings.
 */
public class TransactionSettings {
	private static final String TAG = "TransactionSettings";

	/**
	 * Reading this uri may throw SecurityException, which readCurrentApn catches and logs.
	 */
	private static final Uri CURRENT_APN_URI = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current");
	/**
	 * readCurrentApn reads these columns by index 0 to 3, so their order must not change.
	 */
	private static final String[] APN_PROJECTION = { "type", "mmsc", "mmsproxy", "mmsport" };

	private String mServiceCenter;
	private String mProxyAddress;
	/**
	 * -1 means no usable port; isProxySet accepts only a port above zero.
	 */
	private int mProxyPort = -1;

	public TransactionSettings(Context context) {
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox", false)) {
			ServiceProviderForOfflineVersion provider = new ServiceProviderForOfflineVersion(
					MetaSwitchSettings.INSTANCE.getServiceProviderSelectionInSettins(), context);
			mServiceCenter = provider.getServiceCenter();
			mProxyAddress = provider.getProxyAddress();
			mProxyPort = parsePort(provider.getProxyPort());
		} else {
			// If no row matches or the query fails, the fields keep their defaults: a null URL, a
			// null proxy and port -1.
			readCurrentApn(context);
		}
		Log.v(TAG, "MMSC " + mServiceCenter + " proxy " + mProxyAddress + ":" + mProxyPort);
	}

	/** Takes the first current APN that carries MMS ("mms", "*" or no type at all). */
	private void readCurrentApn(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CURRENT_APN_URI, APN_PROJECTION, null, null, null);
			// The null check covers a query that returns no cursor, and the loop ends at the first
			// matching row.
			while (cursor != null && cursor.moveToNext()) {
				if (isMmsApn(cursor.getString(0))) {
					String mmsc = cursor.getString(1);
					mServiceCenter = mmsc != null ? mmsc.trim() : null;
					mProxyAddress = cursor.getString(2);
					mProxyPort = parsePort(cursor.getString(3));
					return;
				}
			}
			Log.w(TAG, "no current MMS APN");
		} catch (SecurityException e) {
			Log.e(TAG, "APN settings not readable", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The type list is comma-separated, so " default, mms " splits into "default" and "mms", and
	 * it matches once trimmed; a null or empty list counts as a match.
	 */
	private static boolean isMmsApn(String types) {
		if (TextUtils.isEmpty(types)) {
			return true;
		}
		for (String type : types.split(",")) {
			type = type.trim();
			if (type.equals("mms") || type.equals("*")) {
				return true;
			}
		}
		return false;
	}

	private static int parsePort(String port) {
		try {
			// " 8080 " gives 8080; "80a" throws, is logged below, and gives -1.
			return TextUtils.isEmpty(port) ? -1 : Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad MMS proxy port " + port);
			return -1;
		}
	}

	public String getMmscUrl() {
		return mServiceCenter;
	}

	public String getProxyAddress() {
		return mProxyAddress;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	public boolean isProxySet() {
		return !TextUtils.isEmpty(mProxyAddress) && mProxyPort > 0;
	}
}
