package com.att.encore.ui.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The events of the application's logic reach the screens here. Producers start this service
 * with an action and its extras; it hands each one, on the main thread, to the registered
 * {@link BusinessLogicListener} and {@link DBUpgradeBusinessLogicListener} screens. It also keeps
 * the sending progress of each message and the progress of the initial-sync upload,
 * and the outcome of the DB upgrade.
 */
public class BusinessLogicReceiver extends Service {

	private static final String TAG = "BusinessLogicReceiver";

	/**
	 * Steps of the initial sync. INITIAL_SYNC_KEY.name() is the settings key that holds the name
	 * of the current step.
	 */
	public enum InitialSyncBarStates {
		INITIAL_SYNC_KEY, DOWNLOAD, UPLOAD, SYNC_OVER
	}

	private static final List<BusinessLogicListener> listeners = new CopyOnWriteArrayList<BusinessLogicListener>();
	private static final List<DBUpgradeBusinessLogicListener> dbListeners = new CopyOnWriteArrayList<DBUpgradeBusinessLogicListener>();

	/** Last sending progress (0..1) of each message being sent. */
	private static final Map<Integer, Double> sentMessagesProgress = new HashMap<Integer, Double>();

	/** Progress of the initial-sync upload shown last; it does not go back until reset. */
	private static double lastProgressPercent = 0.0;

	/** Outcome of the ended DB upgrade (null until it ends), told to listeners that register later. */
	private static Boolean dbUpgradeSuccess;

