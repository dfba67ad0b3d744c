/*
 * Adds a subject column to the messages table, NULL by default; SQLite does not enforce the
 * declared VARCHAR(4096) length, so longer text is still stored.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

class AddSubjectColumnToMessagesTable extends DBUpgrade {

	private static final String TAG = "AddSubjectColumnToMessagesTable";
	
    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL("ALTER TABLE messages ADD subject VARCHAR(4096) DEFAULT NULL");
        Log.d(TAG, "subject column was added to messages table after upgrade");
    }

}
