/*
 * Receives SMS-related broadcasts and hands each intent to SmsReceiveUtils.receiveSms, passing
 * itself so the broadcast can be aborted or read.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;

public class SmsReciever extends BroadcastReceiver {

	private static final String TAG = "SmsReciever";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "onReceive: Wakeup sms");

		SmsReceiveUtils.receiveSms(context, this, intent);
	}

}
