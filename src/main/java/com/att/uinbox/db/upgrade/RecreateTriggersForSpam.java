/*
 * Rebuilds the thread last-modified triggers, the thread spam trigger and the message-sent trigger
 * on the messages table. Each is dropped by name before its MessagesTable definition is re-run.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.uinbox.db.MessagesTable;

@SuppressWarnings("nls")
class RecreateTriggersForSpam extends DBUpgrade {
    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        // Dropping first lets each definition replace the one already in the database instead of
        // clashing with its name. The dropped name must match the name in the paired SQL.
        db.execSQL("DROP TRIGGER IF EXISTS newThreadLastModifiedMsgUpdateOnThreadIDUpdate");
        db.execSQL(MessagesTable.NEW_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS oldThreadLastModifiedMsgUpdateOnThreadIDUpdate");
        db.execSQL(MessagesTable.OLD_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifiedMsgUpdateOnMsgCreate");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_CREATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifiedMsgUpdateOnMapDeleteTrigger");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifedMsgUpdateOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifedMsgUpdateOnMsgUpdate");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_UPDATE_TRIGGER.toString());

        // This spam trigger is the only one here that RecreateMessageTableTriggers does not also
        // rebuild. The other pairs overlap that upgrade, and re-running them is harmless because
        // each drop precedes its create.
        db.execSQL("DROP TRIGGER IF EXISTS threadSpamUpdateOnMsgSpamUpdate");
        db.execSQL(MessagesTable.THREAD_SPAM_UPDATE_ON_MSG_SPAM_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadUpdateOnMsgSentTrigger");
        db.execSQL(MessagesTable.THREAD_UPDATE_ON_MSG_SENT_TRIGGER.toString());
    }
}
