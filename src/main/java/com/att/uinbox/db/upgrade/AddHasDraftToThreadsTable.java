/*
 * Adds a has_draft integer column to the threads table, where existing rows take the default 0;
 * execSQL errors are not caught here and reach the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

public class AddHasDraftToThreadsTable extends DBUpgrade {

	private static final String TAG = AddHasDraftToThreadsTable.class.getSimpleName();
	
	/* (non-Javadoc)
	 * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
	 */
	@Override
	public void upgrade(SQLiteDatabase db, Context ctx) {
		// add column has_draft to threads table, default 0
		db.execSQL("ALTER TABLE threads ADD has_draft INT(1) DEFAULT 0 ");
		Log.d(TAG, "added column 'has_draft' to threads table");
	}
}
