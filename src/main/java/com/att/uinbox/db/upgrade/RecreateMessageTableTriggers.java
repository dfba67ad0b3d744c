/*
 * Rebuilds a fixed set of messages-table triggers by dropping each one by name and re-executing
 * the definition held in MessagesTable, so an existing database picks up those definitions. Each
 * drop runs just before its create, so the create does not collide with an existing trigger of the
 * same name.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.uinbox.db.MessagesTable;

@SuppressWarnings("nls")
class RecreateMessageTableTriggers extends DBUpgrade {
    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        // Each dropped name must match the name inside the paired MessagesTable SQL. If the names
        // differed, the old trigger would survive and the create could clash with it.
        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifiedMsgUpdateOnMsgCreate");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_CREATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS oldThreadLastModifiedMsgUpdateOnThreadIDUpdate");
        db.execSQL(MessagesTable.OLD_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS newThreadLastModifiedMsgUpdateOnThreadIDUpdate");
        db.execSQL(MessagesTable.NEW_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifedMsgUpdateOnMsgUpdate");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifedMsgUpdateOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateVoiceFilterOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_VOICE_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadLastModifiedMsgUpdateOnMapDeleteTrigger");
        // The dropped name here ends in MapDeleteTrigger while the constant is named for message
        // deletion. This pair replaces the old trigger only if that constant's SQL uses the
        // dropped name.
        db.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateCallsFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_CALLS_FILTER_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateMessagesFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_MESSAGES_FILTER_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateVoiceFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_VOICE_FILTER_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateFavoriteFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_FAVORITE_FILTER_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadUpdateOnMsgSentTrigger");
        db.execSQL(MessagesTable.THREAD_UPDATE_ON_MSG_SENT_TRIGGER.toString());
    }
}
