/*
 * Adds an unread_count column to the threadsfilter table, with the four filter views dropped
 * beforehand and rebuilt afterwards from ThreadFilterContentProvider's statements. Between those
 * steps it collects the ids of every thread whose unreadmessagecount is positive and passes them
 * to MBox in a single bulk resync.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.ThreadFilterContentProvider;

import java.util.ArrayList;

public class AddUnreadCountToThreadFilterTable extends DBUpgrade {
	
	private static final String TAG = "ThreadFilter";

	/* (non-Javadoc)
	 * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
	 */
	@Override
	public void upgrade(SQLiteDatabase db, Context ctx) {
		
	    // The views are dropped before the ALTER and recreated only at the end; IF EXISTS keeps
	    // each drop from failing when a view is absent.
	    db.execSQL("DROP VIEW IF EXISTS VW_Calls;");
	    db.execSQL("DROP VIEW IF EXISTS VW_Favorites;");
	    db.execSQL("DROP VIEW IF EXISTS VW_Msgs;");
	    db.execSQL("DROP VIEW IF EXISTS VW_Voices;");

	    // The trigger is removed here, and nothing in this step recreates it.
	    db.execSQL("DROP TRIGGER IF EXISTS threadUnreadMsgsCountUpdateOnMsgUnreadUpdate");
	    // Existing threadsfilter rows start with unread_count 0.
	    db.execSQL("ALTER TABLE threadsfilter ADD unread_count  int(11) default '0'; "); 
	    
	    final String[] columns = { "_id" };
	    String where = "unreadmessagecount > 0";
	    // Only thread ids are read; for example, threads with unread counts 0, 3 and 1 yield two
	    // ids.
	    Cursor cursor = db.query("threads", columns, where, null, null, null, null);

	    ArrayList<Long> updatedThreads = new ArrayList<Long>();
	    if (cursor != null && cursor.moveToFirst()) {
	    	do {
	    		long threadToUpdate = cursor.getLong(0);
	    		updatedThreads.add(threadToUpdate);
	    		Log.v(TAG, " resync thread id " + threadToUpdate);
			
	    	} while (cursor.moveToNext());
	    	cursor.close();
		
			// The cursor is closed before the resync, and the resync is made once for all ids,
			// only when at least one row matched; with no unread threads it is skipped.
			MBox.getInstance().bulkThreadResync(updatedThreads);
	    } else if (cursor != null) {
	    	cursor.close();
	    }
		
	    // The views are recreated after the column exists, in the order voices, calls, messages,
	    // favorites.
	    db.execSQL(ThreadFilterContentProvider.CREATE_VW_VOICES.toString());
	    // Create View for Calls
	    db.execSQL(ThreadFilterContentProvider.CREATE_VW_CALLS.toString());
	    // Create View for Messages
	    db.execSQL(ThreadFilterContentProvider.CREATE_VW_MESSAGES.toString());
	    // Create View for Favorites
	    db.execSQL(ThreadFilterContentProvider.CREATE_VW_FAVORITES.toString());
		
		Log.d(TAG, "unread count column was added to threadfilter table after upgrade");
	}

}
