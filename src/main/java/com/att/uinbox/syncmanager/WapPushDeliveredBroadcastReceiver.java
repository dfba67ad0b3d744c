/*
 * Receives WAP push deliveries. Only when the action is WAP_PUSH_DELIVER and the MIME type is an
 * MMS message does it pass the intent to PushReceiver.holdWakeLockAndFetchMMS to fetch the
 * message; other intents are ignored.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.mms.transaction.PushReceiver;
import com.att.logger.Log;

/**
 * Handling {@link Telephony.Sms.Intents#WAP_PUSH_DELIVER_ACTION} Broadcast receiver.  
 */
public class WapPushDeliveredBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = WapPushDeliveredBroadcastReceiver.class.getSimpleName();
	public final String WAP_PUSH_DELIVERED_ACTION = "android.provider.Telephony.WAP_PUSH_DELIVER";
	
	public WapPushDeliveredBroadcastReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "#### onReceive with intent = " + intent);
		String action = intent.getAction();
		String type = intent.getType();
		// Both the action and the MIME type must match, so a null type fails the check.
		if (!TextUtils.isEmpty(action)	&& WAP_PUSH_DELIVERED_ACTION.equals(action)
				&& "application/vnd.wap.mms-message".equals(type)) {
			PushReceiver.holdWakeLockAndFetchMMS(context, intent);
		}
			
	}

}
