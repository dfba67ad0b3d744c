/*
 * Adds a participants_lookups text column to the messages table, where existing rows hold NULL;
 * any SQL error from execSQL is not caught and reaches the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

public class AddParticipantsLookupsColumnToMessagesTable extends DBUpgrade {

    private static final String TAG = "DBUpgrade.AddParticipantsLookupsColumnToMessagesTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL("ALTER TABLE messages ADD participants_lookups TEXT DEFAULT NULL");
        Log.d(TAG, "participants_lookups column was added to messages table after upgrade");
    }
}
