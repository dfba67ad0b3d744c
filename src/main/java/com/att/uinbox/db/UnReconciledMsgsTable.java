/*
 * Stores and queries the rows of one SQLite table that tracks messages waiting to be matched
 * between the native store and the cloud (backend) store. Each row is keyed by hash, type,
 * direction, segment index and native, encore and backend ids. Callers insert rows with
 * insertEntry and look for matches with getMsgFromUnreconciledTable. They link matched rows by
 * updating the encore or backend id, and pick rows for upload or download through the time-stamp
 * and sync-timestamp queries, which postponeCPMMsgs and postponeMessagesSyncTime push forward
 * between cycles. Every method runs on the one SQLiteDatabase given to the constructor. The insert
 * and several of the deletes re-register the upload/download and deletion alarms through CpmUtils
 * when rows actually change.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.UnReconciledMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.CpmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.att.uinbox.messagetypes.IUMessage;

public class UnReconciledMsgsTable {

	public static final String TAG = "%%% UnReconciledMsgsTable";

	public static final int UNKNOWN_ID = -1;
	/**
	 * Written into KEY_BACKEND_ID when a message has no cloud id. The column has text affinity, so
	 * the where clauses below that compare it with the unquoted number -1 still match: SQLite
	 * applies the column's affinity and compares '-1' with '-1'.
	 */
	public static final String UNKNOWN_BACKEND_ID = "-1";
	public static final long MESSGE_NOT_EXIST = -2;
	/**
	 * isMessageDeleted uses this as its marker for "no deleted row with a positive encore id
	 * found".
	 */
	public static final long MESSGE_NOT_FOUND = -1;
	public static final long BACKENDID_ALREADY_EXISTS_IN_UNRECONCILED = -15;
	public static final long PENDING_RECONCILED_HASH_COLLISION = -10;
	public static final long RECONCILED_MESSAGE_DELETED_FROM_ENCORE = -20;
	/**
	 * The names are qualified with the class because these constants are declared further down,
	 * and a forward reference by simple name is not allowed in a static initializer.
	 */
	public static final String[] PROJECTION_ID_HASH_ENCORE_MESSAGE_ID = new String[]{UnReconciledMsgsTable.KEY_ID, UnReconciledMsgsTable.KEY_HASH_CODE, UnReconciledMsgsTable.KEY_ENCORE_MESSAGE_ID, UnReconciledMsgsTable.KEY_BACKEND_ID};

	/**
	 * Kept as text because SQLiteDatabase.query takes its LIMIT clause as a string. It caps
	 * getDownloadMessageList and getUploadOutgoingSmsList at 100 rows.
	 */
	private static final String MAX_NUM_OF_MESSAGES_DOWNLOAD = "100";
	/**
	 * Passed as nativeId to getMsgFromUnreconciledTable to ask for rows not yet tied to a native
	 * message. Its value equals the -1 default of the native_id column.
	 */
	public static final long NOT_RECONCILED = -1;
	public static final int SOURCE_NATIVE = 1;
	public static final int SOURCE_CLOUD = 2;
	/**
	 * getHashCollisionedcodes groups rows with this source by hash, type and direction so they can
	 * be matched again.
	 */
	public static final int SOURCE_CLOUD_COLLISION = 10;
	public static final int SOURCE_CLOUD_MMS_NO_HASH = 11; // MMS messages without a valid hash
	/**
	 * getEncoreDeletedMessage and deleteMessageByBackendIdAndSourceCode use this value to find and
	 * remove these rows.
	 */
	public static final int SOURCE_ENCORE_DELETED_MESSAGES = 12;
	public static final int SOURCE_CLOUD_MMS_NO_CONTENT = 99;
	public static final int SOURCE_CLOUD_MMS_BAD_ID = 98;
	/**
	 * Stored in KEY_MESSAGE_DIRECTION. The hand-built where clauses wrap it in single quotes as an
	 * SQL string literal.
	 */
	public static final String OUTGOING_MESSAGE = "O";
	public static final String INCOMING_MESSAGE = "I";

	/**
	 * Table name
	 */
	public static final String DATABASE_TABLE = "unreconciledmsgs";

	/**
	 * Keys for the columns in table
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_ENCORE_MESSAGE_ID = "encore_message_id"; // ENCORE Id
	/**
	 * Defaults to -1 in the schema, which is the same value as NOT_RECONCILED.
	 */
	public static final String KEY_NATIVE_ID = "native_id";
	/**
	 * The schema default is NULL, but getMessageContentValues always writes UNKNOWN_BACKEND_ID
	 * instead, so rows inserted here never hold NULL.
	 */
	public static final String KEY_BACKEND_ID = "backend_id"; // cloud (backend) id of the message
	public static final String KEY_HASH_CODE = "hash_code";
	public static final String KEY_MESSAGE_DIRECTION = "message_direction"; // Incoming or Outgoing
	/**
	 * getEarliestSyncTimeStamp and both postpone methods act only on SOURCE_NATIVE and
	 * SOURCE_CLOUD. getMsgFromUnreconciledTable also accepts SOURCE_CLOUD_COLLISION and
	 * SOURCE_CLOUD_MMS_NO_HASH.
	 */
	public static final String KEY_MESSAGE_SOURCE = "message_source"; // SOURCE_CLOUD, SOURCE_CLOUD_COLLISION , SOURCE_NATIVE
	public static final String KEY_MESSAGE_TYPE = "message_type"; // SMS or MMS
	/**
	 * Declared as text, yet read with getLong and used in subtraction. SQLite converts the text to
	 * a number for the arithmetic.
	 */
	public static final String KEY_TIME_STAMP = "time_stamp"; // timestamp of message
	/**
	 * The default -1 keeps a row out of getUploadList, getEarliestSyncTimeStamp and both postpone
	 * methods, since each of them requires this column to differ from -1.
	 */
	public static final String KEY_TO_BE_SYNCED_TIMESTAMP = "sync_timestamp"; // timestamp, used for sync, when we have to sync this message
	public static final String KEY_IS_DELETED = "is_deleted";// Mark as deleted
	public static final String KEY_IS_DOWNLOADED = "is_downloaded";// The message is downloaded
	/**
	 * The upload, download and scheduling queries skip rows whose flags have the bit of value 16
	 * set, tested as (message_flag & 16) <> 16.
	 */
	public static final String KEY_MESSAGE_FLAG = "message_flag"; // message flags bitmask
	/**
	 * Defaults to 1. getMessageByNativeId looks only at segment 1, and
	 * getUnreconcileMessageByNativeId returns segments in ascending order of this index.
	 */
	public static final String KEY_SEGMENT_INDEX = "segment_index"; // segment index
	public static final String KEY_SMS_REF_ID = "sms_ref_id"; // SMS segmented message common id
	/**
	 * Raised by postponeMessagesSyncTime when updateRetryCount is true. It picks between the short
	 * and the long retry wait.
	 */
	public static final String KEY_NUM_OF_SYNC_RETRYS = "num_of_sync_retries"; // count number of sync retries

	// Database creation SQL statement
	public static final String DATABASE_CREATE =
			"CREATE TABLE '" + DATABASE_TABLE + "' (" +
				"'" + KEY_ID + "' INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"'" + KEY_ENCORE_MESSAGE_ID + "' INTEGER DEFAULT -1, " +
				"'" + KEY_NATIVE_ID + "' INT(11) DEFAULT -1, " +
				"'" + KEY_BACKEND_ID + "' VARCHAR(10) DEFAULT NULL, " +
				"'" + KEY_HASH_CODE + "' VARCHAR(500) DEFAULT '', " +
				"'" + KEY_MESSAGE_DIRECTION + "' VARCHAR(3) DEFAULT '' , " +
				"'" + KEY_MESSAGE_SOURCE + "' INT(4) DEFAULT NULL, " +
				"'" + KEY_MESSAGE_TYPE + "' VARCHAR(10) DEFAULT NULL , " +
				"'" + KEY_IS_DELETED + "' INT(1) DEFAULT 0, " +
				"'" + KEY_IS_DOWNLOADED + "' INT(1) DEFAULT 0, " +
				"'" + KEY_TIME_STAMP + "' VARCHAR(500) DEFAULT '', " +
				"'" + KEY_MESSAGE_FLAG + "' INT(8) DEFAULT 0 ," +
				"'" + KEY_SEGMENT_INDEX + "' INT(8) DEFAULT 1 ," +
				"'" + KEY_SMS_REF_ID + "' INT(11) DEFAULT NULL ," +
                "'" + KEY_TO_BE_SYNCED_TIMESTAMP + "' INTEGER DEFAULT -1 ," +
                "'" + KEY_NUM_OF_SYNC_RETRYS + "' INTEGER DEFAULT 0" +
            ");";

	public static final String HASH_NOT_VALID_MMS_NO_ATTACHMENTS = "hash_not_valid_mms_no_attachments";
	/**
	 * Set once by the constructor and used by every method. Nothing in this class opens or closes
	 * it.
	 */
	private SQLiteDatabase mDb;

	public UnReconciledMsgsTable(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * Inserts a new entry in the database.
	 *
	 * @param cpmMessage - the UnReconciled Message to create.
	 * @return id of the new record created, or -1 if an error occurs.
	 * @throws UInboxException if cpmMessage is null
	 */
	public long insertEntry(UnReconciledMessage cpmMessage) throws UInboxException
	{
		// A null message throws instead of returning -1, so -1 keeps its meaning of a failed
		// insert.
		if (cpmMessage == null) {
			Log.w(TAG, "insertEntry got null cpmMessage" );
			throw new UInboxException(TAG + " , insertEntry got null cpmMessage");
		}
		Log.i(TAG, "UnReconciledMessageTbl insertEntry " + cpmMessage.toString() );

		// mDb.insert returns the new row id, or -1 when SQLite reports an error. KEY_ID is
		// AUTOINCREMENT, so ids of deleted rows are not handed out again.
		long nRowId = mDb.insert(DATABASE_TABLE, null, getMessageContentValues(cpmMessage));
		// Alarms are re-registered only when a row was really written, so a failed insert
		// schedules nothing.
		if (nRowId != -1){
			onRowAdded();
		}
		return nRowId;
	}

	/**
	 * Deletes unReconciled segmented message by segment ref id.
	 *
	 * @param smsRefId segmented message common id.
	 * @return number of deleted messages.
	 */
	public int deleteUnreconciledSegmentedMessagesByRefId(long smsRefId) {
		// Removes every segment sharing the reference id, whether or not it is flagged deleted.
		// Unlike deleteUnreconcileMessagesBySmsRefId, it does not re-register alarms.
		String where = KEY_SMS_REF_ID + " = ? ";
		return mDb.delete(DATABASE_TABLE, where, new String[]{String.valueOf(smsRefId)});
	}

	/**
	 * Builds the ContentValues of a single message.
	 *
	 * @param cpmMessage - the message to use.
	 * @return values, ContentValues object with the message columns
	 */
	private ContentValues getMessageContentValues(UnReconciledMessage cpmMessage)
	{
		// KEY_ID, KEY_IS_DELETED, KEY_IS_DOWNLOADED and KEY_NUM_OF_SYNC_RETRYS are left out. A new
		// row therefore gets its autoincrement id and zero for both flags and the retry count from
		// the table defaults.
		ContentValues values = new ContentValues();

		values.put(KEY_HASH_CODE, cpmMessage.hashCode);
		
		 // A missing backend id is stored as UNKNOWN_BACKEND_ID rather than SQL NULL. The queries
		 // below find unlinked native rows with backend_id = -1, a test that NULL never satisfies.
		 if (cpmMessage.backendId == null) {
			 values.put(KEY_BACKEND_ID, UNKNOWN_BACKEND_ID);
		 }else{
			 values.put(KEY_BACKEND_ID, cpmMessage.backendId);
		 }
		 
		 // message type 100 is stored as 102
		 if (cpmMessage.messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
			 // getMsgFromUnreconciledTable applies the same type mapping before filtering on
			 // KEY_MESSAGE_TYPE, so voice-text rows stored here can still be matched.
			 values.put(KEY_MESSAGE_TYPE, IUMessage.MESSAGE_TYPE_MMS);
		 }else{
			 values.put(KEY_MESSAGE_TYPE, cpmMessage.messageType);
		 }
		 values.put(KEY_NATIVE_ID, cpmMessage.nativeId);
		 values.put(KEY_ENCORE_MESSAGE_ID, cpmMessage.encoreId);
		 values.put(KEY_MESSAGE_SOURCE, cpmMessage.source);
		 values.put(KEY_MESSAGE_DIRECTION,cpmMessage.direction);
		 values.put(KEY_TIME_STAMP, cpmMessage.timeStamp);
		 values.put(UnReconciledMsgsTable.KEY_MESSAGE_FLAG, cpmMessage.messageFlag);
		 values.put(UnReconciledMsgsTable.KEY_SEGMENT_INDEX, cpmMessage.segmentIndex);
		 values.put(UnReconciledMsgsTable.KEY_SMS_REF_ID, cpmMessage.smsRefId);
        // A value of -1 here keeps the new row out of getUploadList and the postpone methods until
        // some other update gives it a real time.
        values.put(KEY_TO_BE_SYNCED_TIMESTAMP, cpmMessage.toBeSyncedTimestamp);

		return values;
	}

    /**
     * Updates the downloaded flag of a message by its encore Id.
     *
     * @param encoreMsgId - the message encore id to be updated.
     * @throws UInboxException thrown if no row was updated.
     */
    public void updateIsDownlodedbyEncoreId(long encoreMsgId, boolean isDownloaded) throws UInboxException {
        Log.v(TAG, "updateIsDownlodedbyEncoreId started. encore msg id  : " + encoreMsgId);
        ContentValues values = new ContentValues();
        values.put(KEY_IS_DOWNLOADED, (isDownloaded ? 1 : 0));
        // The encore id is a long written straight into the clause. Every row carrying it, across
        // all segments, receives the new flag.
        int result = mDb.update(DATABASE_TABLE, values, KEY_ENCORE_MESSAGE_ID + " = " + encoreMsgId, null);
        // Zero updated rows means no row has this encore id, and that is reported as an exception
        // rather than a return value.
        if (result < 1) {
            throw new UInboxException("updateIsDownlodedbyEncoreId. Update failed for message with encore id " + encoreMsgId);
        }
    }

    /**
     * Updates a message by message backend Id in the database.
     *
     * @param backendId    - the message backend id to be updated.
     * @param values - the new values to insert.
     * @throws UInboxException thrown if not exactly one row was updated.
     */
    public boolean updateUnreconciledMsgByBackendId(String backendId, ContentValues values) throws UInboxException {
        Log.v(TAG, "updateUnreconciledMsgByBackendId started. backendId  id  : " + backendId);
        String where = KEY_BACKEND_ID + " = ? ";
        String[] whereArgs = new String[]{backendId};
        // When several rows share the backend id, for example two segments, all of them are
        // updated before the check below throws. They keep the new values unless an enclosing
        // transaction is rolled back.
        int result = mDb.update(DATABASE_TABLE, values, where, whereArgs);

        if (result != 1) {
            throw new UInboxException("updateNativeIdByBackendId. Update failed for message with backend id " + backendId);
        }
        // Reached only when exactly one row changed, so the method either returns true or throws.
        return (result > 0);
    }

	/**
	 * Gets an existing message by it's the native Id.
	 *
	 * @param nativeId - the native id of the message to be retrieved.
	 * @return message - the retrieved message details or null if the message was not found.
	 * @throws UInboxException
	 */
	public UnReconciledMessage getMessageByNativeId(long nativeId) throws UInboxException
	{
		Cursor cursor = null;

		try {
			// Only segment 1 of a row not flagged deleted is looked for, so a segmented message is
			// found through its first part.
			StringBuilder where = new StringBuilder();
			where.append(KEY_NATIVE_ID).append(" = ? ")
					.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ?")
					.append(" AND ").append(KEY_IS_DELETED).append("<>1");

			// Bound arguments arrive as text. The integer affinity of native_id and segment_index
			// makes SQLite compare them as numbers, so the bound "1" matches the stored 1.
			cursor = mDb.query(DATABASE_TABLE, null,
					where.toString(), new String[]{String.valueOf(nativeId),"1"},
					null, null, null);

			// No ordering is given, so if several rows match, the one used is whichever the cursor
			// yields first.
			if (cursor != null && cursor.moveToFirst()) {
				return new UnReconciledMessage(cursor);
			}
			// message not found in the DB.
			return null;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * get All the segmented messages by Native id and order by segment index
	 *
	 * @param nativeId - the native ID.
	 * @return the segmented messages by segment index, or null if none were found
	 */
	public SparseArray<UnReconciledMessage> getUnreconcileMessageByNativeId(long nativeId) {
		Cursor cursor = null;
		SparseArray<UnReconciledMessage> result = new SparseArray<>();
		try {
			StringBuilder where = new StringBuilder();
			where.append(KEY_NATIVE_ID).append(" = ? ")
					.append(" AND ").append(KEY_IS_DELETED).append("<> 1");

			// Rows come back sorted by segment index, and rows flagged deleted are left out.
			cursor = mDb.query(DATABASE_TABLE, null,
					where.toString(), new String[]{String.valueOf(nativeId)},
					null, null, KEY_SEGMENT_INDEX + " ASC ");

			if (cursor != null && cursor.moveToFirst()) {
				do {
					UnReconciledMessage cpmMessage = new UnReconciledMessage(cursor);
					// Each row is keyed by its segment index. If two rows share one index, the
					// later row replaces the earlier one in the array.
					result.put(cpmMessage.segmentIndex, cpmMessage);
				} while (cursor.moveToNext());
				// The SparseArray built above is returned only when at least one row exists; an
				// empty result yields null instead.
				return result;
			}
			// message not found in the DB.
			return null;

		}  finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Answers whether the row for this encore id is flagged deleted. Only the first matching row
	 * is read, so when several segments share the encore id the others are not checked. The stored
	 * encore id must also be positive, so a call with -1, which matches every unlinked row,
	 * returns false even if that row is flagged deleted.
	 */
	public boolean isMessageDeleted(long encoreMessageId) {
		Log.v(TAG, "isMessageDeleted started. encore msg id to check : " + encoreMessageId);
		long id = -1;
		long encoreIdToReturn = MESSGE_NOT_FOUND;
		String backendId = "";
		boolean isDeleted = false;
		Cursor cursor = null;
		try {
			cursor = mDb.query(DATABASE_TABLE,
					new String[]{KEY_IS_DELETED, KEY_BACKEND_ID, KEY_ENCORE_MESSAGE_ID}, KEY_ENCORE_MESSAGE_ID + "=?",
					new String[]{String.valueOf(encoreMessageId)}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex(KEY_ENCORE_MESSAGE_ID));
				backendId = cursor.getString(cursor.getColumnIndex(KEY_BACKEND_ID));
				isDeleted = (cursor.getInt(cursor.getColumnIndex(KEY_IS_DELETED))) == 1 ? true : false;
				if (isDeleted) {
					Log.v(TAG, "isMessageDeleted is true");
				}
				if ((id > 0) && (isDeleted)) {
					Log.v(TAG, "isMessageDeleted. message is mark as deleted. encore ID = " + id + " backend id = " + backendId);
					encoreIdToReturn = id;
				}
			} else {
				Log.v(TAG, "isMessageDeleted. message is not deleted");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// encoreIdToReturn leaves MESSGE_NOT_FOUND only when both the positive-id and the
		// deleted-flag tests passed on the first row.
		return encoreIdToReturn != MESSGE_NOT_FOUND;
	}

	/**
	 * Deletes all messages in unReconciledTable with specific hash.
	 *
	 * @param hash - the hash code of the messages to delete
	 */
 	public void deleteAllWithHash(String hash) {
		// String.valueOf turns a null hash into the text "null", so a null argument targets rows
		// whose hash is that literal. No alarms are re-registered.
		mDb.delete(DATABASE_TABLE, KEY_HASH_CODE + " = ?", new String[]{String.valueOf(hash)});
	}

	/**
	 * Returns an open cursor over candidate rows for matching one message: same hash, mapped type,
	 * direction, source and segment index, plus conditions that depend on the source. The caller
	 * must close it. Null comes back for a source outside the four handled below, or when the
	 * query throws SQLException. direction must be non-null for the cloud sources, because
	 * direction.equals is called on it.
	 */
	public Cursor getMsgFromUnreconciledTable(String hash, int messageType, String direction, int segmentIndex, int sourceToSearchIn, String orderByClause, long nativeId){
		Log.v(TAG, "getMsgFromUnreconciledTable started. hash code : " + hash);
		// message type 100 is stored as 102
		int unreconciledMessageType = messageType;
		if(messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT){
			unreconciledMessageType = IUMessage.MESSAGE_TYPE_MMS;
		}
		Cursor cursor = null;
		// Hash and direction go in as bound arguments. The integer type, source and segment index
		// are written into the clause directly.
		StringBuilder where = new StringBuilder(KEY_HASH_CODE).append(" = ?")
							.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(unreconciledMessageType)
							.append(" AND ").append(KEY_MESSAGE_DIRECTION).append(" = ?")
							.append(" AND ").append(KEY_MESSAGE_SOURCE).append(" = ").append(sourceToSearchIn)
							.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ").append(segmentIndex);
		String[] whereArgs = new String[]{String.valueOf(hash), String.valueOf(direction)};

		// For the three cloud sources, nativeId both filters the rows and picks the backend test.
		// With NOT_RECONCILED the clause becomes native_id = -1 AND backend_id <> -1, which
		// selects cloud rows not yet linked. With a real id such as 42 it becomes native_id = 42
		// AND backend_id = -1.
		if((sourceToSearchIn == SOURCE_CLOUD) || (sourceToSearchIn == SOURCE_CLOUD_COLLISION) || (sourceToSearchIn == SOURCE_CLOUD_MMS_NO_HASH)){
			String isNotEqualToMinus1 = " = ";
			if (nativeId == NOT_RECONCILED) {
				isNotEqualToMinus1 = " <> ";
			}
			where.append(" AND ").append(KEY_NATIVE_ID).append(" = ").append(nativeId)
					.append(" AND ").append(KEY_BACKEND_ID).append(isNotEqualToMinus1).append("-1");
			// Unlinked outgoing cloud rows must additionally have no encore id, not be downloaded,
			// and not have flag bit 16 set.
			if((nativeId == NOT_RECONCILED) && (direction.equals(UnReconciledMsgsTable.OUTGOING_MESSAGE))){
				where.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" = ").append(-1);
				where.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0);
				where.append(" AND (").append(KEY_MESSAGE_FLAG).append(" & ").append(16)
						.append(" <> ").append(16).append(")");
			}
			// An ordering given by the caller wins. Otherwise rows sort by backend id as text, so
			// "10" comes before "9".
			if(orderByClause == null){
				orderByClause = KEY_BACKEND_ID+ " ASC ";
			}
		}else if (sourceToSearchIn == SOURCE_NATIVE){
			// native messages not yet linked to a cloud message
			where.append(" AND ").append(KEY_BACKEND_ID).append(" = ").append(UNKNOWN_BACKEND_ID);
			// This test uses the caller's messageType, not the mapped one. An MMS search therefore
			// ignores nativeId, while a voice-text search applies it.
			if (nativeId != NOT_RECONCILED) {
				if(messageType != IUMessage.MESSAGE_TYPE_MMS) {
					where.append(" AND ").append(KEY_NATIVE_ID).append(" = ").append(nativeId);
				}
			}
			// Without an ordering from the caller, native candidates come oldest first by their
			// text time stamp.
			if(orderByClause == null){
				orderByClause = KEY_TIME_STAMP+ " ASC ";
			}
		} else{
			// Any other source is logged and answered with null, without touching the database.
			Log.e(TAG, "Error in getMsgFromUnreconciledTable, non valid source " + sourceToSearchIn);
			return cursor;
		}
		Log.v(TAG, "getMsgFromUnreconciledTable where clause = " + where.toString());
		// A failing query is logged and leaves the cursor null, which is what the caller receives.
		try{
			cursor = mDb.query(DATABASE_TABLE, null,
					where.toString(), whereArgs,
					null, null, orderByClause);
		}catch (SQLException e){
			Log.e(TAG, "getMsgFromUnreconciledDbByHash failed. Error : ", e);
		}
		return cursor;
	}

	/**
	 * Deletes rows whose encore id is in the array, limited to one segment when segmentIndex is
	 * above 0; zero or below covers every segment. A null or empty array deletes nothing and
	 * returns 0, which also keeps createWhere from seeing an empty array.
	 */
	public int deleteUnreconcileMessageByEncoreIds(long[] messagesIds, int segmentIndex) {
		Log.i(TAG, "Start updateMessagesByEncoreIds ");
		int numDelete = 0;
		if ((messagesIds != null) && (messagesIds.length != 0)) {

			StringBuffer where = createWhere(KEY_ENCORE_MESSAGE_ID, messagesIds);

			if (segmentIndex > 0) {
				where.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ").append(segmentIndex);
			}
			Log.v(TAG, "deleteMessagesByEncoreIds where=" + where.toString());
			numDelete = mDb.delete(DATABASE_TABLE, where.toString(), null);
			// The alarms are refreshed only if something was actually removed.
			if (numDelete > 0){
				onRowDeleted();
			}
			Log.v(TAG, "number of delete unreconcile messages " + numDelete);
		}
		return numDelete;
	}

    public int deleteMessages(long from, long to) {
        int numOfRows;

        // Both bounds are exclusive. A row stamped exactly at from or at to stays.
        String where = KEY_TIME_STAMP + " > " +  from + " AND " + KEY_TIME_STAMP + " < " + to;

        Log.i(TAG, "deleting messages from " + from +" until " + to);
        numOfRows = mDb.delete(DATABASE_TABLE, where, null);
        if (numOfRows > 0){
			onRowDeleted();
        }
        Log.i(TAG, numOfRows + " rows deleted");
        return numOfRows;
    }

    /**
     * Deletes a message by it's the Native Id.
     *
     * @param nativeId - the Native Id of the messages to be deleted.
     * @return true if exactly one message was deleted; false otherwise.
     */
    public boolean deleteMessageByNativeId(long nativeId) throws SQLException {
        Log.v(TAG, "deleteMessageByNativeId started. UnReconciledMsgsTable id to delete : " + nativeId);
        // Removes every row with this native id, including all of its segments and rows flagged
        // deleted.
        StringBuilder where = new StringBuilder();
       where.append(KEY_NATIVE_ID).append(" =  ? ");

        String[] whereArgs = new String[]{String.valueOf(nativeId)};
        int result = mDb.delete(DATABASE_TABLE, where.toString(), whereArgs);
        if (result >0 ){
			onRowDeleted();
        }
        Log.v(TAG, "deleteMessageByNativeId result : " + result);
        // Returns true only when exactly one row went. Deleting two segments returns false even
        // though both rows are gone.
        return (result == 1);
    }



	/**
	 * Deletes a message by it's the backend Id.
	 *
	 * @param backendId - the Backend Id of the messages to be deleted.
	 * @return true if the message was deleted; false otherwise.
	 */
	public boolean deleteMessageByBackendId(String backendId)  {
			Log.v(TAG, "deleteMessageByBackendId started. UnReconciledMsgsTable id to delete : " + backendId);
			// Every segment and every source sharing this backend id is removed.
			String where = KEY_BACKEND_ID + " = ? ";
			String[] whereArgs = new String[]{backendId};
		int result = mDb.delete(DATABASE_TABLE, where, whereArgs);
		if (result > 0 ){
			onRowDeleted();
		}
		Log.v(TAG, "deleteMessageByBackendId result : " + result);
		// Unlike deleteMessageByNativeId, any positive count returns true.
		return (result > 0);
	}

	/**
	 * Get a message by it's the backend Id.
	 *
	 * @param backendId - the Backend Id of the message.
	 * @return query result.
	 */
	public Cursor getMessageByBackendId(String backendId) {
		// Returns all segments with this backend id in no set order. The caller owns the cursor
		// and must close it.
		Log.v(TAG, "getMessageByBackendId started backendId= " + backendId);
		String where = KEY_BACKEND_ID + " = ? ";
		String[] whereArgs = new String[]{backendId};

		return mDb.query(DATABASE_TABLE, null,
				where, whereArgs,
				null, null, null);

	}

	/**
	 * Deletes Unreconciled messages by a list of backend ids.
	 *
	 * @param backendIds - list of backend ids.
	 * @return number of deleted entries.
	 */
	public int deleteUnreconciledMessagesByBackendIds(final String backendIds) {
		Log.v(TAG, "deleteUnreconciledMessagesByBackendIds started backendIds= " + backendIds);
		// The text is split into separate values, each bound to its own placeholder, so quoted ids
		// match without their quotes. For example, 'a1', 'b2' becomes IN (?,?) with the arguments
		// a1 and b2. A null or empty list gives IN (), which SQLite accepts and which deletes
		// nothing. No alarms are re-registered.
		String[] ids = splitBackendIds(backendIds);
		return mDb.delete(DATABASE_TABLE, KEY_BACKEND_ID+" IN ("+ placeholders(ids.length) +")", ids);
	}

	/**
	 * Splits a comma separated list of backend ids, optionally quoted, into its values.
	 */
	private static String[] splitBackendIds(String backendIds) {
		List<String> result = new ArrayList<>();
		if (TextUtils.isEmpty(backendIds)) {
			return new String[0];
		}
		// Walks the text once, tracking whether it is inside single quotes. Outside quotes, commas
		// separate values and whitespace is dropped. Inside quotes, every character including
		// commas and spaces is kept. An unclosed quote keeps the rest of the text as one value.
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < backendIds.length(); i++) {
			char c = backendIds.charAt(i);
			if (c == '\'') {
				// Inside a quoted value, a doubled quote stands for one literal quote: it is
				// appended once and the second quote is skipped, so 'it''s' yields it's.
				if (quoted && i + 1 < backendIds.length() && backendIds.charAt(i + 1) == '\'') {
					current.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (!quoted && c == ',') {
				// Empty pieces are not kept. Input a,,b, gives two values, and an empty quoted
				// pair '' gives none.
				if (current.length() > 0) {
					result.add(current.toString());
				}
				current.setLength(0);
			} else if (quoted || !Character.isWhitespace(c)) {
				current.append(c);
			}
		}
		// The last value has no comma after it, so it is added here.
		if (current.length() > 0) {
			result.add(current.toString());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Produces one ? per value joined by commas, so count 3 gives ?,?,? and count 0 gives an empty
	 * string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 *  Get a message by it's the backend Id and a segment index.
	 *
	 * @param backendId - the Backend Id of the message.
	 * @param segmentIndex - the segment index of the message.
	 * @return query result.
	 */
	public Cursor getMessageByBackendIdAndSegmentIndex(String backendId, int segmentIndex) {
		Log.v(TAG, "getMessageByBackendId started backendId= " + backendId + " segmentIndex=" + segmentIndex);
		StringBuilder where = new StringBuilder();
		where.append(KEY_BACKEND_ID).append(" = ? ")
				.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ?");
		// Both values are bound. The integer affinity of segment_index makes the text "2" match
		// the stored 2.
		String[] whereArgs = new String[]{ backendId, String.valueOf(segmentIndex)};

		return mDb.query(DATABASE_TABLE, null,
				where.toString(), whereArgs,
				null, null, null);

	}

	/**
	 * Gets the backend ids that contain a multi backend Id.
	 *
	 * @param multiBackendId - the multi backend Id of the message.
	 * @return cursor with the matching backend ids.
	 */
	public Cursor getMaxSegmentIndexByBackendId(String multiBackendId) {
		// Returns only backend_id values that contain the argument anywhere, through LIKE '%x%'.
		// Percent or underscore characters in the argument are not escaped, so they act as
		// wildcards. SQLite's LIKE ignores case for ASCII letters.
		String sql = "select "+ KEY_BACKEND_ID +" from "+ DATABASE_TABLE  + " where "+ KEY_BACKEND_ID + " like ?";
		Log.v(TAG, "getMaxSegmentIndexByBackendId sql= " + sql);
		return mDb.rawQuery(sql, new String[]{"%" + multiBackendId + "%"});
	}

	  /**
     * Deletes a message by it's the EncoreId and nativeId.
     *
     * @param encoreId - the Encore Id of the message to be deleted.
     * @param nativeId - the Native Id of the message to be deleted.
     */
    public void deleteMessageByEncoreAndNativeId(long encoreId, long nativeId)  {
		// A negative id on either side, including the -1 defaults, returns without touching the
		// table, so rows lacking either link are never deleted here.
		if ((encoreId < 0) || (nativeId < 0)){
			return;
		}
			Log.v(TAG, "deleteMessageByEncoreAndNativeId started. UnReconciledMsgsTable id to delete nativeId: " + nativeId + " and encoreId " + encoreId);
			// Both ids must match the same row. Every segment with that pair is removed.
			String where = KEY_NATIVE_ID +  " =  ? AND "+ KEY_ENCORE_MESSAGE_ID + " = ?";
			String[] whereArgs = new String[]{String.valueOf(nativeId), String.valueOf(encoreId)};
			int result = mDb.delete(DATABASE_TABLE, where , whereArgs);
			if( result > 0 ){
				onRowDeleted();
			}
		 Log.v(TAG, "deleteMessageByEncoreAndNativeId result : " + result);

    }



	/**
	 * Works in two steps. Native-only rows, whose backend id is -1, are just flagged as deleted
	 * and kept. Rows that have a backend id are removed. Only the removed rows are counted in the
	 * return value. segmentIndex of zero or below covers every segment, and no alarms are
	 * re-registered.
	 */
	public int deleteMessagesByEncoreIds(final long[] messagesIds, int segmentIndex) throws UInboxException {
		Log.i(TAG, "Start deleteMessagesByEncoreIds ");
		int numDelete = 0;
		if ((messagesIds != null) && (messagesIds.length != 0)) {

			StringBuffer where = createWhere(KEY_ENCORE_MESSAGE_ID, messagesIds);

			if (segmentIndex > 0) {
				where.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ").append(segmentIndex);
			}

			//Set the deleted messages without backend ID(native only) is_deleted flag to true
			where.append(" AND ").append(KEY_BACKEND_ID);
			Log.v(TAG, "deleteMessagesByEncoreIds where=" + where.toString());
			ContentValues values = new ContentValues();
			values.put(KEY_IS_DELETED, 1);
			// The builder ends with the bare column name, so appending " = -1" here and " <> -1"
			// below turns one prefix into two complementary filters. For ids {5,7} and segment 2
			// this reads encore_message_id IN (5,7) AND segment_index = 2 AND backend_id = -1.
			int numUpdate = mDb.update(DATABASE_TABLE, values, where.toString() + " = -1", null);

			Log.v(TAG, "deleteMessagesByEncoreIds updated " + numUpdate + " messages");

			// The update above leaves backend_id untouched, so the flagged rows and the deleted
			// rows never overlap.
			numDelete = mDb.delete(DATABASE_TABLE, where.toString() + " <> -1", null);
			Log.v(TAG, "deleteMessagesByEncoreIds deleted " + numDelete + " messages");
		}
		return numDelete;
	}



	/**
	 * Removes every row for these encore ids, with or without a backend id and across all
	 * segments; unlike the overload above, nothing is kept as a flagged row. No alarms are
	 * re-registered.
	 */
	public int deleteMessagesByEncoreIds(final long[] messagesIds) {
		Log.i(TAG, "Start deleteMessagesByEncoreIds ");
		int numDelete = 0;
		if ((messagesIds != null) && (messagesIds.length != 0)) {
			StringBuffer where = createWhere(KEY_ENCORE_MESSAGE_ID, messagesIds);

			Log.v(TAG, "deleteMessagesByEncoreIds where=" + where.toString());
			numDelete = mDb.delete(DATABASE_TABLE, where.toString(), null);
			Log.v(TAG, "deleteMessagesByEncoreIds deleted " + numDelete + " messages");
		}
		return numDelete;
	}

    /**
     * Flags rows rather than removing them. It delegates to updateByEncoreIds, so a segmentIndex
     * of zero or below covers all segments and a null or empty array returns 0.
     */
    public int updateMessagesByEncoreIds(long[] messagesIds, int segmentIndex) throws UInboxException {
        Log.i(TAG, "Start updateMessagesByEncoreIds set KEY_IS_DELETED to true");
        ContentValues values = new ContentValues();
        values.put(KEY_IS_DELETED, 1);

        return updateByEncoreIds(messagesIds, segmentIndex, values);
    }

    /**
     * The ids are written into IN (...) as unquoted integers. The text affinity of backend_id
     * turns each one into text before comparison, as with UNKNOWN_BACKEND_ID. A null or empty
     * array updates nothing.
     */
    public int updateMessagesByBackendIds(final long[] backendIds) throws UInboxException {
        Log.i(TAG, "Start updateMessagesByBackendIds set KEY_IS_DELETED to true");
        int numUpdate = 0;
        if ((backendIds != null) && (backendIds.length != 0)) {
            ContentValues values = new ContentValues();
            values.put(KEY_IS_DELETED, 1);
            numUpdate = mDb.update(DATABASE_TABLE, values, createWhere(KEY_BACKEND_ID, backendIds).toString() , null);
            Log.i(TAG, "updateByBackendIds updated " + numUpdate + " messages");
        }
        return numUpdate;
    }

	/**
	 * Builds "column IN (a,b,c)" with the numbers written literally. The trailing comma is
	 * overwritten with ")", so {3,8} gives "column IN (3,8)". An empty array would turn the "("
	 * itself into ")", which is why every caller checks the length first. The returned
	 * StringBuffer is still open for callers to append more conditions.
	 */
	private StringBuffer createWhere(String column, long[] backendIds) {
		StringBuffer where = new StringBuffer(column).append(" IN (");
		for (long id : backendIds) {
            where.append(id).append(",");
        }

        where.replace(where.length() - 1, where.length(), ")");
        Log.i(TAG,"where=" + where.toString());
		return where;
	}


	/**
	 * Applies the caller's values to rows with these encore ids, limited to one segment when
	 * segmentIndex is above 0. Returns the number of rows SQLite updated, or 0 for a null or empty
	 * array.
	 */
	public int updateByEncoreIds(long[] messagesIds, int segmentIndex, ContentValues valuesToUpdate) {
		int numUpdate = 0;
		if ((messagesIds != null) && (messagesIds.length != 0)) {

			StringBuffer where = createWhere( KEY_ENCORE_MESSAGE_ID,messagesIds);

			if (segmentIndex > 0) {
				where.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ").append(segmentIndex);
			}
			Log.v(TAG, "updateMessagesByEncoreIds where=" + where.toString());
			numUpdate = mDb.update(DATABASE_TABLE, valuesToUpdate, where.toString() , null);
			Log.v(TAG, "updateByEncoreIds updated " + numUpdate + " messages");
		}
		return numUpdate;
	}


	/**
	 * Returns the earliest time stamp among outgoing native SMS rows that have an encore id but no
	 * backend id and are neither downloaded, deleted nor flagged with bit 16. These are the
	 * conditions getUploadList uses, minus its sync-timestamp window. Returns -1 when nothing
	 * matches or the query throws.
	 */
	public long getOldestOutgoingSms() {
		Log.i(TAG, "getOldestOutgoingSms started");
		Cursor cursor = null;
		long earliestTimeStamp = -1;
		try {
			StringBuilder where = new StringBuilder();
			where.append(KEY_MESSAGE_SOURCE).append(" = ").append(UnReconciledMsgsTable.SOURCE_NATIVE)
					.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" > ").append(0)
					.append(" AND ").append(KEY_BACKEND_ID).append(" = ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
					.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
					.append(" AND ").append(KEY_MESSAGE_DIRECTION).append(" = '").append(OUTGOING_MESSAGE).append("'")
					.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
					.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
					.append(" AND (").append(UnReconciledMsgsTable.KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(")");
			// Ascending order with a row limit of "1" makes the single returned row the oldest
			// one.
			cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, KEY_TIME_STAMP + " ASC ","1");
			if (cursor != null && cursor.moveToFirst()) {
				earliestTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TIME_STAMP));
			} else {
				Log.d(TAG, "getOldestOutgoingSms cursor is null - no message to upload");
			}
		} catch (Exception e) {
			Log.e(TAG, "getOldestOutgoingSms failed. Error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return earliestTimeStamp;
	}

	/**
	 * Returns the smallest sync_timestamp among pending rows that have one set. For SOURCE_NATIVE
	 * these are outgoing SMS rows with an encore id and no backend id; for SOURCE_CLOUD, rows with
	 * a backend id and no encore id yet. Returns -1 for another source, when nothing matches, or
	 * when the query throws.
	 */
	public long getEarliestSyncTimeStamp(int source) {
		Log.i(TAG, "getEarliestDepositTimeStamp started");
		Cursor cursor = null;
		long earliestTimeStamp = -1;
		if (source != SOURCE_CLOUD && source != SOURCE_NATIVE) {
			Log.e(TAG, "getEarliestSyncTimeStamp - source = " + String.valueOf(source) + " is not valid !");
		}else {
			try {
				StringBuilder where = new StringBuilder();
				if(source == SOURCE_NATIVE){
					where.append(KEY_MESSAGE_SOURCE).append(" = ").append(source)
							.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" > ").append(0)
							.append(" AND ").append(KEY_BACKEND_ID).append(" = ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
							.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
							.append(" AND ").append(KEY_MESSAGE_DIRECTION).append(" = '").append(OUTGOING_MESSAGE).append("'");
				}else if(source == SOURCE_CLOUD){
					where.append(KEY_MESSAGE_SOURCE).append(" = ").append(source)
							.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" = ").append(-1)
							.append(" AND ").append(KEY_BACKEND_ID).append(" <> ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID);
				}

				where.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
						.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
						.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
						.append(" AND (").append(UnReconciledMsgsTable.KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16)
						.append(" ) ");

				// Sorting by sync_timestamp with a limit of one row yields the earliest scheduled
				// time directly.
				cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, KEY_TO_BE_SYNCED_TIMESTAMP + " ASC ","1");
				if (cursor != null && cursor.moveToFirst()) {
					earliestTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TO_BE_SYNCED_TIMESTAMP));
				} else {
					Log.d(TAG, "getOldestMessageTimestamp cursor is null - no message to download");
				}
			} catch (Exception e) {
				Log.e(TAG, "getEarliestDepositTimeStamp failed. Error : ", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return earliestTimeStamp;
	}

	/**
	 * For a positive source, returns the earliest time stamp of rows with that source, no encore
	 * id, a backend id, not downloaded and not flagged with bit 16; rows flagged deleted are not
	 * excluded. A source of 0 or below leaves the where clause null, so the oldest row of the
	 * whole table is used. Returns -1 when nothing is found or on error.
	 */
	public long getOldestMessageTimestamp(int source) {
		Log.i(TAG, "getOldestMessageTimestamp started");
		Cursor cursor = null;
		long earliestTimeStamp = -1;
		try {
			String where = null;
			if (source > 0) {
				where = KEY_MESSAGE_SOURCE + " = " + source + " AND " + KEY_ENCORE_MESSAGE_ID + " = -1 AND " + KEY_BACKEND_ID + " <> "
						+ "-1" + " AND " + KEY_IS_DOWNLOADED + " = 0 AND ("
						+ KEY_MESSAGE_FLAG + " & " + 16 + " <> " + 16 + ")";
			}
			cursor = mDb.query(DATABASE_TABLE, null, where, null, null, null, KEY_TIME_STAMP + " ASC ","1");
			if (cursor != null && cursor.moveToFirst()) {
				earliestTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TIME_STAMP));
			} else {
				Log.d(TAG, "getOldestMessageTimestamp cursor is null - no message to download");
			}
		} catch (Exception e) {
			Log.e(TAG, "getOldestMessageTimestamp failed. Error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return earliestTimeStamp;
	}


	/**
	 * Moves pending rows whose sync_timestamp lies strictly between commandStartTime and
	 * commandStartTime plus the short wait setting to exactly that end point. With the default
	 * 300000 and a start of 1,000,000, a row due at 1,100,000 becomes 1,300,000, while rows due at
	 * 1,000,000 or at 1,300,000 are left alone. Other sources do nothing, and exceptions are only
	 * logged.
	 */
	public void postponeCPMMsgs(int source, long commandStartTime) {
		Log.i(TAG, "postponeCPMMsgs started");

		if (source == SOURCE_CLOUD || source == SOURCE_NATIVE) {
			try {
				StringBuilder where = new StringBuilder();
				long nextCycleTimeStamp = 0;

				if(source == SOURCE_NATIVE){
					// Native rows use the upload wait setting; the cloud branch below uses the
					// download one. Both default to 300000.
					nextCycleTimeStamp = commandStartTime + MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 300000L);
					where.append(KEY_MESSAGE_SOURCE).append(" = ").append(source)
							.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" > ").append(0)
							.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
							.append(" AND ").append(KEY_BACKEND_ID).append(" = ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
							.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
							.append(" AND ").append(KEY_MESSAGE_DIRECTION).append(" = '").append(OUTGOING_MESSAGE).append("'");
				}else if(source == SOURCE_CLOUD){
					nextCycleTimeStamp = commandStartTime + MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 300000L);
					where.append(KEY_MESSAGE_SOURCE).append(" = ").append(source)
							.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" = ").append(-1)
							.append(" AND ").append(KEY_BACKEND_ID).append(" <> ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID);
				}
				where.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" > ").append(commandStartTime)
						.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" < ").append(nextCycleTimeStamp)
						.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
						.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
						.append(" AND (").append(UnReconciledMsgsTable.KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(")");

				// Every row selected gets the same new value, the end of the window.
				ContentValues cv = new ContentValues();
				cv.put(KEY_TO_BE_SYNCED_TIMESTAMP, nextCycleTimeStamp);
				mDb.update(DATABASE_TABLE, cv, where.toString(), null);

			} catch (Exception e) {
				Log.e(TAG, "postponeCPMMsgs failed. Error : ", e);
			}
		}
	}


	/**
	 * Returns the rows due for upload at commandStartTime: outgoing native SMS with an encore id
	 * and no backend id, not downloaded, deleted or flagged, whose sync_timestamp is set and not
	 * later than commandStartTime. They come oldest first. Returns an empty list when the query
	 * throws SQLException.
	 */
	public List<UnReconciledMessage> getUploadList(long commandStartTime) {
		Log.i(TAG, "getUploadList started");
		Cursor cursor = null;
		List<UnReconciledMessage> unReconciledMessages;
		String orderByClause = KEY_TIME_STAMP;
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(" = ").append(UnReconciledMsgsTable.SOURCE_NATIVE)
				.append(" AND ").append(KEY_MESSAGE_DIRECTION).append( " = ").append("'").append(OUTGOING_MESSAGE).append("'")
				.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(">").append(0)
				.append(" AND ").append(KEY_BACKEND_ID).append( " = ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
				.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
				.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
				.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
				.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <= ").append(commandStartTime)
				.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
				.append(" AND (").append(UnReconciledMsgsTable.KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(")");

		try {
			// The limit is null, so unlike getUploadOutgoingSmsList every due row is returned.
			cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, orderByClause, null);
			if (cursor != null) {
				Log.i(TAG, "getUploadOutgoingSmsList number of messges found to download : " + cursor.getCount());
			}
			unReconciledMessages = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					unReconciledMessages.add(new UnReconciledMessage(cursor));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			Log.e(TAG, "getUploadList failed. Error : ", e);
			return Collections.emptyList();

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return unReconciledMessages;
	}

	/**
	 * Reschedules rows of the given source that were due at or before commandTimestamp and are
	 * still pending. Their sync_timestamp moves to commandTimestamp plus the short wait, or plus
	 * the long wait once num_of_sync_retries has reached NUM_OF_SHORT_RETRIES. With
	 * updateRetryCount the counter is raised as well. Only SMS rows are touched, and any other
	 * source is just logged.
	 */
	public void postponeMessagesSyncTime(int source, long commandTimestamp, boolean updateRetryCount) {
		if (source != SOURCE_CLOUD && source != SOURCE_NATIVE){
			Log.e(TAG, "updateMessagesDepositTimeToNextCycle() - incorrect source, can't update messages timestamp.");
		} else {
			long LONG_TIME_TO_WAIT_BEFORE_RETRY;
			long SHORT_TIME_TO_WAIT_BEFORE_RETRY;
			if (source == SOURCE_NATIVE) {
				LONG_TIME_TO_WAIT_BEFORE_RETRY = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD", 21600000L);
				SHORT_TIME_TO_WAIT_BEFORE_RETRY = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 300000L);

			}else{
				LONG_TIME_TO_WAIT_BEFORE_RETRY = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD", 21600000L);
				SHORT_TIME_TO_WAIT_BEFORE_RETRY = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 300000L);
			}

			long delteTimeStamp = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE", 345600000L);
			// Defaults to 3 short retries before the long wait applies.
			long NUM_OF_SHORT_RETRYS = MetaSwitchSettings.INSTANCE.getLongFromSettings("NUM_OF_SHORT_RETRIES", 3L);

			StringBuilder query = new StringBuilder();
			// In an SQLite UPDATE every right-hand side reads the row as it was before the update.
			// With the default of 3 retries, a row at 2 gets commandTimestamp + 300000 this time
			// and, when counted, moves to 3. Its next postponement then gets commandTimestamp +
			// 21600000. Starting from 1,000,000 these give 1,300,000 and 22,600,000.
			query.append("UPDATE ").append(DATABASE_TABLE)
					.append(" SET ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" = ")
						.append(" CASE ")
							.append(" WHEN ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" + ").append(LONG_TIME_TO_WAIT_BEFORE_RETRY)
								.append(" >= ").append(" CAST(").append(KEY_TIME_STAMP).append(" AS INTEGER)").append(" + ").append(delteTimeStamp)
								.append(" THEN ").append(-1)
							.append(" ELSE ").append(KEY_TO_BE_SYNCED_TIMESTAMP)
						.append(" END ")
					.append(" ,").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" = ")
						.append(" CASE ")
							.append(" WHEN ").append(KEY_NUM_OF_SYNC_RETRYS).append(" >= ").append(NUM_OF_SHORT_RETRYS)
								.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
							.append(" THEN ").append(commandTimestamp).append(" + ").append(LONG_TIME_TO_WAIT_BEFORE_RETRY)
						.append(" ELSE ").append(commandTimestamp).append(" + ").append(SHORT_TIME_TO_WAIT_BEFORE_RETRY)
					.append(" END ");

			// Without updateRetryCount the row is rescheduled but the short-retry budget is not
			// used up.
			if (updateRetryCount) {
				query.append(" ,").append(KEY_NUM_OF_SYNC_RETRYS).append(" = ")
						.append(" CASE ")
							.append(" WHEN ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
								.append(" THEN ").append(KEY_NUM_OF_SYNC_RETRYS).append(" + ").append(" 1 ")
							.append(" ELSE ").append(KEY_NUM_OF_SYNC_RETRYS)
						.append(" END ");
			}
			query.append(" WHERE ").append(KEY_MESSAGE_SOURCE).append(" = ").append(source);

			// Native rows are outgoing messages with an encore id and no backend id. Cloud rows
			// have a backend id and no encore id yet.
			if(source == SOURCE_NATIVE){
				query.append(" AND ").append(KEY_MESSAGE_DIRECTION).append( " = ").append("'").append(OUTGOING_MESSAGE).append("'")
						.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append( " > ").append(0)
						.append(" AND ").append(KEY_BACKEND_ID).append( " = ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID);
			}else{ // source == SOURCE_CLOUD
				query.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append( " = ").append(-1)
						.append(" AND ").append(KEY_BACKEND_ID).append(" <> ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID);
			}
			// Only rows already due, with sync_timestamp set and not later than commandTimestamp,
			// are rescheduled.
			query.append(" AND (").append(KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(" )")
					.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
					.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <> ").append(-1)
					.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
					.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
					.append(" AND ").append(KEY_TO_BE_SYNCED_TIMESTAMP).append(" <= ").append(commandTimestamp);

			// execSQL reports no row count. A failure is logged and the rows keep their old
			// schedule.
			try{
				mDb.execSQL(query.toString());

			}catch (SQLException e){
				Log.e(TAG, e);
			}
		}
	}

	/**
	 * get list of messages which suppose to be downloaded (with full content)from Cloud
	 *
	 * @param ignoreTtl if true get all messages which suppose to be downloaded from Cloud, otherwise -
	 *                  get only messages older than the short download wait time or listed in backendIds
	 * @param backendIds comma separated backend ids to include regardless of their age.
	 *
	 * @return list of message which suppose to be downloaded from Cloud
	 */
	public Cursor getDownloadMessageBackendIdsList(boolean ignoreTtl, final String backendIds) {
		// Same selection as getDownloadMessageList, with only backend_id in the cursor.
		return getDownloadMessageList(ignoreTtl, backendIds, new String[]{KEY_BACKEND_ID});
	}

	public Cursor getDownloadMessageList(boolean ignoreTtl, final String backendIds) {
		// A null projection returns every column.
		return getDownloadMessageList(ignoreTtl, backendIds, null);
	}

	/**
	 * Returns cloud rows still to download: no encore id, a backend id, not downloaded, not
	 * flagged with bit 16. Each row must also be older than the short download wait relative to
	 * now, or be listed in backendIds. They come oldest first, at most 100. Returns null when the
	 * query throws SQLException, and the caller closes the cursor.
	 */
	public Cursor getDownloadMessageList(boolean ignoreTtl, final String backendIds, String[] columns) {
		Log.i(TAG, "getDownloadMessageList started");
		Cursor cursor = null;
		String orderByClause = KEY_TIME_STAMP;
		long earliestTimeStamp = System.currentTimeMillis();


		// With ignoreTtl the age test becomes now - time_stamp > -1, which any row stamped no
		// later than now passes. A row stamped 1 later than now gives -1 and fails.
		long retryTime = -1;
		if (!ignoreTtl){
			retryTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 300000L);
		}

		// The listed ids are bound as arguments. With none, the IN () list is empty and only the
		// age test decides.
		String[] ids = splitBackendIds(backendIds);
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(" = ").append(SOURCE_CLOUD)
				.append(" AND (")
				.append("(").append(earliestTimeStamp).append(" - ").append(KEY_TIME_STAMP).append(")")
				.append(" > ").append(retryTime)
				.append(" OR (").append(KEY_BACKEND_ID).append(" IN (").append(placeholders(ids.length)).append("))").append(")")
				.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" = ").append(-1) // check that we did not download it yet (encoreId)
				.append(" AND ").append(KEY_BACKEND_ID).append(" <> ").append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
				.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
				.append(" AND (").append(KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(")");

		try {
			cursor = mDb.query(DATABASE_TABLE, columns, where.toString(), ids, null, null, orderByClause, MAX_NUM_OF_MESSAGES_DOWNLOAD);
			if (cursor != null){
				Log.i(TAG, "getDownloadMessageList number of messges found to download : " + cursor.getCount());
			}
		} catch (SQLException e){
			Log.e(TAG, "getDownloadMessageList failed. Error : ", e);
		}
		return cursor;
	}



	/**
	 * Get outgoing messages for upload
	 * @return a list of outgoing messages to upload to metaswitch, ordered by timestamp.
	 */
	public List<UnReconciledMessage> getUploadOutgoingSmsList() {
		// Like getUploadList, but the selection depends on age instead of sync_timestamp: a row
		// qualifies once it is older than the short upload wait, measured from the current clock.
		// Capped at 100 rows, oldest first, with an empty list on SQLException.
		Log.i(TAG, "getUploadOutgoingSmsList started");
		Cursor cursor = null;
		List<UnReconciledMessage> unReconciledMessages;
		String orderByClause = KEY_TIME_STAMP;
		String and = " AND ";
		String equals = " = ";
		String quote = "'";
		// The clock is read once, so every row is measured against the same instant.
		long now = System.currentTimeMillis();
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(equals).append(UnReconciledMsgsTable.SOURCE_NATIVE)
				.append(and).append(KEY_MESSAGE_DIRECTION).append(equals).append(quote).append(OUTGOING_MESSAGE).append(quote)
				.append(and).append(KEY_ENCORE_MESSAGE_ID).append(">").append(0)
				.append(and).append(KEY_BACKEND_ID).append(equals).append(UnReconciledMsgsTable.UNKNOWN_BACKEND_ID)
				.append(and).append(KEY_MESSAGE_TYPE).append(equals).append(IUMessage.MESSAGE_TYPE_SMS)
				.append(and).append(KEY_IS_DOWNLOADED).append(equals).append(0)
				.append(and).append(KEY_IS_DELETED).append(equals).append(0)
				.append(and).append("((").append(now).append(" - ").append(KEY_TIME_STAMP).append(")")
						.append(">").append(MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 300000L))
				.append(")")
				.append(and).append(KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16);

		// The flag test at the end of the clause has no parentheses, yet it still reads as
		// (message_flag & 16) <> 16 because & binds tighter than <> in SQLite.
		try {
			cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, orderByClause, MAX_NUM_OF_MESSAGES_DOWNLOAD);
			if (cursor != null) {
				Log.i(TAG, "getUploadOutgoingSmsList number of messges found to download : " + cursor.getCount());
			}
			unReconciledMessages = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					unReconciledMessages.add(new UnReconciledMessage(cursor));
				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {
			Log.e(TAG, "getUploadOutgoingSmsList failed. Error : ", e);
            return Collections.emptyList();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unReconciledMessages;
    }

	/**
	 * Updates the encore id for a specified BackendId
	 * @param backendId - the message backend id.
	 * @param encoreId - the encore id to be set for the message
	 * @return true if the encoreId was updated successfully.
	 */
	public boolean updateEncoreId(String backendId, long encoreId){
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ENCORE_MESSAGE_ID, encoreId);
		// Every row with this backend id receives the encore id.
		int id = mDb.update(DATABASE_TABLE, contentValues, KEY_BACKEND_ID +  " = ?", new String[]{String.valueOf(backendId)});
		// True only when exactly one row changed. If two segment rows share the backend id, both
		// are updated and false is returned.
		return id == 1;
	}

	/**
	 * Writes the type to every row carrying this encore id, all segments included. The value is
	 * stored as given, with no type mapping.
	 */
	public void updateMessageType(long encoreId, int messageType) {
		StringBuilder where = new StringBuilder();
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_MESSAGE_TYPE, messageType);
        where.append(KEY_ENCORE_MESSAGE_ID).append(" = ").append("?");
		mDb.update(DATABASE_TABLE, contentValues, where.toString(), new String[]{String.valueOf(encoreId)});
	}

	/**
	 * Updates the backend id for an SMS message or SMS segment.
	 * @param backendId - the message backend id.
	 * @param encoreId - the encore id of the message.
     * @param segmentIndex - the segment index.
	 * @return true if the backendId was updated successfully.
	 */
	public boolean updateBackendId(String backendId, long encoreId, final int segmentIndex) {
		// Targets one segment, matched by encore id and segment index. Returns true only when
		// exactly one row changed.
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_BACKEND_ID, backendId);
		StringBuilder where = new StringBuilder();
		where.append(KEY_ENCORE_MESSAGE_ID).append(" =  ? ")
				.append(" AND ").append(KEY_SEGMENT_INDEX).append(" = ? ");
		String[] args = new String[]{ String.valueOf(encoreId), String.valueOf(segmentIndex) };
		int id = mDb.update(DATABASE_TABLE, contentValues, where.toString(), args);
		return id == 1;
	}

	public void deleteExpiredUnReconciledMessages(long timeStamp) {
		long delteTimeStamp = MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE", 345600000L);
		// Removes rows whose time stamp is at least the delete wait older than timeStamp; the
		// subtraction turns the text column into a number. With the default 345600000 and
		// timeStamp 400,000,000, rows stamped 54,400,000 or earlier go. No alarms are
		// re-registered.
		mDb.delete(DATABASE_TABLE, timeStamp + " - " + KEY_TIME_STAMP + " >= " + delteTimeStamp, null);
	}

	/**
	 * Get all the hash with collisionSource code, to start reconciliation process again
	 * @return list of hash codes
	 */
	public Cursor getHashCollisionedcodes() {
		String where = KEY_MESSAGE_SOURCE + " = "+ SOURCE_CLOUD_COLLISION ;
		String [] projectionIn= new String[] {KEY_HASH_CODE, KEY_MESSAGE_TYPE, KEY_MESSAGE_DIRECTION, KEY_SEGMENT_INDEX};
		// Yields one row per hash, type and direction among collision rows. segment_index is
		// selected but not part of the grouping, so each group reports the segment index of one of
		// its rows.
		String groupBy = "hash_code,message_type,message_direction";
		boolean distinct = true;
		return mDb.query(distinct, DATABASE_TABLE, projectionIn,	where, null,	groupBy, null, null, null);
	}

	/**
	 * Deletes all unreconcile messages by segmented reference id.
	 * @param smsRefId segmented message common id.
	 * @return number of deleted messages.
	 */
	public int deleteUnreconcileMessagesBySmsRefId(long smsRefId) {
		// Same filter as deleteUnreconciledSegmentedMessagesByRefId, but this one re-registers the
		// alarms when rows were removed.
		int result = mDb.delete(DATABASE_TABLE, KEY_SMS_REF_ID + " = " + smsRefId, null);
		if (result > 0) {
			onRowDeleted();
		}
		return result;
	}

	/**
	 * Get all the mms message with hash which is not valid, no attachment was received yet
	 * @return list of mms messages with no hash or bad hash
	 */
	public Cursor getNoHashMMSMessages(){
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(" = ").append(SOURCE_CLOUD_MMS_NO_HASH)
				.append(" AND ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS);
		boolean distinct = true;
		// Returns every column of MMS rows stored under SOURCE_CLOUD_MMS_NO_HASH. The caller
		// closes the cursor.
		return mDb.query(distinct, DATABASE_TABLE, null,	where.toString(), null, null, null, null, null);
	}

	public Cursor getEncoreDeletedMessage(UnReconciledMessage message){
		// The message's hash and backend id are bound as the two query arguments. Only SMS rows
		// with the deleted-message source are searched.
		String[] whereArgs = new String[] {message.hashCode, message.backendId};
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(" = ").append(SOURCE_ENCORE_DELETED_MESSAGES).append(" AND ")
				.append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS).append(" AND ")
				.append(KEY_HASH_CODE).append(" = ? ").append(" AND ")
				.append(KEY_BACKEND_ID).append(" = ?");
		boolean distinct = true;
		return mDb.query(distinct, DATABASE_TABLE, null,	where.toString(), whereArgs, null, null, null, null);
	}

	/**
	 * Deletes a message by it's the backend Id and source code.
	 *
	 * @param backendId - the Backend Id of the messages to be deleted.
	 * @param sourceCode - source code where this backendId was found: CLOUD or ENCORE_DELETED_MESSAGES
	 * @return true if exactly one message was deleted; false otherwise.
	 */
	public boolean deleteMessageByBackendIdAndSourceCode(String backendId, int sourceCode) {
		Log.v(TAG, "deleteMessageByBackendId started. UnReconciledMsgsTable id to delete : " + backendId);

		StringBuilder where = new StringBuilder();
		where.append(KEY_BACKEND_ID).append(" = ? ").append(" AND ").append(KEY_MESSAGE_SOURCE).append(" = ?");
		// The source code is bound as text. The integer affinity of message_source makes "12"
		// match the stored 12.
		String[] whereArgs = new String[] {backendId, String.valueOf(sourceCode)};

		int result = mDb.delete(DATABASE_TABLE, where.toString(), whereArgs);
		if (result >0 ){
			onRowDeleted();
		}
		Log.v(TAG, "deleteMessageByBackendId result : " + result);
		// Returns true only when exactly one row went, even though every matching row is removed.
		return (result == 1);
	}

	/**
	 * Gets the backend ids of outgoing cloud messages that are not linked to a native or encore message.
	 *
	 * @param backendIds - optional list of backend ids to restrict the search to
	 * @return comma separated quoted backend ids, or null if none were found or the query failed.
	 */
	public String getOutgoingCloudBackendIds( final String backendIds){
		// Returns a quoted, comma-separated list, such as 'a1', 'b2', of the backend ids of
		// outgoing cloud rows that have neither a native nor an encore id and are not downloaded,
		// deleted or flagged. splitBackendIds can parse this format, so the result can be passed
		// back as a backendIds argument. Returns null when nothing matches or the query throws.
		Log.i(TAG, "getOutgoingCloudBackendIds started");
		Cursor cursor = null;
		StringBuilder where = new StringBuilder();
		where.append(KEY_MESSAGE_SOURCE).append(" = ").append(SOURCE_CLOUD)
				.append(" AND ").append(KEY_MESSAGE_DIRECTION).append(" = ").append("'").append(OUTGOING_MESSAGE).append("'")
				.append(" AND ").append(KEY_ENCORE_MESSAGE_ID).append(" = ").append(-1)
				.append(" AND ").append(KEY_NATIVE_ID).append(" = ").append(-1)
				.append(" AND ").append(KEY_IS_DOWNLOADED).append(" = ").append(0)
				.append(" AND ").append(KEY_IS_DELETED).append(" = ").append(0)
				.append(" AND (").append(KEY_MESSAGE_FLAG).append(" & ").append(16).append(" <> ").append(16).append(")");
		String[] ids = null;
		// A non-empty text that splits into no values, such as a lone comma, gives IN (), so
		// nothing matches and null is returned.
		if (!TextUtils.isEmpty(backendIds)){
			ids = splitBackendIds(backendIds);
			where.append(" AND ").append(KEY_BACKEND_ID).append(" IN (").append(placeholders(ids.length)).append(")");
		}

		try {
			cursor = mDb.query(DATABASE_TABLE, new String[]{KEY_BACKEND_ID}, where.toString(), ids, null, null, null, null);
			if (cursor != null){
				Log.i(TAG, "Sync Sent Messages: getOutgoingCloudBackendIds. number of messages found: " + cursor.getCount());
			}
			StringBuilder sbIds = new StringBuilder();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					sbIds.append("'").append(cursor.getString(0)).append("', ");
				} while (cursor.moveToNext());
			}else {
				// An empty result gives null, not an empty string.
				return null;
			}
			Log.v(TAG, "Sync Sent Messages: getOutgoingCloudBackendIds. backend ids: "+ sbIds.toString());

			// Drops the separator after the last id, so 'a1', 'b2', becomes 'a1', 'b2'.
			if (sbIds.toString().endsWith(", ")) {
				sbIds = new StringBuilder(sbIds.toString().substring(0, sbIds.toString().length() - 2));
			}
			Log.v(TAG, "Sync Sent Messages: getOutgoingCloudBackendIds. backend ids: "+ sbIds.toString());
			return sbIds.toString();
		} catch (SQLException e) {
			Log.e(TAG, "Sync Sent Messages: getOutgoingCloudBackendIds failed. Error : ", e);
			return null;
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Deletes all rows in the table
	 */
	public void deleteAll() {
		// Removes every row without re-registering alarms.
		mDb.delete(DATABASE_TABLE, null, null);
	}

	public int clear(){
		return mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Returns the oldest time stamp in the whole table, regardless of source or flags. Returns -1
	 * for an empty table or on error.
	 */
	public long getEarliestTimestamp() {
		Cursor cursor = null;
		long earliestTimeStamp = -1;
		try {
			cursor = mDb.query(DATABASE_TABLE, null, null, null, null, null, KEY_TIME_STAMP + " ASC ","1");
			if (cursor != null && cursor.moveToFirst()) {
				earliestTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TIME_STAMP));
			} else {
				Log.d(TAG, "getOldestMessageTimestamp cursor is null - no message to download");
			}
		} catch (Exception e) {
			Log.e(TAG, "getOldestMessageTimestamp failed. Error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return earliestTimeStamp;
	}
	/**
	 * Same two registrations as onRowAdded, run after rows were removed.
	 */
	private void onRowDeleted() {
		CpmUtils.registerCpmUploadDownloadMessagesAlarms();
		CpmUtils.registerUnreconciledMsgsDeletionAlarm();
	}
	/**
	 * Re-registers the upload/download alarms and the unreconciled-message deletion alarm after a
	 * row is inserted.
	 */
	private void onRowAdded() {
		CpmUtils.registerCpmUploadDownloadMessagesAlarms();
		CpmUtils.registerUnreconciledMsgsDeletionAlarm();
	}
}
