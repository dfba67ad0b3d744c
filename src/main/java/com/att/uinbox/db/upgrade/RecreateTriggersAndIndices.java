/*
 * Rebuilds two messages-table indices and five triggers by dropping each one and recreating it;
 * the trigger definitions come from MessagesTable.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.uinbox.db.MessagesTable;

@SuppressWarnings("nls")
class RecreateTriggersAndIndices extends DBUpgrade {
    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        // The indices are created without IF NOT EXISTS, so these drops must come first or the
        // CREATE INDEX statements would fail on an existing index.
        db.execSQL("DROP INDEX IF EXISTS IX_DUPLICATE_CHECK");
        db.execSQL("DROP INDEX IF EXISTS IX_NATIVE_ID");

        //recreate indexes
        db.execSQL("CREATE INDEX IX_DUPLICATE_CHECK ON messages(recipients, sender, modified, messagestatus);");

        db.execSQL("CREATE INDEX IX_NATIVE_ID ON messages(native_id);");

        // Each trigger is dropped by name before its definition is re-run, so the create does not
        // clash with the existing trigger.
        db.execSQL("DROP TRIGGER IF EXISTS msgAggIdUpdateOnMsgCreate");
        db.execSQL(MessagesTable.MSG_AGGR_ID_UPDATE_ON_MSG_CREATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateMessagesFilterOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_MESSAGES_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateMessagesFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_MESSAGES_FILTER_ON_MSG_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateCallsFilterOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_CALLS_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS updateCallsFilterOnMsgDeleteTrigger");
        db.execSQL(MessagesTable.UPDATE_CALLS_FILTER_ON_MSG_DELETE_TRIGGER.toString());
    }
}
