/*
 * Downloads unreconciled CPM messages when an alarm fires and schedules the next download alarm.
 * onHandleIntent checks login, then network, then postpones pending CPM messages, downloads them,
 * and on failure postpones their sync time as a retry. Every branch except the logged-out one ends
 * in registerNextDownloadAlarm. That method cancels the current alarm and sets a new one at the
 * earliest pending sync time, but no sooner than a configurable wait after now. One currTime value
 * is passed through every step, so the postponements and the clamp all measure from the same
 * instant.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.CpmUtils;

public class SyncManagerCPMMessageWorkaroundDownloadCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = -2397078745940379669L;
    private static final String TAG = SyncManagerCPMMessageWorkaroundDownloadCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        Log.d(TAG, "Download Command - Started");
        long currTime = System.currentTimeMillis();

        // When logged out, the alarm is only cancelled and nothing is postponed or rescheduled, so
        // this command does not schedule itself again.
        if (!LoginController.INSTANCE.isLoginOk()) {
            Log.d(TAG, "registerNextDownloadAlarm - User is not logged in, Canceling alarms if needed..");
            AlarmManagerMediator amMediator = EncoreApplication.getInstance().getAppService(
                    AppServices.ALARM_MANAGER_MEDIATOR);
            amMediator.cancelCpmDownloadCommandAlarm(EncoreApplication.getInstance());
         }
        else if (!NetworkConnectivityManager.isNetworkConnected()) {
            Log.d(TAG, "No network, Aborting !");
            // Without a network, pending sync times move to the next cycle with isRetry false, and
            // the alarm is registered again so the download is attempted later.
            postponeMessagesSyncTime(currTime,false);
        }
        else {
            MBox.getInstance().getUnReconciledMsgsDB().postponeCPMMsgs(1, currTime);

            Log.v(TAG, "Handling the event CPM_MESSAGE_WORKAROUND. Time out for message has expried");

            boolean isAnyMessageDownloaded = CpmUtils.downloadUnreconciledMsgs(false);
            Log.v(TAG, "Handling the event CPM_MESSAGE_WORKAROUND. downloadExpiredUnreconciledMsgs result isAnyMessageDownloaded = " + isAnyMessageDownloaded);

            // A failed download postpones with isRetry true, which registers an alarm. The
            // registerNextDownloadAlarm call after it cancels that alarm before setting one, so
            // only one remains.
            if (!isAnyMessageDownloaded) {
                Log.d(TAG, "Download failed.");
                postponeMessagesSyncTime(currTime,true);
            }

            // set the next download alarm
            registerNextDownloadAlarm(currTime);

        }
    }

    /**
     * Passes selector 2, the same value that registerNextDownloadAlarm queries, so the postponed
     * times are the ones the rescheduling reads.
     */
    private void postponeMessagesSyncTime(long CurrTime,boolean isRetry){
        Log.d(TAG, "download alarm - updating messages sync time to next cycle");
        MBox.getInstance().getUnReconciledMsgsDB().postponeMessagesSyncTime(2, CurrTime, isRetry);
        registerNextDownloadAlarm(CurrTime);
    }

    private void registerNextDownloadAlarm(long currTime) {
        Log.d(TAG, "registerNextDownloadAlarm - started");
        AlarmManagerMediator amMediator = EncoreApplication.getInstance().getAppService(
                AppServices.ALARM_MANAGER_MEDIATOR);

        // Cancelling first means each call leaves at most one download alarm, and none when the
        // user is logged out or nothing is pending.
        amMediator.cancelCpmDownloadCommandAlarm(EncoreApplication.getInstance());
        if (!LoginController.INSTANCE.isLoginOk()) {
            Log.d(TAG, "registerNextDownloadAlarm - User is not logged in, Canceling alarms if needed..");
         }
        else {
            long earliestCloudDepositTimeStamp = MBox.getInstance().getUnReconciledMsgsDB().getEarliestSyncTimeStamp(2);
            // A result of -1 means there is no pending timestamp, and then no alarm is set.
            if (earliestCloudDepositTimeStamp != -1) {
                long shortTimeToWaitBeforeDownload = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 300000L);

                // With currTime 1,000,000 and the default wait of 300,000 ms (five minutes), a
                // timestamp of 1,100,000 is raised to 1,300,000, while 2,000,000 is kept as it is.
                // An overdue timestamp therefore never schedules the alarm sooner than the wait.
                if (earliestCloudDepositTimeStamp < currTime + shortTimeToWaitBeforeDownload) {
                    earliestCloudDepositTimeStamp = currTime + shortTimeToWaitBeforeDownload;
                }
                amMediator.setSyncManagerCPMMessageWorkaroundDownloadCommandAlarm(EncoreApplication.getContext(), earliestCloudDepositTimeStamp);
                Log.d(TAG, "Download Alarm registered for " + CpmUtils.getDate(earliestCloudDepositTimeStamp));
            }
            else{
                Log.d(TAG, "Download Alarm - no messages to download");
            }
        }
    }
}
