package com.att.uinbox.syncmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.att.infra.tel.ITelCallStateObserver;
import com.att.infra.tel.TelCallStateDetector;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * Watches the phone's calls while the settings ask for it (MetaSwitchSettings
 * .shouldMonitorIncomingCalls): when an incoming call ends, answered or missed, the call log has
 * a new entry, so the screens are told that the inbox has changed. Otherwise it stops at once.
 */
public class IncomingCallMonitor extends Service implements ITelCallStateObserver {

	private static final String TAG = "IncomingCallMonitor";

	private boolean monitoring;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!MetaSwitchSettings.INSTANCE.shouldMonitorIncomingCalls()) {
			Log.d(TAG, "onStartCommand() incoming calls are not monitored");
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (!monitoring) {
			TelCallStateDetector detector = TelCallStateDetector.getInstance();
			detector.init(getApplicationContext());
			detector.addListener(this);
			detector.startListening();
			monitoring = true;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (monitoring) {
			TelCallStateDetector.getInstance().removeListener(this);
			TelCallStateDetector.getInstance().stopListening();
			monitoring = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onIncomingCsCallRinging(String incomingNumber) {
		Log.d(TAG, "onIncomingCsCallRinging");
	}

	@Override
	public void onIncomingCsCallOffHook(String incomingNumber) {
		Log.d(TAG, "onIncomingCsCallOffHook");
	}

	@Override
	public void onIncomingCsCallIdle() {
		Log.d(TAG, "onIncomingCsCallIdle - the call log has a new call");
		EventsHelper.notifyUInboxUpdated(-1L);
	}

	@Override
	public void onOutgoingCsCallOffHook(String outgoingNumber) {
		Log.d(TAG, "onOutgoingCsCallOffHook");
	}
}
