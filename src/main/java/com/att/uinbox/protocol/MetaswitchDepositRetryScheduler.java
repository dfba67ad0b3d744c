/*
 * Reschedules deposit retries for pending messages stored in MBox and arms one alarm for the
 * earliest pending retry. scheduleRetry advances a message's retry_index, asks DefaultRetryScheme
 * whether another attempt is allowed and for how long to wait, writes due_time, retry_index and
 * last_try back, and then calls setRetryAlarm. setRetryAlarm reads one pending row and hands its
 * due_time to the alarm mediator. Times are SystemClock.elapsedRealtime milliseconds.
 */
package com.att.uinbox.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.android.mms.transaction.DefaultRetryScheme;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.EventsHelper;

public class MetaswitchDepositRetryScheduler
{

    public static final String NATIVE_MMS = "native_mms-";

    private static final String TAG = "MetaswitchDepositRetryScheduler";
    /**
     * Row limit passed to the pending-message query so only the first row is returned.
     */
    private static final String LIMIT_ONE = "1";
    private static final long MS_IN_SECOND = 1000L;
    private static MetaswitchDepositRetryScheduler sInstance;
    private final Context mContext;

    private MetaswitchDepositRetryScheduler()
    {
        mContext = EncoreApplication.getContext();
    }

    /**
     * Lazily creates the single instance on first use; the context comes from EncoreApplication.
     */
    public static MetaswitchDepositRetryScheduler getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MetaswitchDepositRetryScheduler();
        }
        return sInstance;
    }

    /**
     * Does nothing unless the pending query returns exactly one row; the cursor is closed in every
     * case by the finally block.
     */
    public void scheduleRetry(long msgId)
    {
        Log.v(TAG, "MetaswitchDepositRetryScheduler for message id" + msgId);
        Cursor c = MBox.getInstance().getPendingMessage(msgId);
        if (c != null)
        {
            try
            {
                if (c.getCount() == 1 && c.moveToFirst())
                {
                    int retryIndex = c.getInt(c.getColumnIndex("retry_index"));
                    Log.v(TAG, "MetaswitchDepositRetryScheduler retry index=" + retryIndex);
                    retryIndex++;
                    // The scheme is built from the incremented index, so stored index 2 becomes 3
                    // and limit and interval are taken for attempt 3.
                    DefaultRetryScheme retryScheme = new DefaultRetryScheme(retryIndex);

                    ContentValues cv = new ContentValues(3);
                    long nextRetryTime = 0;
                    long last_retry = SystemClock.elapsedRealtime();
                    boolean doRetry=true;
					
					// A test_retry setting other than "Off" must parse as an integer cap; with cap
					// "3" and retryIndex 3, 3 >= 3 stops retrying. A non-numeric value throws
					// NumberFormatException out of this method.
					String retryFlag = MetaSwitchSettings.INSTANCE.getStringFromSettings("test_retry", "Off");
                    if(!retryFlag.equals("Off"))
                    {
						Log.v(TAG, "Testing retry flag=" + retryFlag);
						Log.v(TAG, "Schedule retry retryIndex=" + retryIndex);
						if(retryIndex>=Integer.parseInt(retryFlag))
                        doRetry=false;
                        
                    }
                    // When retrying stops, a send error is reported and due_time is left
                    // unchanged, but the incremented retry_index and last_try are still written.
                    if (retryIndex < retryScheme.getRetryLimit() && doRetry)
                    {
                        nextRetryTime = last_retry + retryScheme.getWaitingInterval();
                        cv.put("due_time", nextRetryTime);
                    }
                    else
                    {
                        EventsHelper.reportSendError(mContext, msgId, "Voice", "", 1);
                    }
                    cv.put("retry_index", retryIndex);
                    cv.put("last_try", last_retry);

                    long _id = c.getLong(c.getColumnIndex("_id"));
                    MBox.getInstance().updatePendingMsgs(_id, cv);
                    Log.v(TAG, "scheduleRetry Next retry is scheduled at " + (nextRetryTime - SystemClock.elapsedRealtime()) / MS_IN_SECOND + " seconds from now");
                    // Called on both paths, so the alarm always follows the row returned first by
                    // the pending query after this update.
                    setRetryAlarm();
                }
                else
                {
                    Log.v(TAG, "Cannot found correct pending status for: " + msgId);
                }
            }
            finally
            {
                c.close();
            }
        }
    }

    private void setRetryAlarm()
    {
        Log.v(TAG, "setRetryAlarm");
        Cursor c = MBox.getInstance().getAllPendingVTMessages(LIMIT_ONE);
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    long when = c.getLong(c.getColumnIndex("due_time"));
                    long _id = c.getLong(c.getColumnIndex("_id"));
                    AlarmManagerMediator alarmMediator = EncoreApplication.getInstance()
                            .getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
                    alarmMediator.setDepositRetryAlarm(mContext, when);
                    long now = SystemClock.elapsedRealtime();
                    // Clamps to 0 for an overdue due_time so the log never shows a negative delay.
                    long timeFromNow = (when > now) ? (when - SystemClock.elapsedRealtime()) / MS_IN_SECOND : 0;
                    Log.v(TAG, "setRetryAlarm Next retry is scheduled at " + timeFromNow + " seconds from now");
                    Log.v(TAG, "setRetryAlarm Next alarm set for message id " + _id);
                }
            }
            finally
            {
                c.close();
            }
        }
    }

}
