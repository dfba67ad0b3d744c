/*
 * Adds an is_segment integer column to the messages table, where existing rows take the default 0;
 * the class is package-private, so it is only created from this package.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

class AddIsSegmentedColumnToMessagesTable extends DBUpgrade {

    private static final String TAG = "AddIsSegmentedColumnToMessagesTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        // add column is_segment to messages table, default 0
        db.execSQL("ALTER TABLE messages ADD is_segment INT(1) DEFAULT 0 ");
        Log.d(TAG, "is_segment column was added to messages table after upgrade");
    }

}
