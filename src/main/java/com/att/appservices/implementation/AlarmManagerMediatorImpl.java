/*
 * Schedules and cancels alarms through the Android AlarmManager that, when they fire, start
 * SyncManagerRefresh, SyncManager, WatsonHandler or the transaction service, or send the
 * comet-terminate broadcast. Each alarm kind uses its own PendingIntent request code, so kinds
 * that share an intent shape still stay separate. A cancel method rebuilds an intent with the same
 * action, component and request code as its set method, which is what lets AlarmManager find the
 * pending alarm. Set methods differ in time base: ELAPSED_REALTIME alarms take time since boot,
 * and RTC alarms take wall-clock milliseconds. The comet, SMS-auth and failed-send pairs cancel
 * before they set, under a shared static lock.
 */
package com.att.appservices.implementation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.logger.Log;
import com.att.uinbox.protocol.alu.watson.WatsonHandler;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

public class AlarmManagerMediatorImpl implements AlarmManagerMediator
{
    private static final String TAG = AlarmManagerMediatorImpl.class.getSimpleName();
    //Life time of the object will be same as that of the application lifetime
    private static final Object syncObj = new Object();

    /**
     * Instances hold no state of their own. The lock syncObj is static, so the provider can create
     * a new instance for every lookup and calls made through different instances are still
     * serialized.
     */
    public AlarmManagerMediatorImpl()
    {
       
    }

    /**
     * retryAt is passed to ELAPSED_REALTIME_WAKEUP, so it must be a time since boot, such as
     * SystemClock.elapsedRealtime() plus a delay, not a wall-clock time; the alarm wakes the
     * device.
     */
    @Override
    public void setMMSRetryAlarm(Context context,long retryAt, long messageId){
        //setup an alarm
        
        Intent intent = new Intent("android.intent.action.ACTION_ONALARM", null, context, EncoreApplication.getTransactionServiceClass());
        intent.putExtra("messageId", messageId);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent operation = PendingIntent.getService(context, mMMSRetryAlarmRequestCode, intent,PendingIntent.FLAG_ONE_SHOT);
        
        // schedule retry alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, retryAt, operation);
    }

    /**
     * This uses the same target and action extra as
     * setSyncManagerCPMMessageWorkaroundMmsNoHashCommandAlarm but request code 14 instead of 12,
     * so both alarms can be pending at once; cancelMmsNoHashCommandAlarm only matches code 12 and
     * leaves this one in place.
     */
    @Override
    public void setAlarmForMMSHash(Context context, long alarmTime) {
        Intent mIntentForPendingIntent = new Intent(context, SyncManagerRefresh.class);
        mIntentForPendingIntent.putExtra("synmanager-action", "CPM_MESSAGE_MMS_NO_HASH_TIMEOUT");
        PendingIntent mUnreconciledMsgAlram = PendingIntent.getService(context, mAlarmForMMSHashRequestCode, mIntentForPendingIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, mUnreconciledMsgAlram);
    }

   
    /**
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and setting an alarm with the same
     * PendingIntent replaces the earlier one, so repeated calls keep one refresh alarm at the
     * latest time. Plain RTC does not wake the device; the alarm is delivered the next time the
     * device is awake.
     */
    @Override
    public void setRefreshAlarm(Context context, long alarmTime) {

        Intent intent = new Intent("com.att.action.SYNC_WITH_NATIVE", null, context, SyncManagerRefresh.class);
        intent.putExtra("synmanager-action", "SYNC_NATIVE");
        PendingIntent operation = PendingIntent.getService(context, mRefreshAlarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, alarmTime, operation);
    
    }

    @Override
    public void setCometTerminateAlarm(Context context, long alarmTime) {

        // The cancel call inside takes the same lock again; Java monitors are reentrant, so this
        // does not deadlock, and no other thread can set a second alarm between the cancel and the
        // set.
        synchronized (syncObj) {
            //to prevent multiple invocation of alarms
            cancelCometTerminateAlarm(context);
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cometTerminatorIntent = new Intent("com.att.action.TERMIANTE_COMET");
            PendingIntent COMET_TERMINATOR_PENDING_INTENT =  PendingIntent.getBroadcast(context,mCometTerminateAlarmRequestCode,cometTerminatorIntent,PendingIntent.FLAG_UPDATE_CURRENT );
            //Note that this Alarm is not a periodic alarm since we want the screen to wake up to perform the operation.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, COMET_TERMINATOR_PENDING_INTENT);
        }
    }

