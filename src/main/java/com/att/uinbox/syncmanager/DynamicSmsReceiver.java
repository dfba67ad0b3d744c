package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;

/**
 * This enable receiving sms messages in the app.
 *
 */
public class DynamicSmsReceiver extends BroadcastReceiver {

	private static final String TAG = "DynamicSmsReceiver";

	/**
	 * Passes received SMS messages on to SmsReceiveUtils.
	 * 
	 * @param context
	 *            the context.
	 * @param intent
	 *            the intent holding the data.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		// All handling is left to SmsReceiveUtils, which gets this receiver along with the context
		// and intent.
		SmsReceiveUtils.receiveSms(context, this, intent);
	}

}
