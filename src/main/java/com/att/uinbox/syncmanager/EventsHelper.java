/*
 * Reports message-send, sync, database-upgrade, ALU setup and IMAP events by starting explicit
 * intents on BusinessLogicReceiver, or on SyncManagerRefresh for the upload request. For message
 * events it first writes the sub-type and/or error type to the MBox singleton. A send start writes
 * the sub-type and reports 0.0. A success writes both values, reports 1.0 and then sends
 * MESSAGE_SENT. An error writes the error type and sends MESSAGE_SENT_ERROR. The two private
 * update helpers retry with one-second sleeps on the calling thread, so a report can block for
 * several seconds.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.protocol.AluUtils;

public class EventsHelper {

	private static final String TAG = "EventsHelper";
	
	/**
	 * Defaults the sub-type to MESSAGE_SUBTYPE_SEND_IN_PROGRESS; the four-argument overload lets a
	 * caller mark the start with another sub-type.
	 */
	public static void reportSendStart(final Context context, long messageId, String messageType) {
		reportSendStart(context, messageId, messageType, IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
	}

	public static void reportSendStart(final Context context, long messageId, String messageType, int messageSubType) {
		// The sub-type write, with its retries, finishes or gives up before the 0.0 progress
		// intent is started.
		updateMessageSubType(context, messageId, messageSubType);		
		reportProgress(context, messageId, messageType, 0.00D);
	}
	
	/**
	 * Error type 0 takes the plain error-type update path, not the combined one.
	 */
	public static void reportSendSuccess(final Context context, long messageId, String messageType, boolean isIncomingMessage) {
		reportSendSuccess(context, messageId, messageType, isIncomingMessage, 0);
	}
	
	public static void reportSendSuccess(final Context context, long messageId, String messageType, boolean isIncomingMessage, int errorType) {
		// Incoming messages become MESSAGE_SUBTYPE_RECEIVED and outgoing ones
		// MESSAGE_SUBTYPE_SEND. Both database writes run before the 1.0 progress intent and the
		// MESSAGE_SENT intent.
		updateMessageSubType(context, messageId, isIncomingMessage ? IUMessage.MESSAGE_SUBTYPE_RECEIVED : IUMessage.MESSAGE_SUBTYPE_SEND);
		updateMessageErrorType(context, messageId, errorType);
		reportProgress(context, messageId, messageType, 1.0D);
		
		Intent messageSentIntent = new Intent(context, BusinessLogicReceiver.class);
		messageSentIntent.setAction("com.att.action.MESSAGE_SENT");
		messageSentIntent.putExtra("messageId", messageId);
		messageSentIntent.putExtra("messageType", messageType);
		context.startService(messageSentIntent);
	}
	
	/**
	 * Tries the write at most four times. retries_left starts at 4, and each attempt that returns
	 * false or throws SQLiteException subtracts one and sleeps a second, so the loop stops when
	 * the count reaches 0. If every attempt fails, nothing is written. A UInboxException ends the
	 * method after one log line.
	 */
	private static void updateMessageErrorType(Context context, long messageId, int messageErrType) {
		MBox mbox = MBox.getInstance(); 
		int retries_left = 5 - 1;
		boolean passed = false;
		try {
			while (!passed && retries_left > 0) {
				try {
					// error types 1 and 4 also set the sub-type to 200
					if ((messageErrType == 1) || (messageErrType == 4))	
						passed = mbox.updateMessageErrAndSubType(messageId, messageErrType, IUMessage.MESSAGE_SUBTYPE_SEND);
					else
						passed = mbox.updateMessageErrType(messageId, messageErrType);
					
					if (!passed) {
						retries_left--;
						try {Thread.sleep(1000);} catch (InterruptedException igoreEx){}
					}
				} catch (SQLiteException ex) {
					if (retries_left < 0) {
						Log.e("[EventsHelper::updateMessageSubType]", "Failed to update message sub-status for message-id:" + messageId + " sub-status:" + messageErrType + " Exception:", ex);
						return;
					} else {
						retries_left--;
						Log.e("[EventsHelper::updateMessageSubType]", "Retrying to update message sub-status for message-id:" + messageId + " sub-status:" + messageErrType + " after Exception:", ex);
						try {Thread.sleep(1000);} catch (InterruptedException igoreEx){}	
					}
				}
			}
		} catch (UInboxException ex) {
			Log.e("[EventsHelper::updateMessageSubType]", "Failed to update message sub-status for message-id:" + messageId + " sub-status:" + messageErrType, ex);
		}
	}
	
	/**
	 * Updates the error type of the message in DB and notifies the UI that sending failed.
	 */
	public static void reportSendError(final Context context, long messageId, String messageType, String errorMessage) {
		// Error type 1 makes updateMessageErrorType take the combined error-and-sub-type update.
		reportSendError(context, messageId, messageType, errorMessage, 1);
	}

	public static void reportSendError(final Context context, long messageId, String messageType, String errorMessage, int erroType) {
		Log.e("[EventsHelper]", "FAILED Sending " + messageType + " message-id:" + messageId + " errorcode:" + errorMessage);
		// Unlike a success, no progress intent is sent. The errorCode extra carries the
		// errorMessage text, not a number.
		updateMessageErrorType(context, messageId, erroType);
		
		Intent messageSendErrorIntent = new Intent(context, BusinessLogicReceiver.class);
		messageSendErrorIntent.setAction("com.att.action.MESSAGE_SENT_ERROR");
		messageSendErrorIntent.putExtra("messageId", messageId);
		messageSendErrorIntent.putExtra("messageType", messageType);
		messageSendErrorIntent.putExtra("errorCode", errorMessage);		
		context.startService(messageSendErrorIntent);
	}

	/**
	 * Within this class the calls pass 0.0 at send start and 1.0 at success, so the value is a
	 * fraction, not 0 to 100.
	 */
	public static void reportProgress(final Context context, long messageId, String messageType, double percent) {
		Log.v("[EventsHelper]", "PROGRESS Sending " + messageType + " message-id:" + messageId + " progress " + percent);
		Intent messageSendErrorIntent = new Intent(context, BusinessLogicReceiver.class);
		messageSendErrorIntent.setAction("com.att.action.PROGRESS");
		messageSendErrorIntent.putExtra("messageId", messageId);
		messageSendErrorIntent.putExtra("messageType", messageType);
		messageSendErrorIntent.putExtra("percent", percent);
		context.startService(messageSendErrorIntent);
	}

	/**
	 * Start and stop share one action; the boolean extra barber tells the receiver which one it
	 * is.
	 */
	public static void reportBarberShop(final Context context, boolean showBarbershop) {
		if (showBarbershop)
			Log.v("[EventsHelper]", "Starting barber shop");
		else
			Log.v("[EventsHelper]", "Stop barber shop");
		
		Intent barberShopIntenet = new Intent(context, BusinessLogicReceiver.class);
		barberShopIntenet.setAction("com.att.action.BARBER_SHOP");
		barberShopIntenet.putExtra("barber", showBarbershop);
		
		context.startService(barberShopIntenet);
	}
	
	
	/**
	 * Uses the uploadPercent extra rather than percent and carries no message id.
	 */
	public static void reportInitialSyncUploadProgress(final Context context, double percent) {
		Intent uploadIntent = new Intent(context, BusinessLogicReceiver.class);
		uploadIntent.setAction("com.att.action.UPLOAD_BAR");
		uploadIntent.putExtra("uploadPercent", percent);
		context.startService(uploadIntent);
	}
	
	public static void reportFirstALUSyncCompleted(final Context context) {
		Intent uploadIntent = new Intent(context, BusinessLogicReceiver.class);
		uploadIntent.setAction("com.att.action.ALU_SYNC_COMPLETED");
		context.startService(uploadIntent);
	}
	
	
	public static void reportDBUpgradeStarted(final Context context) {
		Intent dbUpgradeIntent = new Intent(context, BusinessLogicReceiver.class);
		dbUpgradeIntent.setAction("com.att.action.DB_UPGRADE");
		// upgrade_action 1 marks the start and 2 the end; only the end intent adds upgrade_result,
		// set to success or failure.
		dbUpgradeIntent.putExtra("upgrade_action", (byte) 1);
		context.startService(dbUpgradeIntent);
	}
	
	public static void reportDBUpgradeEnded(final Context context, boolean success) {
		Intent dbUpgradeIntent = new Intent(context, BusinessLogicReceiver.class);
		dbUpgradeIntent.setAction("com.att.action.DB_UPGRADE");
		dbUpgradeIntent.putExtra("upgrade_action", (byte) 2);
		dbUpgradeIntent.putExtra("upgrade_result", success ? "success" : "failure");
		context.startService(dbUpgradeIntent);
	}
	
	
	// Asks SyncManagerRefresh to upload the device data to Metaswitch
	public static synchronized void uploadDeviceDataToMetaswitch() {
		// Takes its Context from EncoreApplication, and the synmanager-action extra selects the
		// upload task. As a static synchronized method, it shares the class lock with both
		// notifyImapResult overloads.
		Log.i(TAG, "syncDeviceDataToServer - Send REFRESH intent");
		Intent refreshIntent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
	    refreshIntent.putExtra("synmanager-action", "UPLOAD_TO_METASWITCH");
	    EncoreApplication.getContext().startService(refreshIntent);
	}
	/*
	 * Notifies the UI about the ALU setup state change
	 */
	public static void fireAluSetupUpdateIntent(AluUtils.VmAluSetupState aluSetupState) {
		// aluSetupState must not be null, since name() is called on it first.
		Log.d(TAG, "Start fireAluSetupUpdateIntent(), state=" + aluSetupState.name());
		// The intent has no extras, so the new state is stored through AluUtils before the intent
		// is sent.
		AluUtils.setVmAluSetupState(aluSetupState);
		Intent intent = new Intent(EncoreApplication.getContext(), BusinessLogicReceiver.class);
		intent.setAction("com.att.action.ALU_SETUP_STATE_UPDATED");
		EncoreApplication.getContext().startService(intent);
	}
	
	/*
	 * Notifies about the Imap result
	 */	
	public static synchronized void notifyImapResult(int eventId) {
		// Sends only the event id; the other overload adds EXTRA_IMAP_RESULT.
		Context context = EncoreApplication.getContext();
		Intent intent = new Intent(context, BusinessLogicReceiver.class);
		intent.setAction("com.att.action.INTENT_ACTION_IMAP_RESULT_EVENT");
		intent.putExtra("EXTRA_IMAP_EVENT_ID", eventId);
		context.startService(intent);
	}
	
	public static synchronized void notifyImapResult(int eventId, int result) {
		Context context = EncoreApplication.getContext();
		Intent intent = new Intent(context, BusinessLogicReceiver.class);
		intent.setAction("com.att.action.INTENT_ACTION_IMAP_RESULT_EVENT");
		intent.putExtra("EXTRA_IMAP_EVENT_ID", eventId);
		intent.putExtra("EXTRA_IMAP_RESULT", result);
		context.startService(intent);
	}
	

	
	/**
	 * Updates the sub-status of a message in DB, retrying on SQLite errors.
	 * 
	 * @param messageId
	 * @param messageSubType
	 */
	private static void updateMessageSubType(Context context, long messageId, int messageSubType) {
		// Retries only on SQLiteException. retries_left starts at 4 and drops after each failure
		// until it goes below 0. That allows up to six attempts (4, 3, 2, 1, 0, then -1 gives up),
		// with a one-second sleep after each of the first five failures.
		MBox mbox = MBox.getInstance(); 
		int retries_left = 5 - 1;
		boolean passed = false;
		try {
			while (!passed) {
				try {
					mbox.updateMessageSubType(messageId, messageSubType);
					passed = true;
				} catch (SQLiteException ex) {
					if (retries_left < 0) {
						Log.e("[EventsHelper::updateMessageSubType]", "Failed to update message sub-status for message-id:" + messageId + " sub-status:" + messageSubType + " Exception: ", ex);
						return;
					} else {
						retries_left--;
						Log.e("[EventsHelper::updateMessageSubType]", "Retrying to update message sub-status for message-id:" + messageId + " sub-status:" + messageSubType + " after Exception: ", ex);
						try {Thread.sleep(1000);} catch (InterruptedException igoreEx){}	
					}
				}
			}
		} catch (UInboxException ex) {
			Log.e("[EventsHelper::updateMessageSubType]", "Failed to update message sub-status for message-id:" + messageId + " sub-status:" + messageSubType, ex);
		}
	}
	
	public static void  notifyUInboxUpdated(long messageId) {
		Log.i(TAG, "notifyUInboxUpdated");
		Context context = EncoreApplication.getContext();
		Intent intent = new Intent(context, BusinessLogicReceiver.class);
		intent.setAction("com.att.action.UINBOX_UPDATED");
		intent.putExtra("messageId", messageId);
		context.startService(intent);
	}
	
}
