/*
 * Drops the VW_Msgs view and then runs the messages-view creation statement held by
 * ThreadFilterContentProvider, so that the view is rebuilt over the current table columns.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.db.ThreadFilterContentProvider;

public class AddHasDraftToViews extends DBUpgrade {
	private static final String TAG = AddHasDraftToViews.class.getSimpleName();
	
	/* (non-Javadoc)
	 * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
	 */
	@Override
	public void upgrade(SQLiteDatabase db, Context ctx) {
		db.execSQL("DROP VIEW IF EXISTS VW_Msgs");
		// Runs after the drop, so the new view does not collide with an old one of the same name.
		db.execSQL(ThreadFilterContentProvider.CREATE_VW_MESSAGES.toString());
		Log.d(TAG, "added column 'has_draft' to messages view");
	}

}
