/*
 * Cleans the unreconciledmsgs table in two independent passes during a database upgrade. The first
 * pass deletes each row whose backend_id is already held by a row with a lower _id. The second
 * pass reads the backend_ids that match a messages row with a native_id, then deletes every
 * unreconciled row that carries one of them. Each pass has its own try block, so a failure in the
 * first is logged and the second still runs.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RemoveDuplicateBackendIdsFromUnreconciledMsgs extends DBUpgrade {
	private static final String TAG = "RemoveDuplicateBackendIdsFromUnreconciledMsgs";
	
	/**
	 * The self-join keeps only the lowest _id for each backend_id, and ids of -1 are never
	 * removed. Example: rows 4, 9 and 12 that share backend_id "X5" lose 9 and 12, because each
	 * has a partner with a smaller _id.
	 */
	private static final String deleteDuplicatesUnreconciled
	= new StringBuilder( " DELETE FROM ")
	.append("unreconciledmsgs")
	.append(" WHERE ").append("_id")
	.append(" IN (")
			
		.append(" SELECT DISTINCT ").append("b.").append("_id")
		.append(" FROM ").append("unreconciledmsgs").append(" a ")
		.append(", ").append("unreconciledmsgs").append(" b ")
		.append(" WHERE ").append("a.").append("backend_id")
		.append(" <> ").append(" -1 ")
		.append(" AND ").append("a.").append("backend_id")
		.append(" = ").append("b.").append("backend_id")
		.append(" AND ").append("a.").append("_id")
		.append(" < ").append("b.").append("_id")
	.append(" )")
	.toString();
	
	private static final String step_2_tables = "unreconciledmsgs um, messages m";
	
	private static final String[] step_2_columns =
		{"um.backend_id"};
	
	/**
	 * A backend_id is matched to a message by splitting it in two. Its first character is compared
	 * with backend_id_prefix and the rest with backend_id_index, so "X5" matches prefix "X" and
	 * index "5".
	 */
	private static final String step_2_where =	
	new StringBuilder()
	.append(" um.").append("backend_id")
	.append(" <> -1 ")
	.append(" AND ").append("m.").append("backend_id_prefix")
	.append(" = ").append("SUBSTR(um.").append("backend_id").append(", 1, 1)")
	.append(" AND ").append("m.").append("backend_id_index")
	.append(" = ").append("SUBSTR(um.").append("backend_id").append(", 2)")
	.append(" AND ").append("m.").append("native_id")
	.append(" <> -1 ")
	.toString();

	@Override
	public void upgrade(SQLiteDatabase db, Context context) {
		Cursor cursor = null;
		try {
			Log.i(TAG,"#deleteDuplicatesUnreconciled query: "+deleteDuplicatesUnreconciled);
			db.execSQL(deleteDuplicatesUnreconciled);
			Log.i(TAG,"#deleteDuplicatesUnreconciled ended successfully.");
		} catch(Exception e) {
			Log.e(TAG,"#deleteDuplicatesUnreconciled error: ",e);
		}
		
		try {			
			Log.i(TAG,"#step_2_where query: "+step_2_where);
			cursor = db.query(true, step_2_tables,
					step_2_columns, step_2_where, null, null, null, null, null);
			if (cursor == null) {
				Log.i(TAG,"#step_2_where: nothing found");
				return;
			}
			// Builds a quoted list with a trailing comma, such as 'X5','Y7', from the cursor rows.
			// When there are no rows the list stays empty, and the endsWith check skips the
			// delete.
			StringBuilder backendIds = new StringBuilder();
			while (cursor.moveToNext()) {
				backendIds.append("'").append(cursor.getString(0)).append("',");
			}
			
			if (backendIds.toString().endsWith(",")) {
				// Drops the trailing comma before the IN list is closed.
				StringBuilder deleteWhere = new StringBuilder()
					.append("backend_id")
					.append(" IN (")
						.append(backendIds.toString().substring(0, backendIds.toString().length()-1))
					.append(")");
				Log.i(TAG,"#step 2 deleteWhere: "+deleteWhere.toString());
				int rowsAffected = db.delete("unreconciledmsgs",
						deleteWhere.toString(),null);
				Log.i(TAG,"#step 2 ended successfully. rowsAffected="+rowsAffected);
			}			
		} catch (Exception e) {
			Log.e(TAG,"#step 2 error: ",e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
