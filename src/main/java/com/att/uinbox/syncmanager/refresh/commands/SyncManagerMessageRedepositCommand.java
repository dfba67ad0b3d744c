/*
 * Re-deposits one message. If the message has a backend id, it is first deleted from the server;
 * on success the local backend id is cleared and saved before the deposit visitor runs again. The
 * deposit runs whether or not the server delete succeeded, and a failure at any step is logged
 * rather than thrown. Ids below 1, missing messages and messages marked as deleted are skipped.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.syncmanager.DeleteManager;
import com.att.uinbox.visitors.UMessageDepositVisitor;

public class SyncManagerMessageRedepositCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = 4644499929608175516L;
    private static final String TAG = SyncManagerMessageRedepositCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        long messageId = intent.getLongExtra("messageId", 0);
        Log.v(TAG, "Calling MESSAGE_RE_DEPOSIT messageId = " + messageId);

        if (messageId >= 1) {
            IUMessage message = MBox.getInstance().getMessageByMessageId(messageId);

            if (message == null) {
                Log.e(TAG, "IUMessage for message id " + messageId + " is null");
            }
            else if (message.isDeleted()) {
                Log.e(TAG, "IUMessage for message id " + messageId + " was already marked as deleted");
            }
            else {
                // Stays false when the message has no backend id, so such a message goes straight
                // to the deposit below.
                boolean isDeletedFromServer = false;

                // first, delete from metaswitch - if exists
                if (message.getBackendID() != null) {
                    Log.d(TAG, "RE_DEPOSIT_MESSAGE: deleting message from MSw. messageId=" + messageId);

                    // build a JSON array holding the backend id
                    StringBuilder backendIds = new StringBuilder();
                    // Builds a one-element JSON array string; for example, the backend id abc
                    // gives ["abc"].
                    backendIds.append("[\"").append(message.getBackendID()).append("\"").append("]");
                    Log.v(TAG, "spam: backEndIds to delete " + backendIds.toString());

                    isDeletedFromServer = DeleteManager.INSTANCE.deleteMessagesFromServer(backendIds);
                }

                // in case message was on server - clear the backend id, and try redeposit to server.
                if (isDeletedFromServer) {
                    Log.d(TAG, "RE_DEPOSIT_MESSAGE: message deleted from MSw. messageId=" + messageId);

                    // These setters change the in-memory message even if the update below throws,
                    // and the visitor later receives this changed object.
                    message.setBackendId(null, -1);
                    message.setSyncFlags(128);

                    // An update failure is only logged, and the re-deposit still goes ahead.
                    try {
                        MBox.getInstance().updateMessage(message);
                        Log.d(TAG, "RE_DEPOSIT_MESSAGE: message backend-id cleared. messageId=" + messageId);
                    }
                    catch (UInboxException e) {
                        Log.e(TAG, "RE_DEPOSIT_MESSAGE: failed to update backend-id", e);
                    }
                }
                else {
                    // Also reached when the message had no backend id, because the flag then stays
                    // false.
                    Log.e(TAG, "RE_DEPOSIT_MESSAGE: message was not deleted from MSw. messageId=" + messageId);
                }

                // redeposit
                try {
                    // Uses the same shared visitor as SyncManagerMessageDepositCommand.
                    UMessageDepositVisitor visitor = UMessageDepositVisitor.getInstance();
                    message.accept(visitor, null);
                    Log.d(TAG, "RE_DEPOSIT_MESSAGE: message re-deposited. messageId=" + messageId);
                }
                catch (Exception e) {
                    // catching exception , in case message was already deleted
                    Log.e(TAG, "failed on re-depositing message. probably already deleted ", e);
                }
            }
        }
    }
}
