package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.db.SQLiteDatabaseEnhancer;
import com.att.ui.UInboxException;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;

/***********************************************************
 * This table stores the last message according to the thread filter
 ************************************************************/

public class ThreadFilterTable
{
	private static final String	TAG									= "ThreadsFilterTable";

	final public static String	DATABASE_TABLE						= "threadsfilter";
	/**
	 * No row is ever stored with THREAD_FILTER_ALL. Only 1001 to 1004 are resynced, and those
	 * values are baked into the view SQL.
	 */
	public static final int		THREAD_FILTER_ALL					= 1000;
	public static final int		THREAD_FILTER_ONLY_VOICE			= 1001;

	public static final int		THREAD_FILTER_ONLY_MESSAGES			= 1002;

	public static final int		THREAD_FILTER_ONLY_CALLS			= 1003;

	public static final int		THREAD_FILTER_ONLY_SAVED			= 1004;

	/**
	 * Key for the id column.
	 */
	public static final String	KEY_ID								= "_id";

	/**
	 * Key for the Thread Id column.
	 */
	public static final String	KEY_THREAD_ID						= "thread_id";

	/**
	 * Key for the Message Id column
	 */
	public static final String	KEY_MESSAGE_ID						= "message_id";

	/**
	 * Key for the Modified Column. Holds the modified time of the latest message of the filter.
	 */
	public static final String	KEY_MODIFIED						= "modified";

	/**
	 * Key for the Thread filter column.
	 */
	public static final String	KEY_THREAD_FILTER					= "thread_filter";

	/**
	 * Key for the unread message count
	 */
	public static final String	KEY_UNREAD_COUNT					= "unread_count";

	// ---------------------------------
	// Create SQL
	// ---------------------------------

	public static final String	DATABASE_CREATE						= "CREATE TABLE '" +

			DATABASE_TABLE // "threadsfilter"
			+ "' ("
			+ "'"
			+ KEY_ID
			+ "' "
			+ "integer primary key autoincrement,"
			+ "'"
			+ KEY_THREAD_ID
			+ "' "
			+ "int(11) NOT NULL,"
			+ "'"
			+ KEY_MESSAGE_ID
			+ "' "
			+ "int(11) NOT NULL,"
			+ "'"
			+ KEY_THREAD_FILTER
			+ "' "
			+ "int(11) NOT NULL,"
			+ "'"
			+ KEY_MODIFIED
			+ "' "
			+ "integer default NULL,"
			+ "'"
			+ KEY_UNREAD_COUNT
			+ "' int(11) default '0',"
			+ "FOREIGN KEY ('message_id') references messages('_id') "
			+ "FOREIGN KEY ('thread_id') references threads('_id') "
			+ ") ;";

	private SQLiteDatabase		mDb;

	public ThreadFilterTable(SQLiteDatabase db)
	{
		mDb = db;
	}

	/**
	 * Resync all child-entries for this given parent-key.. Thread-ID
	 * 
	 * @param threadId
	 * @throws UInboxException
	 */
	public void resync(long threadId) throws UInboxException
	{
		// The filters are resynced in this order. An exception in one skips the ones after it.
		resyncWithFilterType(threadId, ThreadFilterTable.THREAD_FILTER_ONLY_CALLS);
		resyncWithFilterType(threadId, ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES);
		resyncWithFilterType(threadId, ThreadFilterTable.THREAD_FILTER_ONLY_VOICE);
		resyncWithFilterType(threadId, ThreadFilterTable.THREAD_FILTER_ONLY_SAVED);
	}

	public void resyncFilterByMessageType(long msgThreadId, int msgType) {

		int threadFilterId;
		// The saved filter is never touched here because it depends on the favourite flag, not the
		// type. Unknown types are logged and ignored, and resync errors are logged rather than
		// thrown.
		switch (msgType)
		{
			case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
			case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
				threadFilterId = ThreadFilterTable.THREAD_FILTER_ONLY_VOICE;
				break;

			case IUMessage.MESSAGE_TYPE_SMS:
			case IUMessage.MESSAGE_TYPE_MMS:
			case IUMessage.MESSAGE_TYPE_LOCATION:
				threadFilterId = ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES;
				break;

			case IUMessage.MESSAGE_TYPE_CALL_LOG:
			case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
			case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
				threadFilterId = ThreadFilterTable.THREAD_FILTER_ONLY_CALLS;
				break;
			default:
				Log.w(TAG, "Non valid message type: " + msgType);
				return;
		}

		try {
			resyncWithFilterType(msgThreadId, threadFilterId);
		}
		catch (UInboxException e) {
			Log.e(TAG, "Error in resyncWithFilterType ", e);
		}
	}

