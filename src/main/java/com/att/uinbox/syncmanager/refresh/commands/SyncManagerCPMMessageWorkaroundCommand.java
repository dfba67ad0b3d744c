/*
 * Handles a CPM workaround alarm, with the CPM_WORKOROUND_METHOD extra choosing one of two
 * branches. The download branch downloads unreconciled messages and only logs the result. The
 * upload branch runs a server sync when outgoing SMS are waiting, then reads the outcome back from
 * the isSyncFailed setting. Every call, including one whose extra is missing or unknown, ends by
 * registering the upload and download alarms again.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.ui.data.UnReconciledMessage;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SyncManagerCPMMessageWorkaroundCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = 7241621967261455922L;
    private static final String TAG = SyncManagerCPMMessageWorkaroundCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        // A null or unknown value matches neither branch, because equals is called on the string
        // literal; only the final alarm registration then runs.
        String cpmMethod = intent.getStringExtra("CPM_WORKOROUND_METHOD");

        if("CPM_WORKOROUND_METHOD_DOWNLOAD".equals(cpmMethod)){
            Log.v(TAG, "Handling the event CPM_MESSAGE_WORKAROUND. Time out for message has expried");

            // The returned flag is only logged here and changes nothing else.
            boolean isAnyMessageDownloaded = CpmUtils.downloadUnreconciledMsgs(false);
            Log.v(TAG, "Handling the event CPM_MESSAGE_WORKAROUND. downloadExpiredUnreconciledMsgs result isAnyMessageDownloaded = " + isAnyMessageDownloaded);
        }
        else if("CPM_WORKOROUND_METHOD_UPLOAD".equals(cpmMethod)){
                List<UnReconciledMessage> unReconciledMsgsList = MBox.getInstance().getUnReconciledMsgsDB().getUploadOutgoingSmsList();

                if (CollectionUtils.isNotEmpty(unReconciledMsgsList)) {
                    SyncManagerRefresh.invokeDownloadFromMetaSwitch(context);
                    // The sync call returns nothing, so its outcome is read from the isSyncFailed
                    // setting, which defaults to false when unset.
                    boolean isSyncFailed = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isSyncFailed", false);
                    Log.d(TAG, "sync afte time limit was " + (isSyncFailed ? "failed" : "success"));
            }
        }

        // set the next alarms
        CpmUtils.registerCpmUploadDownloadMessagesAlarms();
    }
}
