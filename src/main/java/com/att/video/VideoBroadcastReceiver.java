package com.att.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;

/**
 * <code><pre>
 * CLASS:
 * BroadcastReceiver class that forwards the received intents to VideoSyncService.
 *
 * METHODS:
 * -onReceive(Context context, Intent intent) 
 * </pre></code>
 */
public class VideoBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "VideoBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive Invoke action " + intent.getAction());
		Intent i = new Intent(context, VideoSyncService.class);
		// Only the received action and data are carried over; the explicit VideoSyncService
		// component stays in place.
		i.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		context.startService(i);
	}

}
