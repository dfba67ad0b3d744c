/*
 * Buffers the text of each received SMS part in a local SQLite table, keyed by a shared reference
 * id and the part index, until the whole message can be rebuilt. insertText stores or replaces one
 * part, and getConsolidatedCount reports how many parts are held for a reference id.
 * getConsolidatedSms joins the stored text in index order and fills the caller's list with Segment
 * objects rebuilt from each row's backend id. deleteSegmentData and clear remove the buffered
 * rows.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.att.logger.Log;
import com.att.ui.UInboxException;

import java.util.List;

public class SegmentTextTable {
	
	private static final String TAG = SegmentTextTable.class.getName();

	public static final String DATABASE_TABLE = "segment_text";

	public static final String KEY_SMS_REFERENCE_ID = "sms_reference_id";
	public static final String KEY_INDEX = "segment_index";
	public static final String KEY_BACKEND_ID = "backend_id";
	public static final String KEY_TEXT = "segment_text";

	public static final String DATABASE_CREATE =
	        "CREATE TABLE '"
					          + DATABASE_TABLE
		+ "' ('"
		+ KEY_SMS_REFERENCE_ID  + "' INT(8) DEFAULT NULL, "
		+ "'" + KEY_INDEX  + "' INT(8) DEFAULT -1, "
		+ "'" + KEY_BACKEND_ID   + "' VARCHAR(10) NOT NULL, "
		+ "'" + KEY_TEXT  + "' VARCHAR(160) NOT NULL"
		+ ");";
	
	/**
	 * Database handle supplied by the caller; this class never opens or closes it.
	 */
	SQLiteDatabase mDb;

	public SegmentTextTable(SQLiteDatabase db) {
		this.mDb = db;
	}
	
	/**
	 * When all the segments are available this method will return the full Text.
	 * @param smsReferenceId
	 * @param segments - gets the segment object (the list will not be cleaned. this list must be empty)
	 * @param totalNumber - number of segments.
	 * @return Concatenated full sms and the backend id of the first segment, or null on error.
	 * @throws UInboxException 
	 */
	public Pair<String,String> getConsolidatedSms(long smsReferenceId, List<Segment> segments, long totalNumber) throws UInboxException {
		
		Pair<String,String> response = null;
		Cursor query = null;
		
		// This check runs before the try, so its exception reaches the caller, unlike failures
		// that happen inside the try.
		if(segments == null){
			Log.d(TAG, "segmented sms - segments cant be null here");
			throw new UInboxException("segmented sms - segments cant be null here");
		}
		
		try {
			
			StringBuilder builder = new StringBuilder();
			String selection = KEY_SMS_REFERENCE_ID
					+ " = " + smsReferenceId;
			String sortOrder = KEY_INDEX+" ASC";
			String firstbackendId = null;
			query = mDb.query(DATABASE_TABLE, new String[] {
					KEY_TEXT, KEY_INDEX,KEY_BACKEND_ID}, selection,
					null, null, null, sortOrder);
			// Rows arrive sorted by segment_index ascending, so text is appended in part order
			// whatever order the parts were inserted in. The first row's backend id is kept as the
			// second element of the result.
			if (query != null && query.moveToFirst()) {
				do {
					String tmpText = query.getString(query
							.getColumnIndex(KEY_TEXT));
					builder.append(tmpText);
					if(firstbackendId==null){
						firstbackendId = query.getString(query
							.getColumnIndex(KEY_BACKEND_ID));
					}
					Segment segment = new Segment();
					String backendId= query.getString(query
							.getColumnIndex(KEY_BACKEND_ID));
					String[] splitBackendID =  MessageUtils.splitBackendID(backendId);
					// This exception, like a non-numeric index passed to Long.valueOf, is caught
					// below. The method then returns null, and segments may already hold the
					// earlier rows.
					if(splitBackendID==null){
						Log.d(TAG, "segmented sms - backend id cant be null");
						throw new UInboxException("segmented sms - backend id cant be null");
					}
					segment.setBackendIDIndex(Long.valueOf(splitBackendID[1]));
					segment.setBackendIDPrefix(splitBackendID[0]);
					segment.setSegmentNumber(query.getLong(query.getColumnIndex(KEY_INDEX)));
					segment.setSmsReferenceId(smsReferenceId);
					segment.setTotalNumOfSegments(totalNumber);
					segments.add(segment);
						
				} while (query.moveToNext());

			}
			// With no matching rows this still returns a pair of an empty string and null.
			response = Pair.create(builder.toString(),firstbackendId);

		} catch (Exception e) {
			Log.e(TAG, e);
		}finally{
			if(query != null){
				query.close();
			}
		}

		return response;
	}
	
	/**
	 * Method to get the segments count
	 * @param smsReferenceId
	 * @return 
	 */
	public int getConsolidatedCount(long smsReferenceId) {
		int count= 0;

		Cursor query = null;

		try {

			String selection = KEY_SMS_REFERENCE_ID
					+ " = " + smsReferenceId;
			query = mDb.query(DATABASE_TABLE, new String[] {
					KEY_TEXT }, selection,
					null, null, null, null);

			// Counts rows for the reference id; insertText replaces a row with the same reference
			// id and index instead of adding another. On any error the count stays 0.
			if (query != null) {
				count = query.getCount();
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		}finally{
			if(query != null){
				query.close();
			}
		}

		return count;
	}
	
	/**
	 * Insert sms segment text into db.
	 * @param text
	 * @param smsReferenceId
	 * @param index
	 * @param backenId
	 * @return number of rows updated.
	 */
	public int insertText(String text, long smsReferenceId, long index, String backenId) {
		int result = 0;
		Cursor query = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_TEXT, text);
			cv.put(KEY_SMS_REFERENCE_ID, smsReferenceId);
			cv.put(KEY_INDEX, index);
			cv.put(KEY_BACKEND_ID, backenId);

			// Looks up an existing row for this reference id and index. A repeated part then
			// overwrites that row's text and backend id instead of adding a second row.
			query = mDb.query(DATABASE_TABLE, new String[] {
					KEY_SMS_REFERENCE_ID, KEY_INDEX },
					KEY_SMS_REFERENCE_ID + " = ? AND " + KEY_INDEX
							+ " = ?",
					new String[]{String.valueOf(smsReferenceId),
							String.valueOf(index)}, null, null, null);

			if (query != null && query.moveToFirst()
					&& query.getColumnCount() > 0) {
				result = mDb.update(DATABASE_TABLE, cv,
						KEY_SMS_REFERENCE_ID + " = ? AND " + KEY_INDEX
								+ " = ?"
								, new String[]{String.valueOf(smsReferenceId),
										
										String.valueOf(index) });
			} else {
				// insert returns the new row id or -1, so success maps to 1 and failure to -1. The
				// update branch instead returns the number of rows changed.
				long dbResult = mDb.insert(DATABASE_TABLE, null, cv);
				if (dbResult > 0) {
					result = 1;
				} else {
					result = -1;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e);
			result = -1;
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return result;
	}
	
	/**
	 * Method to delete the sms text data.
	 * @param messageID
	 * @return
	 */
	public int deleteSegmentData(long messageID) {

		// The value passed in is matched against the sms_reference_id column, so every buffered
		// part of that reference id is removed. Returns the number of rows deleted.
		String where = KEY_SMS_REFERENCE_ID
				+ " = ? ";

		return mDb.delete(DATABASE_TABLE, where, new String[] {
				String.valueOf(messageID)});

	}

	
	/**
	 * Deletes every row and returns how many were removed.
	 */
	public int clear() {
		
		return mDb.delete(
				SegmentTextTable.DATABASE_TABLE, null, null);
	}
}
