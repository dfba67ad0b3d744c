package com.att.encore.ui.receiver;

import android.content.Intent;

/**
 * A screen that takes the application's events from {@link BusinessLogicReceiver}. Every call
 * comes on the main thread.
 */
public interface BusinessLogicListener {

	void messageSent(long msgId);

	void messageSendError(long msgId, String errorMessage);

	/** @param progress the part of the message sent, 0..1 */
	void messageSendProgress(long msgId, double progress);

	void newMessageReceived(long msgId, long threadId);

	/** @param intent the whole result of a location request */
	void locationRetrieved(Intent intent);

	void showBarber(boolean show);

	/** @param progress the part of the initial sync uploaded, 0..1 */
	void updateUploadBar(double progress);

	void notifyDeleteCompleted();

	void mergeCompleted(Intent intent);

	/** @param messageId the message that changed, -1 when the change is not of one message */
	void uinboxUpdated(long messageId);

	void notifyVoiceMailAluSetupUpdate();

	void notifyImapResult(int eventId, int result);

	void notifyFirstALUSyncCompleted();
}
