package com.att.uinbox.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.AluUtils.VmAluSetupState;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.SyncManager;

/**
 * Drives the set-up of the ALU voicemail (AluUtils.VmAluSetupState) in the states where the app
 * waits: for the voicemail server's binary SMS (DataSmsUtils moves the state on when it comes), or
 * for the credentials of the voicemail app (QUERY_VVM). A wait that ends without the SMS moves on:
 * to QUERY_VVM after the first one, to the second TUI call after the second, to SETUP_FAILED after
 * the third. The registered screen hears every change of the set-up state and the IMAP event that
 * asks for a new password (12).
 */
public class AluLoginController {

	private static final String TAG = "AluLoginController";

	/** The set-up state has changed (no IMAP event). */
	private static final int EVENT_SETUP_STATE_UPDATED = 0;
	/** IMAP event: the password must be changed after it was reset. */
	private static final int EVENT_PASSWORD_CHANGE_REQUIRED = 12;

	/** How long the set-up waits for the binary SMS of the voicemail server. */
	static final long WAIT_FOR_BINARY_SMS_MILLIS = 2 * 60 * 1000L;

	public interface OnAluLoginCallback {
		void onAluLoginStateChange(int imapEventId);
	}

	private static AluLoginController instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnAluLoginCallback callback;
	/** The waiting state whose time-out is pending, or null. */
	private VmAluSetupState waitingIn;

	private final Runnable waitTimeout = new Runnable() {
		@Override
		public void run() {
			VmAluSetupState waited = waitingIn;
			waitingIn = null;
			// the SMS may have come meanwhile and moved the state on
			if (waited != null && AluUtils.getVmAluSetupState() == waited) {
				VmAluSetupState next = getStateAfterWait(waited);
				Log.i(TAG, "no binary SMS in " + waited + ", going to " + next);
				EventsHelper.fireAluSetupUpdateIntent(next);
			}
		}
	};

	private final BusinessLogicListener setupEventsListener = new BusinessLogicListener() {
		@Override
		public void notifyVoiceMailAluSetupUpdate() {
			notifyCallback(EVENT_SETUP_STATE_UPDATED);
		}

		@Override
		public void notifyImapResult(int eventId, int result) {
			if (eventId == EVENT_PASSWORD_CHANGE_REQUIRED) {
				notifyCallback(eventId);
			}
		}

		@Override
		public void messageSent(long msgId) {
		}

		@Override
		public void messageSendError(long msgId, String errorMessage) {
		}

		@Override
		public void messageSendProgress(long msgId, double progress) {
		}

		@Override
		public void newMessageReceived(long msgId, long threadId) {
		}

		@Override
		public void locationRetrieved(Intent intent) {
		}

		@Override
		public void showBarber(boolean show) {
		}

		@Override
		public void updateUploadBar(double progress) {
		}

		@Override
		public void notifyDeleteCompleted() {
		}

		@Override
		public void mergeCompleted(Intent intent) {
		}

		@Override
		public void uinboxUpdated(long messageId) {
		}

		@Override
		public void notifyFirstALUSyncCompleted() {
		}
	};

	private AluLoginController() {
	}

	public static synchronized AluLoginController getInstance() {
		if (instance == null) {
			instance = new AluLoginController();
		}
		return instance;
	}

	public void registerCallback(OnAluLoginCallback callback) {
		this.callback = callback;
		BusinessLogicReceiver.addBusinessLogicListener(setupEventsListener);
	}

	public void unregisterCallback() {
		BusinessLogicReceiver.removeBusinessLogicListener(setupEventsListener);
		callback = null;
	}

	/** Takes the set-up on from its current state. Called on the main thread. */
	public void handleLogin() {
		VmAluSetupState state = AluUtils.getVmAluSetupState();
		Log.i(TAG, "handleLogin() state = " + state);
		switch (state) {
		case UNKNOWN:
			waitForBinarySms(VmAluSetupState.WAIT_BINARY_SMS1);
			break;
		case CALL_TUI1:
			// back from the first call to the voicemail: the server sends its SMS once the mailbox is set up
			waitForBinarySms(VmAluSetupState.WAIT_BINARY_SMS2);
			break;
		case CALL_TUI2:
			waitForBinarySms(VmAluSetupState.WAIT_BINARY_SMS3);
			break;
		case WAIT_BINARY_SMS1:
		case WAIT_BINARY_SMS2:
		case WAIT_BINARY_SMS3:
			startWaitTimeout(state);
			break;
		case QUERY_VVM:
			queryVvm();
			break;
		default:
			// VALIDATE_BINARY_SMS: the check of the SMS's password moves the state on
			break;
		}
	}

	/** The state a wait for the binary SMS goes to when the SMS does not come. */
	static VmAluSetupState getStateAfterWait(VmAluSetupState waitingState) {
		switch (waitingState) {
		case WAIT_BINARY_SMS1:
			return VmAluSetupState.QUERY_VVM;
		case WAIT_BINARY_SMS2:
			return VmAluSetupState.CALL_TUI2;
		default:
			return VmAluSetupState.SETUP_FAILED;
		}
	}

	private void waitForBinarySms(VmAluSetupState waitingState) {
		EventsHelper.fireAluSetupUpdateIntent(waitingState);
		startWaitTimeout(waitingState);
	}

	private void startWaitTimeout(VmAluSetupState waitingState) {
		// a screen coming back to a wait that is running does not make it longer
		if (waitingIn == waitingState) {
			return;
		}
		handler.removeCallbacks(waitTimeout);
		waitingIn = waitingState;
		handler.postDelayed(waitTimeout, WAIT_FOR_BINARY_SMS_MILLIS);
	}

	private void queryVvm() {
		Context context = EncoreApplication.getContext();
		Intent intent = new Intent("com.att.action.REFRESH", null, context, SyncManager.class);
		intent.putExtra("synmanager-action", "ALU_SETUP_QUERY_VVM");
		context.startService(intent);
	}

	private void notifyCallback(int imapEventId) {
		OnAluLoginCallback current = callback;
		if (current != null) {
			current.onAluLoginStateChange(imapEventId);
		}
	}
}
