/*
 * Adds an attachment_thumb BLOB column to the attachments table so that attachment rows can hold
 * binary data, with existing rows starting as NULL; failures from execSQL propagate to the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

public class AddThumbColumnToAttachmentsTable extends DBUpgrade {

	private static final String TAG = AddHasDraftToThreadsTable.class.getSimpleName();
	
	/* (non-Javadoc)
	 * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
	 */
	@Override
	public void upgrade(SQLiteDatabase db, Context ctx) {
		// add column attachment_thumb to attachments table, default null
		db.execSQL("ALTER TABLE attachments ADD attachment_thumb BLOB DEFAULT NULL ");
		Log.d(TAG, "added column attachment_thumb to attachment table");
	}
}
