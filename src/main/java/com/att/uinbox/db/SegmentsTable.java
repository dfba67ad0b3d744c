/*
 * Manages the local table of SMS segments, each linking a backend id (prefix and index) to a
 * message row, a reference id and a part position. Rows arrive in two ways: insertEntryFromCloud
 * adds a segment only if its backend id is not yet stored, and updateSegmentFromCloud fills
 * backend details into a row found by message id and segment number. Reads rebuild Segment objects
 * through the Segment cursor constructor, either a single segment by backend id or lists by
 * message id ordered by segment number. Deletes work by a set of message ids or clear the whole
 * table.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Database schema for segmented sms messages
 */
public class SegmentsTable {
	
	private static final String TAG = "SegmentsTable";

	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_TABLE = "segments";

	public static final String KEY_BACKEND_ID_PREFIX = "backend_id_prefix";
	public static final String KEY_BACKEND_ID_INDEX = "backend_id_index";
	public static final String KEY_SMS_REFERENCE_ID = "sms_reference_id";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_SEGMENT_NUMBER = "segment_number";
	public static final String KEY_SEGMENT_COUNT = "segment_count";

	/**
	 * Index on message_id, serving the lookups and deletes that filter by message id.
	 */
	public static final String IX_SEGMENTS_MESSAGE_ID = "CREATE INDEX IX_SEGMENTS_MESSAGE_ID ON "+DATABASE_TABLE+"("+KEY_MESSAGE_ID+");";

	/**
	 * Column names match the keys Segment reads and writes. message_id references the _id column
	 * of a messages table.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE '"
			+ DATABASE_TABLE
			+ "' ("
			+ "'"
			+ KEY_BACKEND_ID_PREFIX
			+ "' VARCHAR(5) DEFAULT NULL, "
			+ "'"
			+ KEY_BACKEND_ID_INDEX
			+ "' INT(8) DEFAULT 0, "
			+ "'"
			+ KEY_SMS_REFERENCE_ID
			+ "' INT(8) DEFAULT -1, "
			+ "'"
			+ KEY_MESSAGE_ID
			+ "' INT(11) DEFAULT -1, "
			+ "'"
			+ KEY_SEGMENT_NUMBER
			+ "' INT(3) DEFAULT -1, "
			+ "'"
			+ KEY_SEGMENT_COUNT
			+ "' INT(3) DEFAULT -1, "
			+ "FOREIGN KEY ("
			+ KEY_MESSAGE_ID
			+ ") REFERENCES messages(_id)"
			+ ");";

	/**
	 * Both values are bound as strings, so the index is passed as its decimal text.
	 */
	private static final String SEGMENT_BY_BACKEND_ID_WHERE = KEY_BACKEND_ID_PREFIX + " = ? "
			+ " AND " + KEY_BACKEND_ID_INDEX + " = ? ";

	private SQLiteDatabase mDb;

	public SegmentsTable(SQLiteDatabase db) {
		this.mDb = db;
	}

	/**
	 * Insert segment. The method first does a check to ensure the record does
	 * not get inserted twice.
	 * 
	 * @param segment
	 * @throws UInboxException
	 */
	public void insertEntryFromCloud(final Segment segment)
			throws UInboxException {
		// The lookup by backend id guards against duplicates: if a row already has this prefix and
		// index, the call does nothing and does not throw.
		Segment checkSegment = this.getSegment(
				segment.getBackendIDPrefix(), segment.getBackendIDIndex());
		long rowId = -1;
		if (checkSegment == null) {
			rowId = this.insertEntry(segment);
			// SQLiteDatabase.insert returns -1 on failure, and that result is turned into an
			// exception here.
			if (rowId <= 0) {
				throw new UInboxException("Failed to create segment " + segment);
			}
		}
	}

	/**
	 * Delete segments for list of message ids
	 * 
	 * @param ids
	 * @return num of entries deleted.
	 */
	public int deleteSegmentsByMessageIds(final Set<Long> ids) {
		int deleted = 0;
		// A null or empty set deletes nothing and returns 0.
		if (CollectionUtils.isEmpty(ids)) {
			// Nothing to process
		} else {
			final StringBuilder builder = new StringBuilder();
			builder.append(KEY_MESSAGE_ID).append(" IN(");
			for (final Long id : ids) {
				builder.append(id).append(",");
			}
			// Replaces the trailing comma with the closing bracket, so ids 3 and 7 give
			// "message_id IN(3,7)".
			builder.replace(builder.length() - 1, builder.length(), ")");
			deleted = mDb.delete(DATABASE_TABLE, builder.toString(), null);
		}
		return deleted;
	}

	/**
	 * Insert segment in to the db.
	 * 
	 * @param segment
	 * @return new row id.
	 */
	public long insertEntry(Segment segment) {
		long newRowId = mDb.insert(DATABASE_TABLE, null,
				segment.toContentValues());
		if (newRowId > 0) {
			Log.i(TAG, "New segment added to db: row - " + newRowId + " "
					+ segment);
		}
		return newRowId;
	}