    @Override
    public void cancelCometTerminateAlarm(Context context) {
        Log.d(TAG, "cancelCometTerminateAlarm is called.");

        synchronized (syncObj) {
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cometTerminatorIntent = new Intent("com.att.action.TERMIANTE_COMET");
            // Action, request code 16 and flag match the ones in setCometTerminateAlarm, so this
            // PendingIntent identifies the scheduled alarm.
            PendingIntent COMET_TERMINATOR_PENDING_INTENT =  PendingIntent.getBroadcast(context,mCometTerminateAlarmRequestCode,cometTerminatorIntent,PendingIntent.FLAG_UPDATE_CURRENT );
            mAlarmManager.cancel(COMET_TERMINATOR_PENDING_INTENT);
        }
    }

    /**
     * Request code 17 with FLAG_UPDATE_CURRENT means a new call moves the pending outage alarm to
     * the new time instead of adding a second one.
     */
    @Override
    public void setOutageAlarm(Context context, long alarmTime) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.att.action.REFRESH", null, context, SyncManagerRefresh.class);
        intent.putExtra("synmanager-action", "SYNC");
        PendingIntent operation = PendingIntent.getService(context, mOutageAlarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // schedule refresh alarm
        alarmManager.set(AlarmManager.RTC, alarmTime, operation);
    }

