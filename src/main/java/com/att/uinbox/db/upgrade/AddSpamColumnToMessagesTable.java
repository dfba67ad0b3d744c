/*
 * Adds a spam integer flag column to the messages table, defaulting to 0 for existing and new
 * rows; execSQL errors are not caught here.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

// adds spam column to messages table
public class AddSpamColumnToMessagesTable extends DBUpgrade {

    private static final String TAG = "AddSpamColumnToMessagesTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL("ALTER TABLE messages ADD spam  INT(1) DEFAULT 0 ");
        Log.d(TAG, "is spam column was added to messages table after upgrade");
    }

}
