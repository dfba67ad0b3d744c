/*
 * Deposits the single message named by the messageId extra by passing it to the shared deposit
 * visitor. Invalid ids, missing messages and messages already marked as deleted are logged and
 * skipped. Any exception thrown by the visitor is logged and not propagated. Unlike the other
 * commands shown, this one extends the multi-instance command base.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.visitors.UMessageDepositVisitor;

public class SyncManagerMessageDepositCommand extends EncoreIntentService.EncoreServiceMultiInstanceCommand {

    private static final long serialVersionUID = -1271155218784828999L;
    private static final String TAG = SyncManagerMessageDepositCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        // A missing extra yields 0, which the check below rejects along with any negative id.
        long messageId = intent.getLongExtra("messageId", 0);
        Log.v(TAG, "Handling event MESSAGE_DEPOSIT_VISITOR for messageId = " + messageId);

        if (messageId < 1) {
            Log.e(TAG, "ERROR.  message id < 0 .  DO NOTHING  ");
        }
        else {
            IUMessage message = MBox.getInstance().getMessageByMessageId(messageId);
            if(message == null) {
                Log.e(TAG, "IUMessage for message id " + messageId + " is null");
            }
            else if (message.isDeleted()) {
                Log.e(TAG, "IUMessage for message id " + messageId + " was already marked as deleted");
            }
            else {
                // The visitor is a shared instance obtained through getInstance; the second accept
                // argument is null.
                try {
                    UMessageDepositVisitor visitor = UMessageDepositVisitor.getInstance();
                    message.accept(visitor, null);
                }
                catch (Exception e) {
                    // catching exception , in case message was already deleted
                    Log.e(TAG, "failed on depositing message. probably already deleted ", e);
                }
            }
        }
    }
}
