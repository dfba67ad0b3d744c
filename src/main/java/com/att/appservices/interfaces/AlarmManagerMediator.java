/*
 * Declares the scheduling contract only. Each set method takes a Context plus a time, interval or
 * delay and any ids the alarm must carry, and each cancel method takes just the Context.
 */
package com.att.appservices.interfaces;

import android.content.Context;

/**
 * Schedules and cancels the application's alarms (refresh, comet terminate, outage, deposit
 * retry, SMS authentication wait, CPM workaround commands, transcription retry...).
 */
public interface AlarmManagerMediator {

	/**
	 * Besides its time, this alarm carries the id of the MMS message.
	 */
	void setMMSRetryAlarm(Context context, long retryAt, long messageId);

	void setAlarmForMMSHash(Context context, long alarmTime);

	void setRefreshAlarm(Context context, long alarmTime);

	void setCometTerminateAlarm(Context context, long alarmTime);

	void cancelCometTerminateAlarm(Context context);

	void setOutageAlarm(Context context, long alarmTime);

	void cancelOutageAlarm(Context context);

	void setDepositRetryAlarm(Context context, long alarmTime);

	/**
	 * The outgoing cloud backend ids are passed as one String, not as a list.
	 */
	void setAlarmForSyncOutgoingCloudMessages(Context context, String outgoingCloudBackendIds, long intervalTime);

	void setSMSAuthWaitAlarm(Context context, long duration);

	void cancelWaitForSMSAlarm(Context context);

	/**
	 * Unlike the other delays here, this one is an int, and its name gives it in milliseconds.
	 */
	void setAlarmForRefreshNativeWhenNotificationIsOff(Context context, int alarmDelayInMs);

	void setAlarmForFailedSendMessage(Context context, long messageId, long alarmTimeInMillis);

	/**
	 * Takes no message id, unlike setAlarmForFailedSendMessage, so it cannot name the alarm of one
	 * message.
	 */
	void cancelAlarmForFailedSendMessage(Context context);

	void setSyncManagerCPMMessageWorkaroundUploadCommandAlarm(Context context, long intervalTime);

	void setSyncManagerCPMMessageWorkaroundDownloadCommandAlarm(Context context, long intervalTime);

	void setDeleteUnreconcileMessagesAlarm(Context context, long intervalTime);

	void setSyncManagerCPMMessageWorkaroundMmsNoHashCommandAlarm(Context context, long intervalTime);

	void cancelCpmUploadCommandAlarm(Context context);

	void cancelMmsNoHashCommandAlarm(Context context);

	void cancelCpmDownloadCommandAlarm(Context context);

	void cancelCpmDeletionCommandAlarm(Context context);

	/**
	 * Cancels three of the CPM command alarms in one call; the deletion alarm has its own cancel
	 * method.
	 */
	void cancelCpmDownloadAndUploadAndMmsNoHashAlarms(Context context);

	/**
	 * Besides its time, this alarm carries a message id and a file name.
	 */
	void setWatsonTranscriptionRetryAlarm(Context context, long encoreMessageId, String fullFileName, long alarmTime);
}
