/*
 * Handles the MMS no-hash timeout alarm by asking CpmUtils to obtain hashes for MMS messages that
 * still lack one. It reads nothing from the intent and schedules nothing itself.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.protocol.CpmUtils;

public class SyncManagerMMSNoHashTimoutCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = 1887640909677563961L;
    private static final String TAG = SyncManagerMMSNoHashTimoutCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        Log.v(TAG, "Handling the event CPM_MESSAGE_MMS_NO_HASH_TIMEOUT. Time out for message has expried");

        CpmUtils.getHashForNoHashMMSMessages();
    }
}
