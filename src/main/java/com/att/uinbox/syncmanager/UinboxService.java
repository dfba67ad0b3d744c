/*
 * Bound service that holds the message controllers and watches the telephony message waiting
 * indicator. Binding creates the SMS, MMS, call log and voice mail controllers, registers the
 * phone state listener and starts the MMS network handlers; onDestroy closes those handlers and
 * unregisters the listener. When the user is logged in with voice mail enabled, a
 * waiting-indicator signal starts SyncManager to clear it and SyncManagerRefresh to sync. Removing
 * the task from recents schedules a restart half a second later.
 */
package com.att.uinbox.syncmanager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.service.ServiceEnhancer;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;

import java.util.Hashtable;
import java.util.Map;

public class UinboxService extends ServiceEnhancer {

	private static final String TAG = "UinboxService";

	// Binder given to clients when binding
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Null until the first onBind. It is keyed by each controller's key, so a later controller
	 * with the same key replaces the earlier one.
	 */
	private Map<String, IController> controllers;

	/**
	 * Created once in startTelephonyListener and reused, so repeated calls register the same
	 * object; onDestroy unregisters it.
	 */
	PhoneStateListener phoneStateListener;


	@Override
	public void onCreate() {
		super.onCreate();
	}


	private void createControllers() {
		controllers = new Hashtable<String, IController>();
		registerController(new SMSController());
		registerController(new MMSController());
		registerController(new CallLogController());
		//voice mails
		registerController(MetaSwitchController.init());

	}

	public Map<String, IController> getControllers() {
		return controllers;
	}

	private void registerController(IController con) {
		controllers.put(con.getControlerKey(), con);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Does no work with the intent; returning 1 asks Android to recreate the service if it is
		// killed.
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// START_STICKY
		return 1;
	}

	// Called when the user removes a task from the recents screen
	@SuppressLint("Override")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.i(TAG,"onTaskRemoved() - has been called! setting an alarm for 0.5sec");
		setAlarmAfterSwipe(this, System.currentTimeMillis()+ 500);
	}

	// Schedules a restart of this service at the given time
	private void setAlarmAfterSwipe(Context context, long afterTime) {

		Intent intent = new Intent(context, UinboxService.class);
		intent.setAction("From alarm");
		// Request code 6 with FLAG_ONE_SHOT; RTC_WAKEUP fires the alarm at the wall-clock time
		// even if the device is asleep.
		PendingIntent pendingIntent = PendingIntent.getService(context,6,intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, afterTime, pendingIntent);
		return;
	}

	@Override
	public void onDestroy() {
		NetworkConnectivityManager.INSTANCE.closeHandlers();
		if (phoneStateListener != null) {
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE removes every event subscription for this listener.
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {

		/**
		 * @return this instance of the service, so clients can call public methods
		 */
		public UinboxService getService() {
			return UinboxService.this;
		}
	}

	/** Use this to retrieve your service */
	@Override
	public IBinder onBind(Intent intent) {
		// Each time onBind runs, the controllers are rebuilt into a new map.
		createControllers();
		// listen to voice mail indicators
		startTelephonyListener();
		// init handlers for MMS processing
		NetworkConnectivityManager.INSTANCE.initHandlers();
		return mBinder;
	}

	public void startTelephonyListener() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneStateListener == null) {
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state,
						String incomingNumber) {
				}

				@Override
				public void onMessageWaitingIndicatorChanged(boolean aMWI) {
					if (aMWI) {
						// Both conditions are read when the signal arrives; if either fails, the
						// indicator is only logged.
						if(LoginController.INSTANCE.isLoginOk() && AluUtils.isVoiceMailEnabled()) {
							Log.i(TAG, "MWI Received: Value - 1");
							// voice notifications action
							boolean voiceNotif = MetaSwitchSettings.INSTANCE
									.getBooleanFromSettings(
											"voicenotif",
											true);

							// The voicenotif setting, default true, decides only the clear
							// request; the sync below is started either way.
							if (voiceNotif) {
								Intent refreshIntent = new Intent("com.att.action.REFRESH",
										null, EncoreApplication.getContext(),
										SyncManager.class);
								refreshIntent
										.putExtra(
												"synmanager-action",
												"CLEAR_MWI");
								startService(refreshIntent);
							}

							Intent refreshIntent = new Intent("com.att.action.REFRESH",
									null, UinboxService.this,
									SyncManagerRefresh.class);
							refreshIntent
									.putExtra(
											"synmanager-action",
											"SYNC");
							startService(refreshIntent);
							// Requests the CometManager instance when Comet is enabled but not
							// alive, which the log treats as starting it.
							if (EncoreApplication.isCometEnabled() && !CometManager.isCometAlive()) {
								Log.v(TAG, "UinboxService received MWI , Strating Comet!!!!");				
								CometManager.getInstance();
							}
					    }else{ 
					    	Log.d(TAG,"onMessageWaitingIndicatorChanged(): user is not logged in or VM skiped, ignore MWI");
					    }
					} else {
						Log.i(TAG, "No MWI Received: Value - 0");
					}
				}
			};
		}

		// Any exception from listen, not only SecurityException, is logged and swallowed, and the
		// service keeps running without indicator updates.
		try {
			mTelephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
							| PhoneStateListener.LISTEN_CALL_STATE);
			Log.i(TAG, "startTelephonyListener");
		} catch (Exception se) {
			Log.e(TAG, "startTelephonyListener SecurityException=", se);
		}
	}
}
