/*
 * Reads and writes the SQLite threads table, where each row sums up one conversation: its
 * participant key, contact lookup pairs, fields copied from a message, counters and a status. A
 * caller builds an instance around an open database. Finder methods then resolve thread ids by
 * participants, by recipients and sender, or by lookup, and findOrCreateThread chains those
 * finders before inserting a new row. Other methods change single columns keyed by _id, or merge
 * threads by copying the newest row's message fields onto a surviving thread. Rows can be read
 * back as Conversation or IUMessage objects. Thread id 1 holds drafts and -10 holds system
 * messages, several queries leave those two rows out, and -1 means no thread was found.
 */
package com.att.uinbox.db;

import a_vcard.android.text.TextUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.db.SQLiteDatabaseEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.data.Conversation;
import com.att.ui.model.ContactsManager;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.PlatformUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThreadsTable {
    public static final String TAG = "ThreadsTable";
    
    /**
     * Thread id returned when no thread was found
     */
    public final static int NULL_THREAD_ID = -1;
    /**
     * Delimiter between participants
     */
    public final static char PARTICIPANTS_KEY_DELIMITER = ' ';

    /**
     * Database table
     */
    public static final String DATABASE_TABLE = "threads";

    /**
     * Special threads ids
     */
    public static final int DRAFTS_THREAD_ID = 1;
    /**
     * Placeholder message_id of the drafts row while it has no real message.
     * getAllConversationsCursor hides the drafts row while message_id equals this value, and
     * updateIsDraftExistForThread ignores a messages row whose _id equals it.
     */
    public static final int DRAFTS_DUMMY_MESSAGE_ID = 1;
    /**
     * The system-messages thread pairs id -10 with placeholder message id -10, the same way the
     * drafts thread pairs 1 with 1. Because -10 is below 1, the updateParticipants guards refuse
     * to touch this row.
     */
    public static final int SYSTEM_MESSAGES_THREAD_ID = -10;
    public static final int SYSTEM_MESSAGES_DUMMY_MESSAGE_ID = -10;
    public static final String SYSTEM_MESSAGES_TOPIC = "_SYSTEM_MESSAGES";
    public static final String DRAFTS_TOPIC = "_DRAFTS";
    
    /*
     * 'threads' table fields
     */
	public static final String KEY_MESSAGE_TYPE = "messagetype";
	public static final String KEY_MESSAGE_STATUS	 = "messagestatus";
	public static final String KEY_ERROR_TYPE = "errortype";
	public static final String KEY_SUB_TYPE = "subtype";
    public static final String KEY_ATTACHMENT_COUNT = "attchmentcount";
	public static final String KEY_TEXT = "text";
	public static final String KEY_FAVOURITE = "favourite";
    public static final String KEY_SPAM = "spam";
    /**
     * Exact-match key: find(participants) and findThreads compare this column by string equality,
     * so two keys that differ in order or format count as different threads.
     */
    public static final String KEY_PARTICIPANTS = "participants";
	/**
	 * Holds participant number and contact lookup pairs as text. An empty string marks a thread
	 * without lookups, which getMostRecentlyUsed ranks last or filters out.
	 */
	public static final String KEY_PARTICIPANTS_LOOKUP = "participants_lookup";
	public static final String KEY_MESSAGE_ID = "message_id";
	/**
	 * Stored counter that only changes through the SQL run by code using this table.
	 * getFavoriteMessageCount reads it back without recounting messages.
	 */
	public static final String KEY_FAVORITE_MESSAGE_COUNT = "favoritemessagescount";
	/**
	 * Stored unread counter. updateThreadData adds a source thread's unread count to it instead of
	 * overwriting it.
	 */
	public static final String KEY_UNREAD_MESSAGE_COUNT = "unreadmessagecount";
	public static final String KEY_SENDER = "sender";
    /**
     * Resolves to "_id". isThreadDeleted and SELECTION_NO_DRAFTS spell that name directly, so both
     * must change if this key changes.
     */
    public static final String KEY_ID = BaseColumns._ID;
    /**
     * Field key for last modified time field in 'threads' table
     */
    public static final String KEY_MODIFIED = "modified";
    /**
     * Field key for 'recipients' field in 'threads' table
     */
    public static final String KEY_RECIPIENTS = "recipients";
    public static final String KEY_AGGREGATION_ID = "aggregation_id";
    public static final String KEY_THREAD_STATUS = "threadstatus";
    /**
     * Field key for 'thread_name' field in 'threads' table
     */
    public static final String KEY_THREAD_NAME = "thread_name";
	/**
	 * Flag kept as 0 or 1 by updateIsDraftExistForThread and setHasDraftToTrueForThread. Nothing
	 * in this class reads it.
	 */
	public static final String KEY_HAS_DRAFT = "has_draft";
    
    /**
     * Thread status values stored in {@link #KEY_THREAD_STATUS}
     */
    public static class Status {
    	/**
    	 * Status codes are spaced by 100. findThreads leaves out rows whose status is DEAD (400),
    	 * and markThreadAsDead sets DEAD and also blanks the lookup.
    	 */
    	public static final int DEFAULT = 100;
    	public static final int UNRESOLVED = 200;
    	public static final int RESOLVED = 300;
    	public static final int DEAD = 400;
    	public static final int SHARED = 500;
    }

    
	/*
	 * selection excluding the drafts and system messages threads
	 */
	private static final String SELECTION_NO_DRAFTS = new StringBuffer(BaseColumns._ID)
															.append("!=")
															.append(DRAFTS_THREAD_ID)
															.append(" AND ")
															.append(BaseColumns._ID)
															.append("!=")
															.append(SYSTEM_MESSAGES_THREAD_ID).toString();
    
    /**
     * Gives "threads.modified DESC", so the newest row comes first in findLastConvDataInThreads
     * and getAllConversationsCursor.
     */
    final private static String orderByModifiedDesc = DATABASE_TABLE
    													+ "." + KEY_MODIFIED
    													+ " DESC";

	/**
	 * Gives "_id=?". The id is bound as a string argument, and the INTEGER affinity of _id still
	 * lets '5' match row 5.
	 */
	private static final String WHERE_THREAD_ID = new StringBuffer(ThreadsTable.KEY_ID).append("=").append("?").toString();

	/**
	 * Table schema. The sender column is NOT NULL with no default, so both create methods always
	 * supply "Me:"; without it the insert fails and returns -1. Recipients is the only text column
	 * that may be NULL. participants, participants_lookup and thread_name default to '', which the
	 * '' comparisons in getMostRecentlyUsed depend on. A new row gets threadstatus 100, which is
	 * Status.DEFAULT.
	 */
	public static final String DATABASE_CREATE =    "CREATE TABLE "
    												+ "'" + DATABASE_TABLE + "'" + " ("
    												+ "'" + KEY_ID + "'" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    												+ "'" + KEY_MESSAGE_ID + "'" + " INTEGER NOT NULL, "
    												+ "'" + KEY_SENDER + "'" + " VARCHAR(500) NOT NULL, "
    												+ "'" + KEY_RECIPIENTS + "'" + " VARCHAR(500) , "
    												+ "'" + KEY_PARTICIPANTS_LOOKUP + "'" + " TEXT DEFAULT '', "
    												+ "'" + KEY_PARTICIPANTS + "'" + " VARCHAR(500) DEFAULT '', "
    												+ "'" + KEY_MODIFIED + "'" + " INTEGER DEFAULT 0, "
    												+ "'" + KEY_MESSAGE_TYPE + "'" + " INT(8) DEFAULT " + IUMessage.MESSAGE_TYPE_SMS + " , "
    												+ "'" + KEY_SUB_TYPE + "'" + " INT(8) DEFAULT " + IUMessage.MESSAGE_SUBTYPE_RECEIVED + " , "
    												+ "'" + KEY_MESSAGE_STATUS	+ "'" + " INT(8) DEFAULT " + IUMessage.Status.UNREAD + " , "
    												+ "'" + KEY_FAVOURITE + "'" + " INT(1) DEFAULT 0, "
    												+ "'" + KEY_TEXT + "'" + " VARCHAR(4096) DEFAULT '', "
    												+ "'" + KEY_ATTACHMENT_COUNT + "'" + " INT(8) DEFAULT 0, "
    												+ "'" + KEY_ERROR_TYPE + "'" + " INT(2) DEFAULT 0, "
    												+ "'" + KEY_UNREAD_MESSAGE_COUNT + "'" + " INTEGER DEFAULT 0 , "
    												+ "'" + KEY_FAVORITE_MESSAGE_COUNT + "'" + " INTEGER DEFAULT 0,  "
													+ "'" + KEY_AGGREGATION_ID + "'" + " INTEGER DEFAULT 0,"
													+ "'" + KEY_THREAD_STATUS + "'" + " INT(8) DEFAULT " + ThreadsTable.Status.DEFAULT + " , "
													+ "'" + KEY_SPAM + "'" + " INT(1) DEFAULT 0 , "
													+ "'" + KEY_THREAD_NAME + "'" + " STRING DEFAULT '', "
													+ "'" + KEY_HAS_DRAFT + "'" + " INT(1) DEFAULT 0 "
													+ ");";
    
    /**
     * Handle passed to the constructor. Every instance method runs on it, while the two static
     * create methods take their own handle as a parameter.
     */
    private SQLiteDatabase mDb;
    
    /*
     * Projection to find id
     */
	private static final String[] PROJECTION_ID = new String[] { KEY_ID };
    private static final String[] PROJECTION_MODIFIED = new String[] { KEY_MODIFIED };
	private static final String[] PROJECTION_FAVORITE_MESSAGE_COUNT = new String[] { KEY_FAVORITE_MESSAGE_COUNT };
	
    
    /**
     * Narrow projection used by getMostRecentlyUsed, printTable and getLastItemIUMessageInThread.
     * printTable reads its first four entries by position, so their order matters.
     * createMessageFromTableCursor reads the other entries by name, so any column it needs must
     * stay in this array.
     */
    private static final String[] columns =   new String[] {	KEY_ID, KEY_MESSAGE_ID
		    													, KEY_MODIFIED, KEY_MESSAGE_TYPE
		    													,KEY_SUB_TYPE
		    													,KEY_AGGREGATION_ID
	    														};

    /**
     * Constructor - takes the database to work on
     *
     * @param db the database holding the 'threads' table
     */
    public ThreadsTable(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * 
     * @param participants
     * @return ID of the thread where participants = participants
     */
    public long find(String participants) {

        Cursor cursor = null;
        try {
        	// A null argument goes through String.valueOf and becomes the literal text "null" as
        	// the bind value. When several rows share a key, only the first row the cursor returns
        	// is used.
        	String where = KEY_PARTICIPANTS + " = ?";
    		cursor = mDb.query(ThreadsTable.DATABASE_TABLE, PROJECTION_ID, where, new String[] { String.valueOf(participants) }, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(KEY_ID));
            }
            return NULL_THREAD_ID;
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }
    }

    /**
     * 
     * @param to recipients
     * @param from sender
     * @return ID of the thread where recipients = to and sender = from
     */
    public long find(String to, String from) {

        Cursor cursor = null;
        long threadId =  -1;
        // If the device number is known and has at least 9 characters, its last 9 characters and
        // the full number are passed to MBox, and the values MBox returns replace to and from
        // before the query. Example: "15551234567" gives "551234567". A shorter or null number
        // leaves both arguments as given.
        String myPhoneNumber = PlatformUtils.getMyPhoneNumber();
        if (myPhoneNumber != null && myPhoneNumber.length() >= 9) {
            String directoryNumberToCompare = myPhoneNumber.substring(myPhoneNumber.length() - 9);
            to = MBox.getInstance().getIsMeResponder(directoryNumberToCompare, myPhoneNumber, to);
            from = MBox.getInstance().getIsMeSender(directoryNumberToCompare, myPhoneNumber, from);
        }
        try {
            // Both columns must match exactly. The row must have been stored with the same
            // recipients text, including '' for a thread created without recipients.
            String where = KEY_RECIPIENTS + "=?" 
            				+ " AND " + KEY_SENDER + "=?";
            Log.i(TAG, "find recipients=" + to + " sender=" + from);
    		cursor = mDb.query(ThreadsTable.DATABASE_TABLE, PROJECTION_ID, where, new String[] {to, from}, null, null, null);
            // Keeps the -1 default when no row matches. That value equals NULL_THREAD_ID, which is
            // what findOrCreateThread compares against.
            if (cursor.moveToFirst()) {
                threadId =  cursor.getLong(cursor.getColumnIndex(KEY_ID));
            }
            Log.i(TAG, "find threadId=" + threadId);
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }
        
        return threadId;
    }

    /**
     * Command to find index threads table by participants list
     * @return Cursor to threads with such participants list 
     */
    public Cursor findThreads(ArrayList<String> participants) {

        // Builds one placeholder per participant, then replaces the trailing comma with ")".
        // Example: two entries give "participants IN (?,?) AND threadstatus!=400".
        StringBuffer whereClause = new StringBuffer(KEY_PARTICIPANTS).append(" IN (");
        String[] whereArgs = new String[participants.size()];
        
        for (int i = 0; i < participants.size(); i++) {
        	whereClause.append("?").append(",");
        	whereArgs[i] = String.valueOf(participants.get(i));
        }
        whereClause.replace(whereClause.length() - 1, whereClause.length(), ")");
        whereClause.append(" AND ").append(KEY_THREAD_STATUS).append("!=").append(Status.DEAD);
        
    	// Returns every column of the matching non-dead rows. The caller owns the cursor and must
    	// close it.
    	return mDb.query(ThreadsTable.DATABASE_TABLE, null, whereClause.toString(), whereArgs, null, null, null);
    }
    
    /**
     * The command to remove merged threads
     * @param mergedThreadsIds thread identifiers to be removed
     * @throws SQLException in case of any exception
     */
    public void deleteMergedThreads(ArrayList<Long> mergedThreadsIds) throws SQLException {
	 	Log.i(TAG, "deleteMergedThreads " + mergedThreadsIds.toString());
    
    	// Ids are written straight into the clause as numbers, and the last comma is replaced by
    	// ")". Example: [4, 9] gives "_id IN (4,9)".
    	StringBuffer queryBuffer = new StringBuffer(KEY_ID)
										.append(" IN (");
		for (int i = 0; i < mergedThreadsIds.size(); i++) {
			queryBuffer.append(mergedThreadsIds.get(i)).append(",");
		}
		queryBuffer.replace(queryBuffer.length() - 1, queryBuffer.length(), ")");
	    Log.i(TAG, "deleteMergedThreads SQL " + queryBuffer.toString());
	    // No transaction is opened here, so the delete takes effect on its own unless the caller
	    // has already opened one.
	    mDb.delete(ThreadsTable.DATABASE_TABLE, queryBuffer.toString(), null);
    }

    /**
     * The command to add new thread to 'threads' database table
     *
     * @param participants
     * @param message_id - id of the first message in thread
     * @param recipients
     * @return the rowId or -1 if failed
     */
    public long create(String participants, long message_id, String recipients, String participants_phone_lookup) {
    	
    	// Uses this instance's database with the static overload below.
    	return create(mDb, participants, message_id, recipients, participants_phone_lookup);
    }
    
    /**
     * The command to add new thread to 'threads' database table
     *
     * @param db - handle to SQLite dabase
     * @param participants
     * @param message_id - id of the first message in thread
     * @param recipients
     * @return the rowId or -1 if failed
     */
    public static long create(SQLiteDatabase db, String participants, long message_id, String recipients, String participants_phone_lookup) {
        ContentValues initialValues = new ContentValues();
        // modified starts at 0, so a new thread sorts last under modified DESC until
        // updateThreadData writes a real date. message_id is whatever the caller passes;
        // findOrCreateThread passes -1.
        initialValues.put(KEY_MODIFIED, 0);        
        initialValues.put(KEY_PARTICIPANTS, participants);
        initialValues.put(KEY_MESSAGE_ID, message_id);
        initialValues.put(KEY_UNREAD_MESSAGE_COUNT, 0);
        initialValues.put(KEY_SENDER, "Me:");
        
        // Null or empty recipients are stored as '' rather than NULL, so the column always holds a
        // value that find(to, from) can compare with.
        if (!TextUtils.isEmpty(recipients)) {
        	initialValues.put(KEY_RECIPIENTS, recipients);
        } else {
        	initialValues.put(KEY_RECIPIENTS, "");
        }

        // Without a lookup string the column keeps its '' default, which getMostRecentlyUsed
        // treats as having no lookup.
        if (!TextUtils.isEmpty(participants_phone_lookup)) {
            initialValues.put(KEY_PARTICIPANTS_LOOKUP, participants_phone_lookup);
        }
        
        long result = db.insert(ThreadsTable.DATABASE_TABLE, null, initialValues);
        
        return result;
    }

    /**
     * The command to add new thread to 'threads' database table
     *
     * @param db - handle to SQLite dabase
     * @param participants
     * @param message - message to create a thread for
     * @return the rowId or -1 if failed
     */
    public static long createNewThread(SQLiteDatabase db, String participants, IUMessage message) {
        // Same row shape as create, except that message_id comes from the message, recipients is
        // always '', and the status is written explicitly as DEFAULT, which equals the column
        // default.
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_MODIFIED, 0);        
        initialValues.put(KEY_PARTICIPANTS, participants);
        initialValues.put(KEY_MESSAGE_ID, message.getId());
        initialValues.put(KEY_UNREAD_MESSAGE_COUNT, 0);
        initialValues.put(KEY_SENDER, "Me:");
        initialValues.put(KEY_RECIPIENTS, "");
        initialValues.put(KEY_THREAD_STATUS, Status.DEFAULT);

        if (!TextUtils.isEmpty(message.strParticipantsNumberLookupsPair)) {
            initialValues.put(KEY_PARTICIPANTS_LOOKUP, message.strParticipantsNumberLookupsPair);
        }
        
        long result = db.insert(ThreadsTable.DATABASE_TABLE, null, initialValues);
        
        return result;
    }
    
    /**
     * Updates the participants of a thread
     * @param threadId
     * @param participants
     */
    public void updateParticipants(long threadId, String participants) {

    	// Ids below 1 are ignored without any error, which covers NULL_THREAD_ID and the
    	// system-messages id -10. A null participants value is ignored the same way.
    	if (threadId < 1 || participants == null) {
    		return;
    	}

        final ContentValues values = new ContentValues();
        values.put(KEY_PARTICIPANTS

            , participants);

        final String whereClause = WHERE_THREAD_ID;
        
        // The number of updated rows is discarded, so an unknown id is a silent no-op.
        mDb.update(ThreadsTable.DATABASE_TABLE, values, whereClause, new String[] { String.valueOf(threadId) });
    }

    /**
     * Updates the participants and their lookups of a thread
     * @param threadId - thread id where participants has been changed
     * @param strParticipantsNumberLookupsPair - new participant list to update 
     * @param contactLookups - new phone lookup list with a corresponding numbers to update
     */
    public void updateParticipants(long threadId, String strParticipantsNumberLookupsPair, String contactLookups) {

    	// Same guard as the single-value overload. Only the participants string is checked, so a
    	// null contactLookups writes NULL into participants_lookup.
    	if (threadId < 1 || strParticipantsNumberLookupsPair == null) {
    		return;
    	}
    	
        final ContentValues values = new ContentValues();
        values.put(KEY_PARTICIPANTS, strParticipantsNumberLookupsPair);
        values.put(KEY_PARTICIPANTS_LOOKUP, contactLookups);

        final String whereClause = WHERE_THREAD_ID;
        
        mDb.update(ThreadsTable.DATABASE_TABLE, values, whereClause, new String[] { String.valueOf(threadId) });
    }

    /**
     * The command to get 'participants' of thread from 'threads' database table
     *
     * @param thread_id the rowId
     * @return participants
     */
	public String getParticipantsByThreadId(long thread_id) throws UInboxException {

        Cursor cursor = null;
        try {
        	// The id is concatenated into the clause. A missing row throws UInboxException instead
        	// of returning null, but a row whose column is NULL still returns null.
        	String where = KEY_ID + "=" + thread_id;
    		cursor = mDb.query(ThreadsTable.DATABASE_TABLE, new String[]{KEY_PARTICIPANTS}, where, null, null, null, null);
            
            if (!cursor.moveToFirst()) {
            	throw new UInboxException("Failed to get participants in thread " + thread_id);
            }

            String particiants = cursor.getString(0);
            return particiants;   
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
    }
	    
    /**
     * command to check if thread is already deleted
     * @param thread_id id of thread
     * @return true if thread is deleted
     */
    boolean isThreadDeleted(long thread_id) {
        Cursor cursor = null;
        try {
            // Here "deleted" means the row is absent. Exactly one row for the id returns false,
            // while zero rows or a null cursor return true. The status value is fetched but never
            // read, so a DEAD thread still counts as not deleted.
            cursor = mDb.query(
                DATABASE_TABLE, new String[] {KEY_THREAD_STATUS}, "_id= ?", new String[] {String.valueOf(thread_id)}, null, null, null);
    
            if(cursor == null || cursor.getCount() != 1)
                return true;
                
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
    }

    /**
     * The command to get 'status' of thread from 'threads' database table
     *
     * @param threadId the rowId
     * @return status
     */
    public long getStatusByThreadId(long threadId) throws UInboxException {

        Cursor cursor = null;
        try {
        	// Returns the raw status code widened to long, for example 400 for a dead thread. A
        	// missing row throws UInboxException.
        	String where = KEY_ID + "=" + threadId;
    		cursor = mDb.query(ThreadsTable.DATABASE_TABLE, new String[]{KEY_THREAD_STATUS}, where, null, null, null, null);
            
            if (!cursor.moveToFirst()) {
            	throw new UInboxException("Failed to get status of thread " + threadId);
            }

            long status = cursor.getLong(0);
            return status;
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
    }

	/**
	 * The command to get contact's 'lookups' list of thread from 'threads' database table
	 *
	 * @param thread_id the rowId
	 * @return lookup list
	 */
	public String getPhoneLookupPairByThreadId(long thread_id) throws UInboxException {

		Cursor cursor = null;
		try {
			// Returns the stored pair string as is. That can be null when updateParticipants wrote
			// a null lookup, and it is '' for a thread created without one.
			String where = KEY_ID + "=" + thread_id;
			cursor = mDb.query(ThreadsTable.DATABASE_TABLE, new String[]{KEY_PARTICIPANTS_LOOKUP}, where, null, null, null, null);

			if (!cursor.moveToFirst()) {
				throw new UInboxException("Failed to get lookup of thread " + thread_id);
			}

			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * The command to get 'threadId' by 'lookup' from 'threads' database table
     * @param lookup
     * @return thread id if exist else 'NULL_THREAD_ID'
     */
    public long getThreadIdByLookup(String lookup) {
	 	Log.i(TAG, "getThreadIdByLookup");

        long threadId = NULL_THREAD_ID;  
        Cursor cursor = null;
        try {
        	// No SQL filter is applied to the lookup. Every row except drafts and system messages
        	// is read and compared in Java through ContactUtils.compareContacts, so the cost grows
        	// with the table and the first match in cursor order wins.
        	cursor = mDb.query(ThreadsTable.DATABASE_TABLE
					, new String[]{KEY_ID, KEY_PARTICIPANTS_LOOKUP}
					, SELECTION_NO_DRAFTS, null, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    if(ContactUtils.compareContacts(lookup, cursor.getString(1))){
                        threadId = cursor.getLong(0);
                        Log.i(TAG, "found thread id : " + threadId);
                        // Returning from inside the loop still runs the finally block, so the
                        // cursor is closed.
                        return threadId;
                    }                
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
    	 	// Any exception, including a failure inside compareContacts, is logged and swallowed,
    	 	// so the caller sees NULL_THREAD_ID just as when nothing matches.
    	 	Log.e(TAG, e);
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
        return NULL_THREAD_ID;
    }

    /**
     * Returns the most recently used thread from the given threadIds.
     *
     * @param threadIds
     * @return most recently used threadId or -1 if none exists
     */
    public long getMostRecentlyUsed(Long[] threadIds) {
        Cursor cursor = null;
		try
		{
            // A null or empty array skips the query and falls through to NULL_THREAD_ID.
            if (null != threadIds && threadIds.length != 0) {
                // Ids are concatenated as numbers; for example, {3L, 7L} gives "_id IN (3,7)".
                // Example of the ordering below: thread 3 with a lookup and modified 100, and
                // thread 7 with '' and modified 200. The CASE yields 1 for thread 3 and 0 for
                // thread 7, so 3 is returned even though 7 is newer. A NULL lookup also falls to
                // ELSE 1 and ranks with the threads that have one.
                StringBuffer whereClause = new StringBuffer(KEY_ID).append(" IN (");
                for (int i = 0; i < threadIds.length; i++) {
                    whereClause.append(threadIds[i]).append(",");
                }
                whereClause.replace(whereClause.length() - 1, whereClause.length(), ")");
                
                Log.i(TAG, "getMostRecentlyUsed SQL where " + whereClause.toString());
                
				// threads with a lookup first, then modified DESC (most recently used) 
				String sortOrder = " (CASE "
									+ KEY_PARTICIPANTS_LOOKUP
									+ " WHEN '' THEN 0 ELSE 1 END) DESC, "
									+ KEY_MODIFIED + " DESC";
	
				cursor = mDb.query(DATABASE_TABLE, columns
						, whereClause.toString(), null, null, null, sortOrder);
				if (cursor.moveToFirst()) {
					return cursor.getLong(cursor.getColumnIndex(KEY_ID));
				}
            } else {
            	Log.i(TAG, "getMostRecentlyUsed return " + NULL_THREAD_ID);
            }
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
        return NULL_THREAD_ID;
    }

    /**
     * Returns the most recently used thread from the given threadIds.
     *
     * @param threadIds
     * @return most recently used threadId or -1 if none exists
     */
    public long getMostRecentlyUsed(Long[] threadIds, boolean withLookupOnly) {
        Cursor cursor = null;
        
		try
		{
            if (null != threadIds && threadIds.length != 0) {
                StringBuffer whereClause = new StringBuffer(KEY_ID).append(" IN (");
                for (int i = 0; i < threadIds.length; i++) {
                    whereClause.append(threadIds[i]).append(",");
                }
                whereClause.replace(whereClause.length() - 1, whereClause.length(), ")");

                // With withLookupOnly set, rows without a lookup are filtered out rather than
                // ranked last. Because NULL != '' is not true, NULL lookups are dropped as well.
                // With the flag false, the result is simply the newest listed thread.
                if (withLookupOnly) {
                	whereClause.append(" AND ").append(KEY_PARTICIPANTS_LOOKUP).append("!= ''");
				}
                
                Log.i(TAG, "getMostRecentlyUsed SQL where " + whereClause.toString());
				// order by modified DESC (most recently used) 
				String sortOrder = KEY_MODIFIED + " DESC ";
	
				cursor = mDb.query(DATABASE_TABLE
						, columns, whereClause.toString(), null, null, null, sortOrder);
				if (cursor.moveToFirst()) {
					return cursor.getLong(cursor.getColumnIndex(KEY_ID));
				}
            } else {
            	Log.i(TAG, "getMostRecentlyUsed return " + NULL_THREAD_ID);
            }
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
        return NULL_THREAD_ID;
    }

    /**
     * Marks thread as dead.
     * @param threadId thread to mark as dead
     * @return true if thread with threadId was found and marked
     */
    public boolean markThreadAsDead(long threadId) {
    	Log.i(TAG, "markThreadAsDead " + threadId);

        // Besides setting status 400, the lookup is blanked. getMostRecentlyUsed then ranks the
        // row last, or skips it when withLookupOnly is set.
        ContentValues values = new ContentValues();
        values.put(ThreadsTable.KEY_THREAD_STATUS, Status.DEAD);
        values.put(KEY_PARTICIPANTS_LOOKUP, "");

        // Returns true only when exactly one row changed; an unknown id updates no row and returns
        // false.
        return  mDb.update(ThreadsTable.DATABASE_TABLE, values, ThreadsTable.KEY_ID + " = " + threadId, null) == 1;    	
    }

    public boolean setThreadStatus(long threadId, int status) {
    	Log.i(TAG, "setThreadStatus " + threadId);

        ContentValues values = new ContentValues();
        // Any int is written without checking it against the Status values. Returns true only when
        // exactly one row was updated.
        values.put(ThreadsTable.KEY_THREAD_STATUS, status);
        
        return  mDb.update(ThreadsTable.DATABASE_TABLE, values
				, ThreadsTable.KEY_ID + " = " + threadId, null) == 1;    	
    }

	/**
	 * sets the names of multiple threads in one transaction
	 * @param threadToBeUpdate
	 */
	public void setBulkOfThreadName(Set<Map.Entry<Long, String>> threadToBeUpdate) {

		Iterator<Map.Entry<Long, String>> entries = threadToBeUpdate.iterator();
		Map.Entry<Long, String> threadNum;

		// All names are written inside one non-exclusive transaction. If the transaction cannot
		// begin, nothing is updated and only an error is logged.
		if (SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb)) {
			try {
				while (entries.hasNext()) {
					threadNum = entries.next();
					updateThreadName(threadNum.getKey(), threadNum.getValue());
				}
				mDb.setTransactionSuccessful();
			} catch (SQLiteException sqle) {
				Log.e(TAG, "Exception in bulkThreadResync ", sqle);
			}finally {
				mDb.endTransaction();
			}
			
		} else {
			Log.e(TAG, "setBulkOfThreadName, couldn't open a transction");
		}
	}
	
	/**
	 * update thread name in the db
	 * @param threadId
	 * @param name thread name
	 */
	public void updateThreadName(Long threadId, String name) {
		
		Log.i(TAG, "setThreadName " + threadId + " name: " + name);

		ContentValues values = new ContentValues();
		// A null name writes NULL rather than the '' default. The update count is ignored, so an
		// unknown id is a silent no-op.
		values.put(ThreadsTable.KEY_THREAD_NAME, name);

		mDb.update(ThreadsTable.DATABASE_TABLE, values
				, ThreadsTable.KEY_ID + " = ?", new String[] { String.valueOf(threadId) });
	}

	public boolean setThreadLookup(long threadId, String tlookup) {
		Log.i(TAG, "setThreadLookup " + threadId + " lookup " + tlookup);
		
        ContentValues values = new ContentValues();
        // Null or empty lookups are stored as '', matching the column default, so the '' checks in
        // getMostRecentlyUsed treat the row as having no lookup.
        values.put(KEY_PARTICIPANTS_LOOKUP, TextUtils.isEmpty(tlookup) ? "" : tlookup);
        
        return  mDb.update(ThreadsTable.DATABASE_TABLE, values
        		, ThreadsTable.KEY_ID + " = " + threadId, null) == 1;    	
	}
	
	/**
	 * finds an existing thread for the message or creates a new one
	 * @param message
	 * @param initiatedFromAppForGroup // enable a group messages to send
	 * @return thread identifier  
	 * @throws UInboxException
	 */
	long findOrCreateThread(IUMessage message, boolean initiatedFromAppForGroup) throws UInboxException {
	 	Log.i(TAG, "findOrCreateThread ");
            
        // Rejects null up front with IllegalArgumentException, unlike the UInboxException the
        // lookups below can throw.
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }

        // threadId starts at -1. The group branch below leaves it there, so a multi-recipient
        // outgoing message sent from the app outside group mode returns NULL_THREAD_ID.
        long threadId = ThreadsTable.NULL_THREAD_ID;
        // A message without recipients always maps to the drafts thread (id 1), with no lookup and
        // no insert.
        if (!message.hasReceipients()) {
        	Log.i(TAG, "message has No Receipients ");
        	threadId = ThreadsTable.DRAFTS_THREAD_ID;

        } else if (initiatedFromAppForGroup && message.isMultiRecipients()
						  && !message.isGroupMode() && !message.isIncomingDirection()) {
        	// no thread is resolved here for a group message sent from the app
        } else if (message.getThreadId() == SYSTEM_MESSAGES_THREAD_ID) { 
        	// Only a message already tagged with thread id -10 goes to the system-messages thread.
        	threadId = ThreadsTable.SYSTEM_MESSAGES_THREAD_ID;
        	
        } else{
            // The resolver instance yields the participants key that find(participants) and create
            // store. The static resolveParticipants call yields the array used only to refresh the
            // lookup pairs.
            String participants = ContactResolver.getInstance().resolveParticipants(message);
    	 	Log.i(TAG, "participants " + participants);
    		String [] participantList = ContactResolver.resolveParticipants(message.getRecipientsAsArray(),message.getSendersAsArray());
            String participantAddressLookupsNumbersPair = message.getParticipantsNumberLookupsPair();

            // An empty pair string on the message is built from scratch; otherwise it is updated
            // with the resolved participant list. This value is stored only when a new thread is
            // created, because for an existing thread the pairs are rebuilt from the row below.
            if(TextUtils.isEmpty(participantAddressLookupsNumbersPair)){
                participantAddressLookupsNumbersPair = MBox.createGroupMessageParticipantLookups( EncoreApplication.getContext(), message);
			} else {
				participantAddressLookupsNumbersPair = MBox.updateGroupMessageParticipantLookups( EncoreApplication.getContext(), participantAddressLookupsNumbersPair, participantList);
            }
            
            // Lookup order is the exact participants key first, then the recipients and sender
            // pair. A new row is inserted, with message_id -1, only when both lookups miss.
            threadId = this.find(participants);
            Log.i(TAG, "threadId " + threadId);
            if (threadId == ThreadsTable.NULL_THREAD_ID) {
            	threadId = this.find(message.getRecipients(), message.getSender());    	
            }
            if (threadId == ThreadsTable.NULL_THREAD_ID) {
            	// If the insert fails, create returns -1, which reaches the caller as
            	// NULL_THREAD_ID.
            	threadId = this.create(participants, -1, message.getRecipients(), participantAddressLookupsNumbersPair);
                Log.i(TAG, "create threadId " + threadId);
            } else {
            	// For an existing thread, the pair string stored on the row, not the one on the
            	// message, is merged with the participant list and written back. If the row
            	// disappears between find and this read, UInboxException is thrown.
            	participantAddressLookupsNumbersPair = getPhoneLookupPairByThreadId(threadId);
                participantAddressLookupsNumbersPair = MBox.updateGroupMessageParticipantLookups( EncoreApplication.getContext(), participantAddressLookupsNumbersPair, participantList);
                this.setThreadLookup(threadId, participantAddressLookupsNumbersPair);
            }
            return threadId;
        } 
        return threadId;
	}
	
    /**
     * The command to get 'favoritemessagescount' from 'threads' database table
     *
     * @param threadID id of thread
     * @return number of favorite messages in thread
     * @throws UInboxException if db read failed
     */
	public int getFavoriteMessageCount(long threadID) throws UInboxException {
		
        Cursor cursor = null;
        try {
        	// Reads the stored counter for one row by concatenated id. A missing row throws
        	// UInboxException.
        	String where = KEY_ID + "=" + threadID;
    		cursor = mDb.query(ThreadsTable.DATABASE_TABLE
				, PROJECTION_FAVORITE_MESSAGE_COUNT, where, null, null, null, null);
            
            if (!cursor.moveToFirst()) {
            	throw new UInboxException("Failed to update number of favorite message in thread " + threadID);
            }

            return cursor.getInt(0);
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
	}
	
    /**
     * Same pattern as getFavoriteMessageCount but reads the unread counter. A missing row throws
     * UInboxException.
     */
    public int getUnreadMessageCount (long threadID) throws UInboxException {
        Cursor cursor = null;
        try {
        	String where = KEY_ID + "=" + threadID;
            cursor = mDb.query(ThreadsTable.DATABASE_TABLE
                , new String[] { KEY_UNREAD_MESSAGE_COUNT }, where, null, null, null, null);
            
            if (!cursor.moveToFirst()) {
                throw new UInboxException("Failed to update number of favorite message in thread " + threadID);
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
    }

    /**
	 * update thread data with last info of one of its threads  
	 * @param threadId
	 * @param srcThreadId
	 */
    public void updateThreadByLastMessageData(long threadId, ArrayList<Long> srcThreadId, String contactLookup){
	 	// Pools the target and source ids and finds the newest row among them by modified. Only
	 	// when that row belongs to a source thread are its message fields copied onto threadId and
	 	// the contact's default number updated. If the target is already the newest, nothing
	 	// changes.
	 	Log.i(TAG, "updateThreadByLastMessageData threadId " + threadId + " ids : " + srcThreadId.toString());
        // Copies the list so that appending threadId leaves the caller's list unchanged. This also
        // guarantees that buildWhere gets at least one id.
        ArrayList<Long> all_ids = new ArrayList<>(srcThreadId);
        all_ids.add(threadId);
        Conversation lastMessage = findLastConvDataInThreads(all_ids);
        
        if(lastMessage == null)
            Log.i(TAG, "lastMessage : null");
        else
            Log.i(TAG, "lastMessage " + lastMessage.toString());
	 	
        if(lastMessage != null && threadId != lastMessage.conversationId){
            Log.i(TAG, "updateThreadByLastMessageData update last Thread data and Contact Default number by last used number");
            updateThreadData(threadId, lastMessage);

            // The exchange type comes from the last message's type, except that an email
            // participants string forces 3. That number is passed to updateDefaultNum unchanged.
            int exchangeType = ContactsManager.getInstance().getMessageExchangeType(lastMessage.msgType);
            if(ContactUtils.isEmail(lastMessage.participants)) {
                exchangeType = 3;
            }
            
            ContactUtils.updateDefaultNum(EncoreApplication.getContext(),
                    ContactUtils.getContactIdByLookup(contactLookup), lastMessage.participants, exchangeType);
        }
    }
    
    /**
     * Reads every column of the given ids, newest first, and converts only the first row. Any
     * exception, including a failing conversion, is logged and returns null, which the caller
     * treats as nothing to merge.
     */
    private Conversation findLastConvDataInThreads(ArrayList<Long>  inThreadIds) { 

        Cursor conversationData = null;
        String where = null;
        
        try{
        	where = buildWhere( KEY_ID,  inThreadIds);
            conversationData = mDb.query(ThreadsTable.DATABASE_TABLE, null, where, null, null, null, 
                    orderByModifiedDesc);
            
            if (conversationData != null && conversationData.moveToFirst()) {            
                return createConvFromTableCursor(conversationData);
            }
        }catch(Exception ie) {
    	 	Log.e(TAG, "findLastConvDataInThreads exception : ", ie);		 
        } finally {
            if (conversationData != null) {
            	conversationData.close();
            }
        }
        return null;
    }
  
    
    /**
     * Numbers are concatenated into the statement, and only the snippet is bound. The unread count
     * is added to the target's current value, so merged counts are summed: 2 existing plus 3 from
     * the source gives 5. The favorite count, participants, lookup and status of the target stay
     * as they are.
     */
    private void updateThreadData(long threadId, Conversation lastMsgConv) {
	 	Log.i(TAG, "updateThreadData for " + threadId + " to " + lastMsgConv.toString());

        int msgType = lastMsgConv.msgType;
        long mLastMsgid = lastMsgConv.mLastMsgid;
        String mSnippet = lastMsgConv.mSnippet;
        long mDate = lastMsgConv.mDate;
        int mSubType = lastMsgConv.mSubType;
        int mAggregationId = lastMsgConv.mAggregationId;
        int unreadMessageCount = lastMsgConv.unreadMessageCount;

        // the snippet is bound as an argument since it may contain quotes
        mDb.execSQL("update " + ThreadsTable.DATABASE_TABLE + 
        		" set " + ThreadsTable.KEY_MESSAGE_TYPE +"=" + msgType + 
        		", " + ThreadsTable.KEY_MESSAGE_ID + "=" + mLastMsgid + 
        		", " + ThreadsTable.KEY_TEXT + "=?" + 
        		", " + ThreadsTable.KEY_MODIFIED + "=" + mDate + 
        		", " + ThreadsTable.KEY_SUB_TYPE + "=" + mSubType + 
        		", " + ThreadsTable.KEY_AGGREGATION_ID + "=" + mAggregationId +
        		", " + KEY_UNREAD_MESSAGE_COUNT + "=" + KEY_UNREAD_MESSAGE_COUNT+"+"+unreadMessageCount +
        		" where " + ThreadsTable.KEY_ID + "=" + threadId, new Object[] { mSnippet });
        
    }
    
    /**
     * Logs the id, message id, modified and type of every row by position in the columns array.
     * Reordering that array changes what is logged. Errors are logged, not thrown.
     */
    public void printTable(){
 	 	Log.i(TAG, "#### print Threads Table ");

        Cursor cursor = null;
        try{
            cursor = mDb.query(ThreadsTable.DATABASE_TABLE, columns, null, null, null, null, null);
            if(null == cursor)
                return;
            
            while(cursor.moveToNext()) {         
                String thId = cursor.getString(0);
                String msgId = cursor.getString(1);
                String mod = cursor.getString(2);
                String type = cursor.getString(3);
     	 		Log.i(TAG, "#### -- next " + thId
     	 				+ " msgId " + msgId
     	 				+ " modif " + mod
     	 				+ " type " + type);
            }
         
        }catch(Exception ie){
     	 	Log.e(TAG, "printTable", ie);		 
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
    }
    
    /**
     * Same "key IN (a,b,...)" shape as the other builders, but the trailing comma is removed with
     * delete before ")" is appended. Example: key _id and [5, 2] give "_id IN (5,2)".
     */
    private String buildWhere(String key, ArrayList<Long> ids ){
        StringBuffer whereClause = new StringBuffer(key).append(" IN (");
        
        for (Long longVal : ids) {
            whereClause.append(longVal).append(",");
        }

        int lastCharIndex = whereClause.length() - 1;
        whereClause.delete(lastCharIndex, lastCharIndex + 1);
        whereClause.append(")");
        
        return whereClause.toString();
    }

    /**
     * Finds the last message saved in the thread
     * @param threadID - return conversation of this threadID
     * @return - conversation item of last message in thread
     */
	public Conversation getLastItemConvInThread(long threadID) {
	 	Log.i(TAG, "getLastItemIUMessageInThread threadID " + threadID);

		Cursor cur = null;
		try	{

			// Fetches every column of the single row by concatenated id. The cursor is passed on
			// without moveToFirst, unlike findLastConvDataInThreads, so positioning is left to the
			// provider.
			String where = ThreadsTable.KEY_ID + "=" + threadID;
			cur = mDb.query(ThreadsTable.DATABASE_TABLE
			  		, null, where, null, null, null, null);
			
			Conversation conv = createConvFromTableCursor(cur);

			return conv;
			
		} catch (IllegalArgumentException e) {
	 	    Log.e(TAG, "getLastItemConvInThread", e);		
			return null;
	    } catch (UInboxException e) {
	 	    Log.e(TAG, "getLastItemConvInThread", e);		
			return null;
		}finally {
			if(cur != null){
				cur.close();
			}
		}		
	}
	
	
	
	/**
	 * Conversion is delegated to the ConversationListModelProvider service that the application
	 * returns, so the result depends on which columns that provider reads.
	 */
	private Conversation createConvFromTableCursor(Cursor cur) throws UInboxException {
	 	Log.i(TAG, "createConvFromTableCursor ");

		return EncoreApplication.getInstance().getAppService(ConversationListModelProvider.class).createConversationFromCursor(cur);
	}

	/**
	 * Finds the last message saved in the thread
	 * @param threadID - return message of this threadID
	 * @return - message item of last message in thread
	 */
	public IUMessage getLastItemIUMessageInThread(long threadID) {
	 	Log.i(TAG, "getLastItemIUMessageInThread threadID " + threadID);

		Cursor cur = null;
		try	{

			String where = ThreadsTable.KEY_ID + "=" + threadID;
			// Uses the narrow columns projection, so the message can carry only the ids and
			// metadata listed there, not text or participants.
			cur = mDb.query(ThreadsTable.DATABASE_TABLE
			  		, ThreadsTable.columns, where, null, null, null, null);
			
			// take first entry			
			IUMessage msg = createMessageFromTableCursor(cur);

			return msg;
			
		} catch (IllegalArgumentException e) {
	 	    Log.e(TAG, e);		
			return null;
	    } catch (UInboxException e) {
	 	    Log.e(TAG, e);		
			return null;
		}finally {
			if(cur != null){
				cur.close();
			}
		}		
	}
	
	private IUMessage createMessageFromTableCursor(Cursor cur) throws UInboxException {
	 	// A null or empty cursor gives null. Otherwise an empty draft of the stored message type
	 	// is created and then filled with the row's thread id, message id, modified, subtype and
	 	// aggregation id.
	 	IUMessage msg = null;
		// take first entry
	 	if(cur != null && cur.moveToFirst()){
			int messageType = cur.getInt(cur.getColumnIndex(ThreadsTable.KEY_MESSAGE_TYPE));
			msg = IUMessage.newDraft("", false, messageType);
                msg.setThreadId(cur.getLong(cur.getColumnIndex(ThreadsTable.KEY_ID)));
				msg.setId(cur.getLong(cur.getColumnIndex(ThreadsTable.KEY_MESSAGE_ID)));
				msg.setModified(cur.getLong(cur.getColumnIndex(ThreadsTable.KEY_MODIFIED)));
				msg.setSubType(cur.getInt(cur.getColumnIndex(ThreadsTable.KEY_SUB_TYPE)));
				msg.setAggregationId(cur.getLong(cur.getColumnIndex(ThreadsTable.KEY_AGGREGATION_ID)));
				
			 	    Log.i(TAG, "threads last message data " + msg.toString());
			}
		return msg;
	}

	/**
	 * get all the threads ids
	 * @return ids of all threads except the drafts and system messages threads
	 */
	public long[] getAllThreadsIds() {
	 	Log.i(TAG, "getAllThreadsIds");

		Cursor cursor = null;
		long[] ids = null;
		try {
			// Leaves out the drafts (1) and system (-10) rows through SELECTION_NO_DRAFTS.
			cursor = mDb.query(ThreadsTable.DATABASE_TABLE
					, ThreadsTable.PROJECTION_ID, SELECTION_NO_DRAFTS, null, null, null, null);
            if(cursor == null)
                return null;
			// The array is sized from getCount and filled by moveToNext from before the first row.
			// On an exception the partly filled array is returned, or null if the failure came
			// before allocation.
			ids = new long[cursor.getCount()];
			int index = 0;
			int id_num = cursor.getColumnIndex(ThreadsTable.KEY_ID);
		    while (cursor.moveToNext()) {         
		    	ids[index++] = cursor.getLong(id_num);
		        Log.i(TAG, "next thread id : " + ids[index - 1]);
		    }            		

			return ids;			
        }catch(Exception e){
	 	    Log.e(TAG, e);		
			return ids;
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }        
	}

	/**
	 * Gets all conversations except the drafts and system messages
	 * @return all the conversations except the drafts and system messages
	 */
	public Cursor getAllConversationsCursor() {

		final String[] conversationsProjection = new String[] {ThreadsTable.KEY_ID,
				ThreadsTable.KEY_MESSAGE_ID,
				ThreadsTable.KEY_RECIPIENTS,
				ThreadsTable.KEY_SENDER,
				ThreadsTable.KEY_SUB_TYPE};

        // Keeps non-drafts rows, and keeps the drafts row only when message_id is not the
        // placeholder 1; the system thread is handled the same way with -10. Rows whose message
        // status is DELETED or HIDDEN are then dropped. Example: a drafts row with message_id 1 is
        // hidden, and once message_id points at a real draft it is listed.
        final String where = new StringBuilder().append("(((")

                                                    .append(ThreadsTable.KEY_ID).append(" != ").append(ThreadsTable.DRAFTS_THREAD_ID)
                                                    .append(")") // Not a drafts thread

                                                .append(" OR ") // or

                                                .append("(") // (

                                                    .append(ThreadsTable.KEY_ID).append(" = ").append(ThreadsTable.DRAFTS_THREAD_ID)
                                                    .append(" AND ")

                                                    .append(ThreadsTable.KEY_MESSAGE_ID).append(" != ").append(ThreadsTable.DRAFTS_DUMMY_MESSAGE_ID)
                                                    .append(")") // And does have messages, a condition to exclude dummy message id

											.append(")") // )

                                          .append(" AND ")

                                          .append("(")

												.append("(").append(ThreadsTable.KEY_ID).append(" != ").append(ThreadsTable.SYSTEM_MESSAGES_THREAD_ID)
                                                	.append(")") // Not a system messages thread
												.append(" OR ") // or
												.append("(")
													.append(ThreadsTable.KEY_ID).append(" = ").append(ThreadsTable.SYSTEM_MESSAGES_THREAD_ID)
													.append(" AND ")
													.append(ThreadsTable.KEY_MESSAGE_ID).append(" != ").append(ThreadsTable.SYSTEM_MESSAGES_DUMMY_MESSAGE_ID)
												.append(")")
	
										.append("))") // ))

										.append(" AND ") // and

										.append(ThreadsTable.KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
										.append(" AND ") // and
										.append(ThreadsTable.KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
										.toString();

		// Returns rows newest first. The caller owns the cursor and must close it.
		final Cursor resultantCursor = mDb.query(ThreadsTable.DATABASE_TABLE,
						conversationsProjection,
						where, null, null, null, orderByModifiedDesc);

		return resultantCursor;

	}

    /**
     * The command to get modfied time of thread from 'threads' database table
     *
     * @param thread_id the rowId
     * @return last modified time of the thread
     */
	public long getLastModifiedTime(long thread_id) {

	    Cursor cursor = null;
	    try {
	        // Returns -1 when no row exists. Otherwise it returns the stored modified value, which
	        // stays 0 for a thread that was created and never updated.
	        cursor = mDb.query(DATABASE_TABLE, PROJECTION_MODIFIED, WHERE_THREAD_ID, 
	            new String[] {String.valueOf(thread_id)}, null, null, null);
	
	        if (cursor == null || !cursor.moveToFirst()) {
	            return -1;
	        }
	
	        return cursor.getLong(cursor.getColumnIndex(KEY_MODIFIED));
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}

    public void updateIsDraftExistForThread(long threadId) {
        Log.d(TAG, "updateIsDraftExistForThread() threadId=" + threadId);
        // Negative ids, including -10, are skipped, while the drafts thread (1) is still
        // recomputed.
        if (threadId >= 0) {
            // Sets has_draft to 1 when the messages table holds a draft-subtype row for this
            // thread that is not deleted and whose _id is not the placeholder 1, and to 0
            // otherwise. The messages table and its thread_id, subtype, messagestatus and _id
            // columns are named here as literals. Only the row for threadId is changed.
            final StringBuilder query = new StringBuilder()
                    .append("UPDATE ").append(ThreadsTable.DATABASE_TABLE)
                    .append(" SET ").append(ThreadsTable.KEY_HAS_DRAFT).append(" = ")

                        .append(" CASE ")
                        .append(" WHEN ").append(ThreadsTable.KEY_ID).append(" IN (")
                            .append("SELECT ").append("thread_id")
                            .append(" FROM ").append("messages")
                            .append(" WHERE ").append("subtype").append(" = ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT)
                            .append(" AND ").append("thread_id").append(" = ").append(threadId) // thread_id
                            .append(" AND ").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                            .append(" AND ").append("_id").append(" <> ").append(ThreadsTable.DRAFTS_DUMMY_MESSAGE_ID)
                            .append(" GROUP BY ").append("thread_id")
                            .append(") ")
                        .append(" THEN ").append(1)
                        .append(" ELSE ").append(0)
                        .append(" END ")

                    .append(" WHERE ").append(ThreadsTable.KEY_ID).append(" = ").append(threadId); // threadId
            Log.d(TAG, "updateIsDraftExistForThread() Query = " + query.toString());
            mDb.execSQL(query.toString());
        }
    }

	/**
	 * Sets has_draft to 1 for any non-negative id without checking messages;
	 * updateIsDraftExistForThread can later reset it to 0.
	 */
	public void setHasDraftToTrueForThread(long threadId) {
        if (threadId >= 0) {
            final StringBuilder query = new StringBuilder();
            query.append("UPDATE ").append(ThreadsTable.DATABASE_TABLE)
                    .append(" SET ").append(ThreadsTable.KEY_HAS_DRAFT).append(" = ").append("1")
                    .append(" WHERE ").append(ThreadsTable.KEY_ID).append(" = ").append(threadId); // threadId;

            Log.d(TAG, "setHasDraftToTrueForThread() Query = " + query.toString());
            mDb.execSQL(query.toString());
        }
	}
}