	public static void addBusinessLogicListener(BusinessLogicListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeBusinessLogicListener(BusinessLogicListener listener) {
		listeners.remove(listener);
	}

	public static void addDbBusinessLogicListener(DBUpgradeBusinessLogicListener listener) {
		if (!dbListeners.contains(listener)) {
			dbListeners.add(listener);
			if (dbUpgradeSuccess != null) {
				listener.onDBUpgradeEnded(dbUpgradeSuccess);
			}
		}
	}

	public static void removeDbBusinessLogicListener(DBUpgradeBusinessLogicListener listener) {
		dbListeners.remove(listener);
	}

	/**
	 * @return the last sending progress (0..1) reported for the message, 0 when none was
	 */
	public static double getSentMessageProgress(int messageId) {
		synchronized (sentMessagesProgress) {
			Double progress = sentMessagesProgress.get(messageId);
			return progress == null ? 0.0 : progress;
		}
	}

	public static synchronized void setLastProgressPercent(double percent) {
		lastProgressPercent = percent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			dispatch(intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void dispatch(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "dispatch " + action + " to " + listeners.size() + " listeners");
		if ("com.att.action.MESSAGE_SENT".equals(action)) {
			long messageId = intent.getLongExtra("messageId", -1L);
			forgetProgress(messageId);
			for (BusinessLogicListener listener : listeners) {
				listener.messageSent(messageId);
			}
		} else if ("com.att.action.MESSAGE_SENT_ERROR".equals(action)) {
			long messageId = intent.getLongExtra("messageId", -1L);
			forgetProgress(messageId);
			String errorCode = intent.getStringExtra("errorCode");
			for (BusinessLogicListener listener : listeners) {
				listener.messageSendError(messageId, errorCode);
			}
		} else if ("com.att.action.PROGRESS".equals(action)) {
			long messageId = intent.getLongExtra("messageId", -1L);
			double percent = intent.getDoubleExtra("percent", 0.0);
			synchronized (sentMessagesProgress) {
				sentMessagesProgress.put((int) messageId, percent);
			}
			for (BusinessLogicListener listener : listeners) {
				listener.messageSendProgress(messageId, percent);
			}
		} else if ("com.att.action.NEW_MESSAGE_RECEIVED".equals(action)) {
			long messageId = intent.getLongExtra("messageId", -1L);
			long threadId = intent.getLongExtra("threadId", -1L);
			for (BusinessLogicListener listener : listeners) {
				listener.newMessageReceived(messageId, threadId);
			}
		} else if ("com.att.action.UINBOX_UPDATED".equals(action)) {
			long messageId = intent.getLongExtra("messageId", -1L);
			for (BusinessLogicListener listener : listeners) {
				listener.uinboxUpdated(messageId);
			}
		} else if ("com.att.action.BARBER_SHOP".equals(action)) {
			boolean show = intent.getBooleanExtra("barber", false);
			for (BusinessLogicListener listener : listeners) {
				listener.showBarber(show);
			}
		} else if ("com.att.action.UPLOAD_BAR".equals(action)) {
			double percent = updateInitialSyncUpload(intent.getDoubleExtra("uploadPercent", 0.0));
			for (BusinessLogicListener listener : listeners) {
				listener.updateUploadBar(percent);
			}
		} else if ("com.att.action.DELETE_COMPLETED".equals(action)) {
			for (BusinessLogicListener listener : listeners) {
				listener.notifyDeleteCompleted();
			}
		} else if ("com.att.action.THREADS_MERGED".equals(action)) {
			for (BusinessLogicListener listener : listeners) {
				listener.mergeCompleted(intent);
			}
		} else if ("com.att.action.GET_MY_LOCATION_FINISHED".equals(action)
				|| "com.att.action.GET_LOCATION_BY_ADDRESS_FINISHED".equals(action)
				|| "com.att.action.GET_BUSINESS_LOCATION_FINISHED".equals(action)
				|| "com.att.action.SEARCH_BUSINESS_FINISHED".equals(action)
				|| "com.att.action.SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS".equals(action)) {
			for (BusinessLogicListener listener : listeners) {
				listener.locationRetrieved(intent);
			}
		} else if ("com.att.action.ALU_SETUP_STATE_UPDATED".equals(action)) {
			for (BusinessLogicListener listener : listeners) {
				listener.notifyVoiceMailAluSetupUpdate();
			}
		} else if ("com.att.action.ALU_SYNC_COMPLETED".equals(action)) {
			for (BusinessLogicListener listener : listeners) {
				listener.notifyFirstALUSyncCompleted();
			}
		} else if ("com.att.action.INTENT_ACTION_IMAP_RESULT_EVENT".equals(action)) {
			int eventId = intent.getIntExtra("EXTRA_IMAP_EVENT_ID", -1);
			int result = intent.getIntExtra("EXTRA_IMAP_RESULT", -1);
			for (BusinessLogicListener listener : listeners) {
				listener.notifyImapResult(eventId, result);
			}
		} else if ("com.att.action.DB_UPGRADE".equals(action)) {
			byte upgradeAction = intent.getByteExtra("upgrade_action", (byte) 0);
			if (upgradeAction == 1) {
				dbUpgradeSuccess = null;
				for (DBUpgradeBusinessLogicListener listener : dbListeners) {
					listener.onDBUpgradeStarted();
				}
			} else if (upgradeAction == 2) {
				boolean success = "success".equals(intent.getStringExtra("upgrade_result"));
				dbUpgradeSuccess = success;
				for (DBUpgradeBusinessLogicListener listener : dbListeners) {
					listener.onDBUpgradeEnded(success);
				}
			}
		} else {
			Log.w(TAG, "unknown action " + action);
		}
	}

	private static void forgetProgress(long messageId) {
		synchronized (sentMessagesProgress) {
			sentMessagesProgress.remove((int) messageId);
		}
	}

	/**
	 * Moves the initial sync to its upload step with the first upload progress, and over when the
	 * upload is complete.
	 *
	 * @return the progress to show: the highest reported since the last reset
	 */
	private static synchronized double updateInitialSyncUpload(double percent) {
		if (percent > lastProgressPercent) {
			lastProgressPercent = percent;
		}
		String key = InitialSyncBarStates.INITIAL_SYNC_KEY.name();
		String step = MetaSwitchSettings.INSTANCE.getStringFromSettings(key, null);
		if (InitialSyncBarStates.DOWNLOAD.name().equals(step) || InitialSyncBarStates.UPLOAD.name().equals(step)) {
			if (lastProgressPercent >= 1.0) {
				MetaSwitchSettings.INSTANCE.saveInSettings(key, InitialSyncBarStates.SYNC_OVER.name(), true);
			} else if (InitialSyncBarStates.DOWNLOAD.name().equals(step)) {
				MetaSwitchSettings.INSTANCE.saveInSettings(key, InitialSyncBarStates.UPLOAD.name(), true);
			}
		}
		return lastProgressPercent;
	}
}