	/**
	 * Update the db record with backend details. The update is
	 * made based on the MsgId and Index.
	 * 
	 * @param segment
	 * @return
	 */
	public int updateSegmentFromCloud(Segment segment) {
		// The match uses message id and segment number, so a row created with the local Segment
		// constructor can receive its backend id later. Message id, segment number and reference
		// id columns are left as they are. Returns the number of rows updated, which is 0 when no
		// row matches.
		String where = KEY_MESSAGE_ID + " = " + segment.getMessageId()
				+ " AND " + KEY_SEGMENT_NUMBER + " = "
				+ segment.getSegmentNumber();
		ContentValues values = new ContentValues();
		values.put(KEY_BACKEND_ID_INDEX, segment.getBackendIDIndex());
		values.put(KEY_BACKEND_ID_PREFIX, segment.getBackendIDPrefix());
		values.put(KEY_SEGMENT_COUNT, segment.getTotalNumOfSegments());
		return mDb.update(DATABASE_TABLE, values, where, null);
	}

	/**
	 * Method to get the segment for the given backend id
	 * 
	 * @param backendIdPrefix
	 * @param backendIdIndex
	 * @return Segment object. return null if the record doesnt exist
	 */
	public Segment getSegment(String backendIdPrefix, long backendIdIndex) {
		Segment segment = null;
		Cursor query = null;
		try {
			query = mDb.query(DATABASE_TABLE, null,
					SEGMENT_BY_BACKEND_ID_WHERE,
					new String[] { backendIdPrefix,
							String.valueOf(backendIdIndex) }, null, null, null);

			// Only the first matching row is used. No match, or any error such as a missing
			// column, yields null.
			if (query != null && query.moveToFirst()) {
				segment = new Segment(query);
			}
		} catch (Exception e) {
			segment = null;
			Log.e(TAG, "Error during getSegmentByBackendId: " + e);
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return segment;
	}

	public List<Segment> getSegmentsByMessageId(long messageId) {
		List<Segment> segments = new ArrayList<Segment>();

		StringBuilder builder = new StringBuilder();
		builder.append(KEY_MESSAGE_ID).append(" = ").append(messageId);
		Cursor query = null;
		try {
			// Sorted by segment_number ascending, so the list follows part order.
			query = mDb.query(DATABASE_TABLE, null, builder.toString(), null,
					null, null, KEY_SEGMENT_NUMBER + " ASC");

			if (query != null && query.moveToFirst()) {
				do {
					Segment segment = new Segment(query);
					segments.add(segment);
				} while (query.moveToNext());
			}
		} catch (IllegalArgumentException e) {
			// On a read failure the result becomes an immutable empty list, dropping any segments
			// already read.
			Log.e(TAG, "segmented sms - couldnt fetch segments reason:" + e);
			segments = Collections.emptyList();
		} catch (UInboxException e) {
			Log.e(TAG, "segmented sms - couldnt fetch segments reason:" + e);
			segments = Collections.emptyList();
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return segments;
	}

	/**
	 * Works like getSegmentsByMessageId but for several message ids in one query; ids 3 and 7
	 * build "message_id IN(3,7)". The list is sorted by segment number across all messages, not
	 * grouped by message.
	 */
	public List<Segment> getSegmentsByMessageIds(Set<Long> messageIds) {
		List<Segment> segments = new ArrayList<Segment>();

		StringBuilder builder = new StringBuilder(
				Utils.getStringBuilderInitialCapacity(messageIds));
		builder.append(KEY_MESSAGE_ID).append(" IN(");
		for (Long messageId : messageIds) {
			builder.append(messageId).append(",");
		}
		builder.replace(builder.length() - 1, builder.length(), ")");

		Cursor query = null;
		try {
			query = mDb.query(DATABASE_TABLE, null, builder.toString(), null,
					null, null, KEY_SEGMENT_NUMBER + " ASC");

			if (query != null && query.moveToFirst()) {
				do {
					Segment segment = new Segment(query);
					segments.add(segment);
				} while (query.moveToNext());
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "segmented sms - couldnt fetch segments reason:" + e);
			segments = Collections.emptyList();
		} catch (UInboxException e) {
			Log.e(TAG, "segmented sms - couldnt fetch segments reason:" + e);
			segments = Collections.emptyList();
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return segments;
	}

	/**
	 * Logs every row as a debug dump. Exceptions are logged, not rethrown.
	 */
	public void printDBContent() {
		Cursor cur = null;
		try {
			cur = mDb.query(DATABASE_TABLE, null, null, null, null, null, null);
			cur.moveToFirst();
			Log.d(TAG, "Printing segments: " + cur.getCount() + " records");
			do {
				Log.d(TAG, new Segment(cur).toString());
			} while (cur.moveToNext());

		} catch (Exception ex) {
			Log.e(TAG, "Catched Exception", ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Deletes every segment row and returns how many were removed.
	 */
	public int clear() {
		return mDb.delete(SegmentsTable.DATABASE_TABLE, null, null);
	}
}