    @Override
    public void cancelOutageAlarm(Context context) {
        Log.d(TAG, "cancelOutageAlarm is called.");

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // No extra is added here; extras take no part in PendingIntent matching, so the same
        // action, component and code 17 still find the alarm set by setOutageAlarm.
        Intent intent = new Intent("com.att.action.REFRESH", null, context, SyncManagerRefresh.class);
        //cancel existing alarm
        PendingIntent operation = PendingIntent.getService(context, mOutageAlarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(operation);
    }

    /**
     * alarmTime goes to ELAPSED_REALTIME_WAKEUP, so it is measured since boot, like retryAt in
     * setMMSRetryAlarm.
     */
    @Override
    public void setDepositRetryAlarm(Context context, long alarmTime) {
       
        // schedule retry alarm
        Intent intent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
        intent.putExtra("synmanager-action","UPLOAD_TO_METASWITCH");
        PendingIntent operation = PendingIntent.getService(context, mDepositRetryAlarmRequestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, operation);        
    }


    
    /**
     * Unlike most setters here, this one takes a relative delay: with intervalTime 60000 the alarm
     * fires about one minute after the call. ELAPSED_REALTIME does not wake the device.
     */
    @Override
    public void setAlarmForSyncOutgoingCloudMessages(Context context, String outgoingCloudBackendIds, long intervalTime) {
        Intent mIntentForFlexibleSyncBGWorker = new Intent("com.att.action.SYNC_WITH_NATIVE", null, context, SyncManagerRefresh.class);
        mIntentForFlexibleSyncBGWorker.putExtra("synmanager-action", "SYNC_NATIVE_OUTGOING_CLOUD");
        mIntentForFlexibleSyncBGWorker.putExtra("outgoingCloudBackendIds", outgoingCloudBackendIds);
        PendingIntent pendingSyncNativeIntent = PendingIntent.getService(context,mAlarmForSyncOutgoingCloudMessagesRequestCode, mIntentForFlexibleSyncBGWorker, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalTime, pendingSyncNativeIntent);
    }

    /**
     * duration is passed as the RTC trigger time, so callers give a wall-clock instant in
     * milliseconds, not a length of time.
     */
    @Override
    public void setSMSAuthWaitAlarm(Context context,long duration) {

        synchronized (syncObj) {
            //Cancel existing alarm
            cancelWaitForSMSAlarm(context);

            Intent mIntentForPendingIntent = new Intent(context, SyncManager.class);
            mIntentForPendingIntent.putExtra("synmanager-action", "SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT");
            PendingIntent mPendingIntentForSms = PendingIntent.getService(context, mSMSAuthWaitAlarmRequestCode, mIntentForPendingIntent,PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, duration, mPendingIntentForSms);
        }
    }

    /**
     * The AlarmManager comes from the application context, while the PendingIntent is built from
     * the given context; both refer to the same package's alarm.
     */
    @Override
    public void cancelWaitForSMSAlarm(Context context) {
        Log.d(TAG,"cancelSMSAlarm is called");

        synchronized (syncObj) {
            AlarmManager am = (AlarmManager) EncoreApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent mIntent = new Intent(context, SyncManager.class);

            mIntent.putExtra("synmanager-action", "SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT");

            PendingIntent mPendingIntentForSms = PendingIntent.getService(context, mSMSAuthWaitAlarmRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
            am.cancel(mPendingIntentForSms);
            // Cancelling the PendingIntent itself, and not only the alarm, drops the token, so the
            // next getService call with code 20 creates a new one.
            mPendingIntentForSms.cancel();
        }
    }

    @Override
    public void setAlarmForRefreshNativeWhenNotificationIsOff(Context context, int alarmDelayInMs) 
    {
        //Start the next sync
        Intent pendingIntentStartSync = new Intent("com.att.action.SYNC_WITH_NATIVE", null, context, SyncManagerRefresh.class);
        pendingIntentStartSync.putExtra("synmanager-action", "SYNC_NATIVE");
        PendingIntent operation = PendingIntent.getService(context, mAlarmForRefreshNativeWhenNotificationIsOffRequestCode, pendingIntentStartSync,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelayInMs, operation);

    
    }

    /**
     * Cancelling first, under the lock, removes any resend alarm already pending on request code
     * 22 before the new one is set; alarmTimeInMillis is a wall-clock time.
     */
    @Override
    public void setAlarmForFailedSendMessage(Context context, long messageId, long alarmTimeInMillis) {

        synchronized (syncObj) {
            //Cancel existing alarm
            cancelAlarmForFailedSendMessage(context);

            // resend the message from local Id
            Intent mIntentForPendingIntent = new Intent(context,
                    SyncManager.class);

            mIntentForPendingIntent
                    .putExtra("synmanager-action", "RESEND");
            mIntentForPendingIntent.putExtra("messageId", messageId);
            PendingIntent mRetryOperation = PendingIntent.getService(context,
                    mAlarmForFailedSendMessageRequestCode, mIntentForPendingIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarm = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC,
                    alarmTimeInMillis, mRetryOperation);
        }
    }

	@Override
	public void cancelAlarmForFailedSendMessage(Context context) {
		Log.d(TAG, "cancelAlarmForFailedSendMessage is called.");
		synchronized (syncObj) {

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	        // The intent carries no action extra or messageId, but matching ignores extras, so
	        // component and request code 22 are enough to find the resend alarm.
	        Intent mIntent = new Intent(context, SyncManager.class);
	        
	        PendingIntent mRetryOperation = PendingIntent.getService(context, mAlarmForFailedSendMessageRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
	    
	        am.cancel(mRetryOperation);
		}
	}

    /**
     * intervalTime is used as the RTC_WAKEUP trigger time, so it must be a wall-clock instant, not
     * an interval; request code 9 ties it to cancelCpmUploadCommandAlarm.
     */
    @Override
    public void setSyncManagerCPMMessageWorkaroundUploadCommandAlarm(Context context, long intervalTime)
    {
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        mIntent.putExtra("synmanager-action", "CPM_MESSAGE_UPLOAD_WORKAROUND");
        PendingIntent mUploadCommandAlarm = PendingIntent.getService(context, mUploadRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, intervalTime, mUploadCommandAlarm);
    }

    /**
     * Request code 10 pairs this alarm with cancelCpmDownloadCommandAlarm; as with the upload
     * alarm, intervalTime is an absolute wall-clock time.
     */
    @Override
    public void setSyncManagerCPMMessageWorkaroundDownloadCommandAlarm(Context context, long intervalTime)
    {
        // Start the next sync
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        mIntent.putExtra("synmanager-action", "CPM_MESSAGE_DOWNLOAD_WORKAROUND");
        PendingIntent mDownloadCommandAlarm = PendingIntent.getService(context, mDownloadRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, intervalTime, mDownloadCommandAlarm);
    }

    /**
     * Request code 11 pairs this alarm with cancelCpmDeletionCommandAlarm, which
     * cancelCpmDownloadAndUploadAndMmsNoHashAlarms does not call.
     */
    @Override
    public void setDeleteUnreconcileMessagesAlarm(Context context, long intervalTime)
    {
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        mIntent.putExtra("synmanager-action", "CPM_DELETE_UNRECONCILE_MSGS_ALARM");
        PendingIntent mDeleteUnreconcileMessagesAlarm = PendingIntent.getService(context, mDeleteRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, intervalTime, mDeleteUnreconcileMessagesAlarm);
    }


    /**
     * Request code 12 is the one cancelMmsNoHashCommandAlarm rebuilds; the alarm from
     * setAlarmForMMSHash uses code 14 and is separate.
     */
    @Override
    public void setSyncManagerCPMMessageWorkaroundMmsNoHashCommandAlarm(Context context, long intervalTime)
    {
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        mIntent.putExtra("synmanager-action", "CPM_MESSAGE_MMS_NO_HASH_TIMEOUT");
        PendingIntent mMmsNoHashMessagesAlarm = PendingIntent.getService(context, mMmsNoHashRequestCode, mIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, intervalTime, mMmsNoHashMessagesAlarm);
    }

    @Override
    public void cancelCpmUploadCommandAlarm(Context context)
    {
        Log.d(TAG,"cancelCpmUploadCommandAlarm is called.");
        android.app.AlarmManager aLarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        mIntent.putExtra("synmanager-action", "CPM_MESSAGE_UPLOAD_WORKAROUND");

        // Cancelling both the alarm and the PendingIntent means a later set on code 9 starts from
        // a new token.
        PendingIntent mUploadCommandAlarm = PendingIntent.getService(context, mUploadRequestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mUploadCommandAlarm);
        mUploadCommandAlarm.cancel();
    }


    @Override
    public void cancelMmsNoHashCommandAlarm(Context context)
    {
        Log.d(TAG,"cancelMmsNoHashCommandAlarm is called.");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        // The intent has no extra, yet it matches the scheduled alarm because matching uses
        // component and request code 12, not extras.
        PendingIntent mMmsNoHashMessagesAlarm = PendingIntent.getService(context, mMmsNoHashRequestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(mMmsNoHashMessagesAlarm);
        mMmsNoHashMessagesAlarm.cancel();
    }

    @Override
    public void cancelCpmDownloadCommandAlarm(Context context)
    {
        Log.d(TAG,"cancelCpmDownloadCommandAlarm is called.");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        PendingIntent mDownloadCommandAlarm = PendingIntent.getService(context, mDownloadRequestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(mDownloadCommandAlarm);
        mDownloadCommandAlarm.cancel();
    }

    @Override
    public void cancelCpmDeletionCommandAlarm(Context context)
    {
        Log.d(TAG,"cancelCpmDeletionCommandAlarm is called.");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = new Intent(context, SyncManagerRefresh.class);
        PendingIntent mDeleteUnreconcileMessagesAlarm = PendingIntent.getService(context, mDeleteRequestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(mDeleteUnreconcileMessagesAlarm);
        mDeleteUnreconcileMessagesAlarm.cancel();

    }

    /**
     * This clears the download, upload and MMS no-hash alarms (codes 10, 9 and 12); the deletion
     * alarm on code 11 must be cancelled separately.
     */
    @Override
    public void cancelCpmDownloadAndUploadAndMmsNoHashAlarms(Context context) {
        cancelCpmDownloadCommandAlarm(context);
        cancelCpmUploadCommandAlarm(context);
        cancelMmsNoHashCommandAlarm(context);
    }

	/**
	 * alarmTime goes to ELAPSED_REALTIME_WAKEUP, so it is a time since boot; the message id and
	 * file path travel as extras to WatsonHandler.
	 */
	@Override
	public void setWatsonTranscriptionRetryAlarm(Context context, long encoreMessageId,String fullFileName, long alarmTime) 
	{
		Log.d(TAG,"setWatsonTranscriptionRetryAlarm messageId="+encoreMessageId+" filePath="+fullFileName+" alarmTime="+alarmTime);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent("android.intent.action.ACTION_RETRY", null, context, WatsonHandler.class);
		mIntent.putExtra("encoreMessageId", encoreMessageId);
		mIntent.putExtra("fullFileName", fullFileName);
		PendingIntent pendingIntent = PendingIntent.getService(context, mTranscriptionRetryRequestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);		

	}

    /**
     * Each alarm kind has its own request code from 9 to 23; a cancel method only finds its alarm
     * when it uses the same code as the matching set method, and reusing a code would let two
     * kinds replace or cancel each other.
     */
    private final int mUploadRequestCode = 9;
    private final int mDownloadRequestCode = 10;
    private final int mDeleteRequestCode = 11;
    private final int mMmsNoHashRequestCode = 12;
    private final int mMMSRetryAlarmRequestCode = 13;
    private final int mAlarmForMMSHashRequestCode = 14;
    private final int mRefreshAlarmRequestCode = 15;
    private final int mCometTerminateAlarmRequestCode = 16;
    private final int mOutageAlarmRequestCode = 17;
    private final int mDepositRetryAlarmRequestCode = 18;
    private final int mAlarmForSyncOutgoingCloudMessagesRequestCode = 19;
    private final int mSMSAuthWaitAlarmRequestCode = 20;
    private final int mAlarmForRefreshNativeWhenNotificationIsOffRequestCode = 21;
    private final int mAlarmForFailedSendMessageRequestCode = 22;
    private final int mTranscriptionRetryRequestCode = 23;



}
