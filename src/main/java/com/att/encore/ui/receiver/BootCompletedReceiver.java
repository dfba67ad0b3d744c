package com.att.encore.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;

/**
 * Hands the system's boot broadcast to the notification service, which shows again the
 * notifications that were showing before the reboot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "boot completed");
		Intent bootIntent = new Intent(context, NotificationService.class);
		bootIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
		context.startService(bootIntent);
	}
}
