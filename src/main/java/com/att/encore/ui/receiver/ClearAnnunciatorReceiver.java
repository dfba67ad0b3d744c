package com.att.encore.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;

/**
 * Told when the user dismisses the application's notification: has the notification service
 * forget the notifications it marked as shown, so they are not shown again after a reboot.
 */
public class ClearAnnunciatorReceiver extends BroadcastReceiver {

	private static final String TAG = "ClearAnnunciatorReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "notification dismissed");
		// The dismissed notification does not say which one it was, so no counter of a type is
		// reset; the service clears the marks of the shown notifications.
		Intent clearIntent = new Intent(context, NotificationService.class);
		clearIntent.setAction("com.att.action.CLEAR_NOTIFICATION");
		clearIntent.putExtra("filter_type", NotificationService.NOTIF_TYPE_NONE);
		context.startService(clearIntent);
	}
}
