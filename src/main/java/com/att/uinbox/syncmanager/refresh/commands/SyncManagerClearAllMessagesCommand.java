/*
 * Deletes all messages on the server, then finishes the local side through DeleteManager. A
 * successful server delete removes the local messages marked as deleted; a failed one only reports
 * that deletion has completed.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.syncmanager.DeleteManager;

public class SyncManagerClearAllMessagesCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = -3836566905042479027L;

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        boolean result = MetaswitchUtils.deleteAllMessagesFromServer();

        if (result) {
            DeleteManager.INSTANCE.deleteAllMarkedAsDeletedEncoreMessages();
        }
        else {
            DeleteManager.INSTANCE.deleteCompleted();
        }
    }
}
