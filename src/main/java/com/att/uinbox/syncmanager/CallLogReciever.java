/*
 * Broadcast receiver whose onReceive only queries LoginController.isLoginOk(); no other work
 * follows from the answer.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.uinbox.metaswitch.LoginController;

public class CallLogReciever extends BroadcastReceiver {

	public static String TAG = "CallLogReciever";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LoginController.INSTANCE.isLoginOk())
		{
		}
	}
}
