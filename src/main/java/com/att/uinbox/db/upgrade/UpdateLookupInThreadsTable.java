/*
 * Rebuilds threads.participants_lookup during upgrade and then recreates the four filter views.
 * Non-empty lookups are first prefixed in place with the participants text. Threads left with an
 * empty lookup are then filled one by one through MBox.createGroupMessageParticipantLookups. The
 * views are recreated after the scan whatever happened in it, because scan errors are caught and
 * logged.
 */
package com.att.uinbox.db.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.att.uinbox.db.MBox;
import com.att.uinbox.db.ThreadFilterContentProvider;

public class UpdateLookupInThreadsTable extends DBUpgrade {
	private static final String TAG = "ThreadUpgrade";
	private static final String delims = " ";
	
	private static final String[] columns = {"_id","participants"};
	private static final int INDEX_THREAD_ID = 0;
	private static final int INDEX_PARTICIPANTS = 1;
	private static final String where = new StringBuilder()
		.append("participants_lookup").append("=''").toString();
	
	@Override
	public void upgrade(SQLiteDatabase db, Context context) {
		// Example: participants "A" with lookup "L" becomes "A L". This runs before the query
		// below, which selects only empty lookups, so the rewritten rows are not touched again.
		StringBuilder sql = new StringBuilder()
			.append("update ").append("threads")
			.append(" set ").append("participants_lookup").append("=")
			.append("participants").append("|| ' ' ||")
			.append("participants_lookup")
			.append(" where ").append("participants_lookup").append("!=''");
		db.execSQL(sql.toString());
		Log.d(TAG, "participants_lookup column was updated in Threads table after upgrade.");
		
		Cursor cursor = null;
		try {
			cursor = db.query("threads", columns, where, null, null, null, null);		
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				int thread_id = cursor.getInt(INDEX_THREAD_ID);				
				String participants = cursor.getString(INDEX_PARTICIPANTS);
				updateParticipantLookupPairs(db, context, thread_id, participants);				
			}
		} catch (Exception e) {
			Log.e(TAG, "upgrade group lookup error : ", e);			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// The views are dropped first so that the CREATE statements from
		// ThreadFilterContentProvider do not clash with existing definitions.
		db.execSQL("DROP VIEW IF EXISTS VW_Calls;");
		db.execSQL("DROP VIEW IF EXISTS VW_Favorites;");
		db.execSQL("DROP VIEW IF EXISTS VW_Msgs;");
		db.execSQL("DROP VIEW IF EXISTS VW_Voices;");		
		
		db.execSQL(ThreadFilterContentProvider.CREATE_VW_VOICES.toString());
		db.execSQL(ThreadFilterContentProvider.CREATE_VW_CALLS.toString());
		db.execSQL(ThreadFilterContentProvider.CREATE_VW_MESSAGES.toString());
		db.execSQL(ThreadFilterContentProvider.CREATE_VW_FAVORITES.toString());
	}
	
	private void updateParticipantLookupPairs(SQLiteDatabase db,Context context, int thread_id, String participants) {
		// Empty participants and the "_DRAFTS" value get no lookup.
		if (TextUtils.isEmpty(participants) || "_DRAFTS".equals(participants)) {
			return;
		}
		
		// Participants are split on single spaces, giving one address per element.
		String[] participantsArr = participants.split(delims);
		String participant_lookups_pair = MBox.createGroupMessageParticipantLookups(context, participantsArr);

		ContentValues values = new ContentValues();
		values.put("participants_lookup", participant_lookups_pair);

		String whereClause = new StringBuilder()
			.append("_id").append("=?").toString();
		
		db.update("threads", values, whereClause, new String[]{String.valueOf(thread_id)});
	}
}
