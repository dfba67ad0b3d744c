/*
 * scheduleRetry reads the message's pending row and raises its retry index. It then either moves
 * the due time on by that index's wait or, at the limit, reports a send error. setRetryAlarm then
 * arms the alarm for the first pending row the store returns. Due and last-try times come from
 * SystemClock.elapsedRealtime.
 */
package com.android.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.syncmanager.EventsHelper;

/**
 * Retries of MMS that could not be sent: each failure moves the message's due time on by the
 * retry scheme, until the scheme's limit reports it failed; the alarm wakes the transaction
 * service when the next pending message is due.
 */
public class RetryScheduler {
	private static final String TAG = "RetryScheduler";
	private static final String LIMIT_ONE = "1";

	public static void scheduleRetry(Context context, long msgId) {
		Cursor c = MBox.getInstance().getPendingMessage(msgId);
		if (c == null) {
			return;
		}
		try {
			// Returning here, when there are no rows or several, still closes the cursor but skips
			// setRetryAlarm.
			if (c.getCount() != 1 || !c.moveToFirst()) {
				Log.v(TAG, "no pending entry for message " + msgId);
				return;
			}
			// A stored index of 1 becomes 2, which waits 5 minutes. A stored 4 becomes 5, which
			// equals the limit of 5 intervals, so due_time is left as it was and the send error is
			// reported.
			int retryIndex = c.getInt(c.getColumnIndex("retry_index")) + 1;
			DefaultRetryScheme scheme = new DefaultRetryScheme(retryIndex);
			long now = SystemClock.elapsedRealtime();
			ContentValues cv = new ContentValues(3);
			if (retryIndex < scheme.getRetryLimit()) {
				cv.put("due_time", now + scheme.getWaitingInterval());
			} else {
				EventsHelper.reportSendError(context, msgId, "MMS", "MMS retries used up", 1);
			}
			// The index and last try are written on both paths.
			cv.put("retry_index", retryIndex);
			cv.put("last_try", now);
			MBox.getInstance().updatePendingMsgs(c.getLong(c.getColumnIndex("_id")), cv);
		} finally {
			c.close();
		}
		setRetryAlarm(context);
	}

	public static void setRetryAlarm(Context context) {
		Cursor c = MBox.getInstance().getAllPendingMmsMessages(LIMIT_ONE);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				long when = c.getLong(c.getColumnIndex("due_time"));
				long msgId = c.getLong(c.getColumnIndex("_id"));
				AlarmManagerMediator alarmMediator = EncoreApplication.getInstance()
						.getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
				alarmMediator.setMMSRetryAlarm(context, when, msgId);
				Log.v(TAG, "next MMS retry for message " + msgId + " at " + when);
			}
		} finally {
			c.close();
		}
	}
}
