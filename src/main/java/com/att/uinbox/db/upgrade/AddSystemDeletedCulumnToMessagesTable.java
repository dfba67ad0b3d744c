package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * adds a column that tells if a message is system deleted only.
 *
 */
public class AddSystemDeletedCulumnToMessagesTable extends DBUpgrade {

    /** The Constant TAG. */
    private static final String TAG = "AddSystemDeletedCulumnToMessagesTable";

    /** SQl that adds a column to messages table that indicates if a message is system deleted only */
    private static final String addSystemDeletionColumnToMessagesTable = new StringBuilder(" ALTER TABLE ")
            .append("messages").append(" ADD COLUMN ").append("system_deleted")
            .append(" INT(1) DEFAULT 0 ").toString();


    /*
     * (non-Javadoc)
     *
     * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
     */
    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        // Errors are logged and swallowed, so a failing ALTER does not stop the upgrade sequence,
        // for example when system_deleted already exists.
        try {
            Log.i(TAG, "#addSystemDeletionColumnToMessagesTable query: " + addSystemDeletionColumnToMessagesTable);
            // Existing messages get system_deleted = 0 from the default.
            db.execSQL(addSystemDeletionColumnToMessagesTable);

            Log.i(TAG, "#addSystemDeletionColumnToMessagesTable ended successfully.");
        } catch (Exception e) {
            Log.e(TAG, "#addSystemDeletionColumnToMessagesTable error: ", e);
        }
    }

}
