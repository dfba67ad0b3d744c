/*
 * Wraps the full-text search table, which holds searchable text per message along with its thread
 * id and message id. Each instance works on the database handle given to its constructor.
 * updateOrCreate chooses insert or update by checking exists. update fails unless exactly one row
 * changes, and query runs a full-text MATCH on the text column.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.att.ui.UInboxException;

/**
 * Free Text Table.
 */
public class FreeTextTable {

	/** Table name */
	public static final String DATABASE_TABLE = "messagefreetext";

	/** Key for the ID */
	public static final String KEY_ID = BaseColumns._ID;

	/** Key for the freetext */
	public static final String KEY_FREETEXT = "freetext";

	/** Key for the thread ID */
	public static final String KEY_THREAD_ID = "thread_id";

	/** Key for the message ID */
	public static final String KEY_MESSAGE_ID = "message_id";

	/** Database create statement */
	public static final String DATABASE_CREATE = "CREATE VIRTUAL TABLE '" + DATABASE_TABLE + "'" + 
	" using FTS3('" + KEY_ID + "' integer primary key autoincrement," +
	"'" + KEY_THREAD_ID + "' int(11) NOT NULL," +
	"'" + KEY_MESSAGE_ID + "' int(11) NOT NULL," +
	"'" + KEY_FREETEXT + "' varchar(6000) NOT NULL," +
	"FOREIGN KEY ('" + KEY_MESSAGE_ID + "') references " + "messages" + "('" + BaseColumns._ID + "') " + 
    "FOREIGN KEY ('" + KEY_THREAD_ID + "') references " + "threads" + "('" + BaseColumns._ID + "') " +    
    ") ;"; 

	/** Database reference */
	private SQLiteDatabase mDb;

	/**
	 * Instantiate a new Message Freetext Table
	 * 
	 * @param db
	 *            database
	 */
	public FreeTextTable(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * True when at least one row has this message id.
	 */
	public boolean exists(long messageId) {
		Cursor cursor = null;
		try {
			cursor = mDb.query(DATABASE_TABLE, null, KEY_MESSAGE_ID + '=' + messageId, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}

			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	public void updateOrCreate(long threadId, long messageId, String freetext, boolean isNewMessage) throws UInboxException {
		// A new message is inserted without the existence check; otherwise a row is inserted only
		// when none exists yet. If a message already has two rows, update changes both and then
		// throws.
		if (isNewMessage || !exists(messageId)) {
			create(threadId, messageId, freetext);
		} else {
			update(threadId, messageId, freetext);
		}
	}

	public long create(long threadId, long messageId, String freetext) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_THREAD_ID, threadId);
		initialValues.put(KEY_MESSAGE_ID, messageId);
		initialValues.put(KEY_FREETEXT, freetext);

		// Returns the new row id, or -1, as SQLiteDatabase.insert does when the insert fails.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public void update(long threadId, long messageId, String freetext) throws UInboxException {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_THREAD_ID, threadId);
		initialValues.put(KEY_MESSAGE_ID, messageId);
		initialValues.put(KEY_FREETEXT, freetext);

		// Rows are matched by message id only, so this can move an existing row to a different
		// thread id.
		int rows = mDb.update(DATABASE_TABLE, initialValues, KEY_MESSAGE_ID + '=' + messageId, null);
		if (rows != 1) {
			throw new UInboxException("Failed to update freetext for thread-id:" + threadId + " message-id:" + messageId + " freetext:" + freetext);
		}
	}

	public void delete(long threadId, long messageId) {
		// Only a row matching both ids is removed; a wrong thread id deletes nothing.
		mDb.delete(DATABASE_TABLE, KEY_THREAD_ID + " = ? and " + KEY_MESSAGE_ID + " = ?", new String[]{String.valueOf(threadId), String.valueOf(messageId)});
	}
	
	public Cursor query(String q) {
		// q is bound as an argument but still read as full-text query syntax, so any words,
		// phrases and operators in it apply.
		return mDb.query(DATABASE_TABLE ,null,KEY_FREETEXT + " MATCH ?" ,new String[] {q}  , null, null, null);
	}

}
