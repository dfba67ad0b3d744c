/*
 * Tracks how many voice messages the server mailbox holds against a fixed limit of 40, and decides
 * when to warn and when to notify that it is full. The count lives in MetaSwitchSettings under one
 * key, and both public setters subtract the marked-as-deleted count before storing it. Each write
 * that raises the count runs checkFull, which resets the warning opt-out and starts the
 * notification service. checkWarning and isMailboxFull only read the stored count.
 */
package com.att.uinbox.protocol.alu.utils;

import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.NotificationService;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class VoicemailLimitUtils 
{
	private static final String TAG = "VoicemailLimitUtils";

	public static void setDontShowMeAgainForWarningMessageNumber(boolean userCheck) {
		Log.d(TAG, "VoicemailLimitUtils.setDontShowMeAgainForWarningMessageNumber");
		MetaSwitchSettings.INSTANCE.saveInSettings(
				AluConstants.LIMIT_MAILBOX_DO_NOT_SHOW_AGAIN_WARNING, userCheck, true);
	}

	public static boolean getDontShowMeAgainForWarning() {
		Log.d(TAG, "VoicemailLimitUtils.getDontShowMeAgainForWarning");
		return MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				AluConstants.LIMIT_MAILBOX_DO_NOT_SHOW_AGAIN_WARNING, false);
	}

	/**
	 * Takes a server message count and subtracts the database's marked-as-deleted count before
	 * storing it.
	 */
	public static void setNumberOfMessageWithMessagesFromServer(int alsoAsServerId) {
		Log.d(TAG, "VoicemailLimitUtils.setNumberOfMessageWithMessagesFromServer");

		int markAsReadMessages = MBox.getInstance().getALUMessagesDB().getMarkedAsDeletedMessageCount();
		setNumberOfMessages(alsoAsServerId, markAsReadMessages);

	}

	/**
	 * Reuses the stored count as the server total, so with 10 stored and 3 marked, the new stored
	 * value is 7.
	 */
	public static void setNumberOfMessagesWithMarkAsReadMessages(int markAsReadMessages) {
		Log.d(TAG, "VoicemailLimitUtils.setNumberOfMessagesWithMarkAsReadMessages");

		int messagesFromServer = getNumberOfMessages();
		setNumberOfMessages(messagesFromServer, markAsReadMessages);
	}

	private static void setNumberOfMessages(int voiceMessages, int markAsReadMessages) {
		Log.d(TAG, "VoicemailLimitUtils.setNumberOfMessages");

		// Read before saving so the old and new counts can be compared below.
		int tmpNumberOfVoiceMessages = getNumberOfMessages();

		int tmp = (voiceMessages - markAsReadMessages);
		// Clamps at zero when more messages are marked than counted, so 2 - 5 stores 0.
		int numberOfVoiceMessages = tmp < 0 ? 0 : tmp;

		MetaSwitchSettings.INSTANCE.saveInSettings(
				AluConstants.LIMIT_MAILBOX_NUMBER_OF_VOICE_MESSAGES_ON_SERVER,
				numberOfVoiceMessages, true);
		// Only a rising count runs checkFull; an unchanged or lower count never posts the full
		// notification from here.
		if(tmpNumberOfVoiceMessages < numberOfVoiceMessages) {
			checkFull();
		}
	}

	public static int getNumberOfMessages() {
		Log.d(TAG, "VoicemailLimitUtils.getNumberOfMessages");
		// Read back as a long and narrowed to int, with 0 when nothing is stored.
		int i = (int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				AluConstants.LIMIT_MAILBOX_NUMBER_OF_VOICE_MESSAGES_ON_SERVER, 0L);
		Log.d(TAG, "voicemail messages = "+ i);
		return i;
	}

	public static boolean checkWarning() {
		Log.d(TAG, "VoicemailLimitUtils.checkWarning");

		boolean isNeedToShow = false;

		long voicemails = getNumberOfMessages();

		int maximumVoicemailAmount = AluConstants.LIMIT_MAILBOX_MAX_MESSAGES_NUMBER;
		double warningPercentage = AluConstants.LIMIT_MAILBOX_WARNING_PERCENTAGE;

		// 40 * 0.9 gives 36, so only counts 37 to 39 warn; 36 itself and 40 or more do not.
		int warningAmount = (int) (maximumVoicemailAmount * warningPercentage);

		if (voicemails < AluConstants.LIMIT_MAILBOX_MAX_MESSAGES_NUMBER &&
				voicemails > warningAmount) {
			isNeedToShow = true;
		}

		return isNeedToShow;
	}

	/**
	 * Clears the user's do-not-show-again choice for the warning, so it can appear again.
	 */
	public static void clearWarningState() {
		Log.d(TAG, "VoicemailLimitUtils.returnToNormalState");
		setDontShowMeAgainForWarningMessageNumber(false);
	}

	public static boolean isMailboxFull() {
		Log.d(TAG, "VoicemailLimitUtils.isMailboxFull");

		boolean isMailboxFull = false;
		long voicemails = getNumberOfMessages();

		// The limit itself counts as full, so 40 or more returns true.
		if (voicemails >= AluConstants.LIMIT_MAILBOX_MAX_MESSAGES_NUMBER) {
			isMailboxFull = true;
		}
		return isMailboxFull;
	}

	public static boolean checkFull() {
		Log.d(TAG, "VoicemailLimitUtils.checkFull");
		boolean isMailboxFull = VoicemailLimitUtils.isMailboxFull();

		if (isMailboxFull) {
			clearWarningState();        //Reset user choice
			createMailboxFullNotification();
		}

		return isMailboxFull;
	}

	/**
	 * Hands the work to NotificationService through an explicit intent with this action, started
	 * from the application context.
	 */
	public static void createMailboxFullNotification() {
		Log.d(TAG, "VoicemailLimitUtils.createMailboxFullNotification");

		Intent i = new Intent("com.att.action.LIMIT_MAILBOX_FULL_NOTIFICATION");
		i.setClass(EncoreApplication.getContext(), NotificationService.class);
		EncoreApplication.getContext().startService(i);
	}

}