	/**
	 * Stores the latest message of the given filter for this thread, or removes the filter entry when there is none.
	 * 
	 * @param threadID
	 * @param aFilterType
	 *            one of the THREAD_FILTER_ONLY_* values
	 * @throws UInboxException
	 *             thrown if the filter type is not valid
	 */
	protected void resyncWithFilterType(long threadID, int aFilterType) throws UInboxException
	{
		long lastModifiedMessageID = -1;
		long lastModifiedMessageModifiactionTime = 0L;
		// The thread id is appended as a long, so only digits enter the SQL. Messages with status
		// 402 or 403 never count as a filter's latest message.
		StringBuilder querySQLStatement = new StringBuilder("SELECT ").append("_id").append(", ").append("modified")
				.append(" FROM ").append("messages").append(" WHERE ").append("thread_id").append(" = ").append(threadID)
				.append(" AND ").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
				.append(" AND ").append("messagestatus").append(" <> ").append(IUMessage.Status.HIDDEN);

		// These type groups must stay in step with resyncFilterByMessageType and with the view
		// filter values. For example, if thread 7 holds type 101 at modified 500 and type 102 at
		// modified 800, row (7, 1002) ends up pointing at the 800 message.
		switch (aFilterType)
		{
		case THREAD_FILTER_ONLY_CALLS:
			querySQLStatement.append(" AND (").append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG).append(" OR ")
						.append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL).append(" OR ")
							.append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL)
							.append(")").toString();
			break;
		case THREAD_FILTER_ONLY_MESSAGES:
			querySQLStatement.append(" AND (").append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(" OR ")
					.append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_SMS).append(" OR ")
					.append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
					.append(")").toString();
			break;
		case THREAD_FILTER_ONLY_VOICE:
			querySQLStatement.append(" AND (").append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT).append(" OR ")
					.append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
					.append(")").toString();
			break;
		case THREAD_FILTER_ONLY_SAVED:
			querySQLStatement.append(" AND (").append("favourite").append(" = 1")
					.append(")").toString();
			break;
		default:
			throw new UInboxException("Invalid FilterType: " + aFilterType);
		}

		// Only the newest qualifying message is kept. When none qualifies, the id stays -1 and the
		// filter row is deleted.
		querySQLStatement.append(" ORDER BY ").append("modified").append(" DESC LIMIT 1");
		Cursor queryResults = null;
		try
		{
			queryResults = mDb.rawQuery(querySQLStatement.toString(), null);
			if (queryResults != null && queryResults.moveToFirst())
			{
				lastModifiedMessageID = queryResults.getLong(0);
				lastModifiedMessageModifiactionTime = queryResults.getLong(1);
			}
		}
		finally
		{
			if (queryResults != null)
			{
				queryResults.close(); // Must be close in any case (if cursor
										// is not null)
			}
		}

		if (lastModifiedMessageID != -1 && lastModifiedMessageID != 1) // a message id of 1 is treated as no result
		{
			updateOrCreate(threadID, lastModifiedMessageID, lastModifiedMessageModifiactionTime, aFilterType);
		}
		else
		{
			// A failing delete is logged and swallowed, so a resync never fails on the removal
			// path.
			try {
				delete(threadID, aFilterType);
			} catch (Exception exception) {
				Log.e("--- Critical BUG_FIX: 2850 ---", "Need to find out why the '" + DATABASE_TABLE + "' Table does not exist while we try to delete from it?");
				Log.e("--- Critical BUG_FIX: 2850 ---", "If this issue escalate add the bug number to the new bug!");
				Log.e("--- Critical BUG_FIX: 2850 ---", exception);
			}
		}
	}

	public void updateOrCreate(long threadId, long messageId, long aModified, int aThreadFilterId) throws UInboxException
	{
		// The unread count is recomputed for this filter on every write, so it follows the
		// thread's current state.
		int unreadCounter = MBox.getInstance().getConversationUnreadCountByFilter(threadId, aThreadFilterId);

		if (exists(threadId, aThreadFilterId))
			update(threadId, messageId, aModified, aThreadFilterId,unreadCounter);
		else
			create(threadId, messageId, aModified, aThreadFilterId,unreadCounter);

	}

	/**
	 * True when at least one row matches the pair.
	 */
	public boolean exists(long threadId, int aThreadFilterId)
	{
		Cursor cursor = null;

		try
		{
			cursor = mDb.query(DATABASE_TABLE, null, KEY_THREAD_ID + "=? and " + KEY_THREAD_FILTER + "=?", new String[] {""+ threadId, "" + aThreadFilterId }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return true;

			return false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close(); // Must be close in any case (if cursor is not
								// null)
			}
		}
	}

	public long create(long threadId, long messageId, long aModified, int aThreadFilterId, int unreadCount)
	{
		ContentValues store = new ContentValues();
		store.put(KEY_THREAD_ID, threadId);
		store.put(KEY_MESSAGE_ID, messageId);
		store.put(KEY_THREAD_FILTER, aThreadFilterId);
		store.put(KEY_MODIFIED, aModified);
		store.put(KEY_UNREAD_COUNT, unreadCount);
		// Returns the new row id, or -1 when the insert fails.
		return mDb.insert(DATABASE_TABLE, null, store);
	}

	public void update(long threadId, long messageId, long aModified, int aThreadFilterId, int unreadCount) throws UInboxException
	{
		ContentValues store = new ContentValues();
		store.put(KEY_MESSAGE_ID, messageId);
		store.put(KEY_THREAD_ID, threadId);
		store.put(KEY_MODIFIED, aModified);
		store.put(KEY_THREAD_FILTER, aThreadFilterId);
		store.put(KEY_UNREAD_COUNT, unreadCount);
		int numRowsAffected = mDb.update(DATABASE_TABLE, store, KEY_THREAD_ID + "=? and " + KEY_THREAD_FILTER + "=?", new String[] {"" + threadId, "" + aThreadFilterId});
		// Zero matched rows, or duplicate rows for the pair, make this throw, which aborts the
		// rest of resync for that thread.
		if (numRowsAffected != 1)
			throw new UInboxException("Failed to update thread-id " + threadId + " for message-id " + messageId + " and thread-filter " + aThreadFilterId);

	}

	/***
	 * 
	 * @param threadID
	 * @param aFilterType
	 *            the filter whose entry will be removed
	 * @return true if exactly one row was deleted
	 */
	public boolean delete(long threadID, int aFilterType)
	{
		int numRowsAffected = 0;
		numRowsAffected = mDb.delete(DATABASE_TABLE, KEY_THREAD_ID + " = " + threadID + " AND " + KEY_THREAD_FILTER + " = " + aFilterType, null);
		// A missing row yields false, not an error.
		return numRowsAffected == 1;
	}

	public ArrayList<Long> getThreadIDs()
	{
		ArrayList<Long> result = new ArrayList<Long>();
		StringBuilder querySQLStatement = new StringBuilder("SELECT DISTINCT(").
		append(KEY_THREAD_ID).
		append(") FROM ")
		.append(DATABASE_TABLE);

		Cursor queryResults = null;
		try
		{
			queryResults = mDb.rawQuery(querySQLStatement.toString(), null);
			// An empty table gives an empty list.
			if (queryResults != null && queryResults.moveToFirst())
			{
				int idIndex = queryResults.getColumnIndex(KEY_THREAD_ID);
				do
				{
					result.add(queryResults.getLong(idIndex));
				} while (queryResults.moveToNext());

			}
		}
		finally
		{
			if (queryResults != null)
			{
				queryResults.close(); // Must be close in any case (if cursor
										// is not null)
			}
		}
		return result;
	}

	public void bulkThreadResync(ArrayList<Long> changedThreads) {

		try
		{
			// All threads share one transaction. Per-thread UInboxExceptions are swallowed in
			// resyncFilterDb, so they do not undo other threads. An SQLiteException skips
			// setTransactionSuccessful, and every thread's changes roll back.
			SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
			for (Long threadId : changedThreads)
			{
				resyncFilterDb(threadId);
				MBox.getInstance().updateThreadUnreadMessageCount(threadId);
			}
			mDb.setTransactionSuccessful();
		}
		catch (SQLiteException exception)
		{
			Log.e(TAG, "Exception in bulkThreadResync ", exception);
		}
		finally
		{
			// This is checked because beginTransactionNonExclusive itself may have thrown before a
			// transaction was open.
			if (mDb.inTransaction())
			{
				try
				{
					mDb.endTransaction();
				}
				catch (Exception exception)
				{
					Log.e(TAG, "Exception in bulkThreadResync ", exception);
				}
			}
		}

	}

	public void resyncFilterDb(long threadId)
	{
		try
        {
            resync(threadId);
        }
        catch (UInboxException e)
        {
            Log.e("resync for " + threadId + " failed", e);
        }
    }
}
