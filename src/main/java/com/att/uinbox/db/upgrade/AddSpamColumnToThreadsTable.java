/*
 * Adds a spam integer flag column to the threads table, defaulting to 0 for existing and new rows;
 * execSQL errors pass to the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

// adds spam column to threads table

public class AddSpamColumnToThreadsTable extends DBUpgrade {
    private static final String TAG = "AddSpamColumnToThreadsTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL("ALTER TABLE threads ADD spam  INT(1) DEFAULT 0 ");
        Log.d(TAG, "is spam column was added to threads table after upgrade");
    }

}
