/*
 * Hands every broadcast whose action equals SMSController.SMS_DELIVERED to
 * SmsReceiveUtils.receiveSms, passing the context, this receiver and the intent; other actions are
 * only logged.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.att.logger.Log;

/**
 * Broadcast receiver for the SMS_DELIVER action.
 */
public class SmsDeliveredBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = SmsDeliveredBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive with intent = " + intent);
        String action = intent.getAction();
        // TextUtils.isEmpty rejects a null action before equals is called on it.
        if (!TextUtils.isEmpty(action) && action.equals(SMSController.SMS_DELIVERED))
        {
            SmsReceiveUtils.receiveSms(context, this, intent);
        }

	}

}
