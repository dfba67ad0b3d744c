/*
 * Handles an alarm for pending uploads and schedules the next upload alarm. After the login and
 * network checks, it postpones pending CPM messages and reads the upload list for the current
 * time. If the list is not empty, it runs a server sync and reads the outcome back from the
 * isSyncFailed setting; a failure postpones sync times. Every branch except the logged-out one
 * ends in registerNextUploadAlarm, which cancels the upload alarm and sets one at the earliest
 * pending timestamp under selector 1, clamped to a configurable wait after the start time.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.ui.data.UnReconciledMessage;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SyncManagerCPMMessageWorkaroundUploadCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = -7564287463981769793L;
    private static final String TAG = SyncManagerCPMMessageWorkaroundUploadCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        Log.d(TAG, "Upload Command - Started");
        long currTime = System.currentTimeMillis();

        // When logged out, only the upload alarm is cancelled, and this command does not
        // reschedule itself.
        if (!LoginController.INSTANCE.isLoginOk()) {
            Log.d(TAG, "registerNextUploadAlarm - User is not logged in, Canceling alarm if needed..");
            AlarmManagerMediator amMediator = EncoreApplication.getInstance().getAppService(
                    AppServices.ALARM_MANAGER_MEDIATOR);
            amMediator.cancelCpmUploadCommandAlarm(EncoreApplication.getContext());
        }
        else if (!NetworkConnectivityManager.isNetworkConnected()) {
            Log.d(TAG, "No network, Aborting !");
            // Without a network, sync times move to the next cycle as a non-retry, and the upload
            // alarm is registered again.
            postponeMessagesSyncTime(currTime,false);
        }
        else {
            // Runs before the upload list is read, using the same currTime that getUploadList
            // receives below.
            MBox.getInstance().getUnReconciledMsgsDB().postponeCPMMsgs(1, currTime);

            List<UnReconciledMessage> unReconciledMsgsList = MBox.getInstance().getUnReconciledMsgsDB().getUploadList(currTime);
            if (CollectionUtils.isNotEmpty(unReconciledMsgsList)) {
                // A non-empty list triggers the full server sync through the download entry point;
                // this method does not upload messages one by one.
                SyncManagerRefresh.invokeDownloadFromMetaSwitch(context);
                // The sync returns nothing, so success is read from the isSyncFailed flag, which
                // defaults to false when unset. SyncManagerDownloadCommand writes true to this
                // flag when its sync throws.
                boolean isSyncFailed = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isSyncFailed", false);
                Log.d(TAG, "sync after time limit was " + (isSyncFailed ? "failed" : "success"));
                // postponeMessagesSyncTime registers an alarm, and the registerNextUploadAlarm
                // call that follows cancels and replaces it, leaving one alarm.
                if (isSyncFailed) {
                    Log.d(TAG, "download failed.");
                    postponeMessagesSyncTime(currTime,false);
                }
            }
            else{
                Log.d(TAG, "uploadOutgoingSmsList is empty - no messages to upload.");
            }

            // set the next upload alarm
            registerNextUploadAlarm(currTime);

        }
    }

    /**
     * Selector 1 matches the getEarliestSyncTimeStamp(1) query used when rescheduling. Both
     * callers in this class pass isRetry as false.
     */
    private void postponeMessagesSyncTime(long currTime,boolean isRetry){
        Log.d(TAG, "upload alarm - updating messages sync time to next cycle");
        MBox.getInstance().getUnReconciledMsgsDB().postponeMessagesSyncTime(1, currTime, isRetry);
        registerNextUploadAlarm(currTime);
    }

    private void registerNextUploadAlarm(long currTime) {
        Log.d(TAG, "registerNextUploadAlarm - started");
        AlarmManagerMediator amMediator = EncoreApplication.getInstance().getAppService(
                AppServices.ALARM_MANAGER_MEDIATOR);

        // Cancelling before any early exit means a logged-out user, or an empty queue, ends with
        // no upload alarm set.
        amMediator.cancelCpmUploadCommandAlarm(EncoreApplication.getContext());
        if (!LoginController.INSTANCE.isLoginOk()) {
            Log.d(TAG, "registerNextUploadAlarm - User is not logged in, Canceling alarm if needed..");
        }
        else {
            long earliestNativeUploadTimeStamp = MBox.getInstance().getUnReconciledMsgsDB().getEarliestSyncTimeStamp(1);
            // A result of -1 means nothing is pending, and then no alarm is set.
            if (earliestNativeUploadTimeStamp != -1) {
                Log.d(TAG, "earliestNativeUploadTimeStamp - " + String.valueOf(earliestNativeUploadTimeStamp));
                long shortTimeToWaitBeforeUpload = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 300000L);
                // With currTime 1,000,000 and the default wait of 300,000 ms, a timestamp of
                // 1,100,000 becomes 1,300,000, while 2,000,000 stays as it is.
                if (earliestNativeUploadTimeStamp < currTime + shortTimeToWaitBeforeUpload) {
                    earliestNativeUploadTimeStamp = currTime + shortTimeToWaitBeforeUpload;
                }

                amMediator.setSyncManagerCPMMessageWorkaroundUploadCommandAlarm(EncoreApplication.getContext(), earliestNativeUploadTimeStamp);
                Log.d(TAG, "Upload Alarm registered for " + CpmUtils.getDate(earliestNativeUploadTimeStamp));
            }
            else{
                Log.d(TAG, "Upload Alarm - no messages to upload");
            }
        }
    }
}
