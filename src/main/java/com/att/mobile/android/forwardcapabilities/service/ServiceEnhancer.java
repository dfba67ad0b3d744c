/*
 * A service that cannot be bound, since onBind returns null; its onTaskRemoved only calls the
 * platform's own implementation.
 */
package com.att.mobile.android.forwardcapabilities.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceEnhancer extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onTaskRemoved(android.content.Intent)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
