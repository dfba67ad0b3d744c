/*
 * Runs when the unreconciled-message timeout fires. It asks the unreconciled-message store to
 * delete the messages that have expired as of the current clock. It then registers the
 * unreconciled-deletion alarm and the CPM upload and download alarms again.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.CpmUtils;

public class SyncManagerCPMDeleteByTimoutCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = 408037027663738596L;
    private static final String TAG = SyncManagerCPMDeleteByTimoutCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        Log.d(TAG, "Delete Command - Started");
        long currTime = System.currentTimeMillis();

        Log.v(TAG, "Handling the event CPM_DELETE_MESSAGE_RECEIVED_BY_MS_TIMEOUT. Time out for message has expried");

        // The time read at the start of the call is the cutoff that decides which messages count
        // as expired.
        MBox.getInstance().getUnReconciledMsgsDB().deleteExpiredUnReconciledMessages(currTime);

        Log.d(TAG, "Delete Command - alarm");
        // Both registrations run on every call, after the deletion has finished.
        CpmUtils.registerUnreconciledMsgsDeletionAlarm();
        CpmUtils.registerCpmUploadDownloadMessagesAlarms();
    }
}
