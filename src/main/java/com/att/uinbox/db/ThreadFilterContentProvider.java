/*
 * Exposes four read-only filtered lists of inbox threads through a content provider, each backed
 * by a database view. The CREATE_VW_* statements define those views. Each one joins messages, the
 * thread filter table and threads, and keeps only rows whose thread_filter equals one filter
 * constant. All four share the column list in viewSelection. query maps the first path segment of
 * the request URI (call, voice, message or saved) to the matching view, then runs the caller's
 * projection, selection and sort against it through the database helper that onCreate sets up.
 * Writes through insert, delete and update are refused with an SQLException.
 */
package com.att.uinbox.db;

import a_vcard.android.util.Log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

public class ThreadFilterContentProvider extends ContentProvider
{

	/**
	 * View names that query reads from, so each must match the name its CREATE_VW_* statement
	 * creates.
	 */
	public static final String	VW_VOICES								= "VW_Voices";

	public static final String	VW_MSGS									= "VW_Msgs";

	public static final String	VW_CALLES								= "VW_Calls";

	public static final String	VW_FAVORITES							= "VW_Favorites";

	public static final String	contentProviderURL						= "content://com.att.uinbox.threadfilter";
	/**
	 * Each filter URI is this base plus one path segment, and query treats that segment as the
	 * filter name; the bare CONTENT_URI has no segments and is rejected.
	 */
	public static final Uri		CONTENT_URI								= Uri.parse(contentProviderURL);
	public static final Uri		CONTENT_URI_VOICE						= Uri.withAppendedPath(CONTENT_URI, "voice");
	public static final Uri		CONTENT_URI_MESSAGE						= Uri.withAppendedPath(CONTENT_URI, "message");
	public static final Uri		CONTENT_URI_CALL						= Uri.withAppendedPath(CONTENT_URI, "call");
	public static final Uri		CONTENT_URI_SAVED						= Uri.withAppendedPath(CONTENT_URI, "saved");

	/**
	 * Shared column list that ends in "FROM ", so each CREATE_VW_* statement appends its own
	 * tables and WHERE clause. Both _id and thread_id come from threads._id, the message's own id
	 * is exposed as message_id, and the filter table's unread_count is renamed unreadmessagecount.
	 */
	private static String						viewSelection	=    "SELECT threads._id AS _id, " +
		        "threads.participants_lookup AS participants_lookup, " +
				"messages.text AS text, " +
				"messages.attchmentcount as attchmentcount, " +
				"messages.recipients as recipients, " +
				"messages.messagetype as messagetype, " +
				"messages._id AS message_id, " +
				"messages.messagestatus AS messagestatus, " +
		        "threads.favoritemessagescount as favoritemessagescount," +
				"threads.participants as participants, " +
				"messages.modified AS modified, " +
				"messages.sender as sender, " +
				"messages.errortype as errortype, " +
				"threadsfilter.unread_count as unreadmessagecount, " +
				"messages.subtype as subtype," +
				"threads._id AS thread_id, " +
				"messages.favourite as favourite , " +
				"messages.callduration as callduration , " +
				"threads.has_draft AS has_draft " +
				"FROM ";

	/**
	 * Each view ties a message to its filter row by message_id and to its thread by thread_id. The
	 * four views differ only in the thread_filter constant they keep, here
	 * THREAD_FILTER_ONLY_VOICE.
	 */
	public static final StringBuilder			CREATE_VW_VOICES		= new StringBuilder("CREATE VIEW " + VW_VOICES + " AS ").append(viewSelection)
																				.append("messages, " + ThreadFilterTable.DATABASE_TABLE + ", threads ")
																				.append("WHERE ")
																				.append("messages._id = threadsfilter.message_id  and " + "threadsfilter.thread_filter=")
																				.append(ThreadFilterTable.THREAD_FILTER_ONLY_VOICE).append("  and " + "threads._id=threadsfilter.thread_id").append(";");

	public static final StringBuilder			CREATE_VW_MESSAGES		= new StringBuilder("CREATE VIEW " + VW_MSGS + " AS ").append(viewSelection)
																				.append("messages, " + ThreadFilterTable.DATABASE_TABLE + ", threads ")
																				.append("WHERE ")
																				.append("messages._id = threadsfilter.message_id  and " + "threadsfilter.thread_filter=")
																				.append(ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES).append(" and " + "threads._id=threadsfilter.thread_id").append(";");

	public static final StringBuilder			CREATE_VW_CALLS			= new StringBuilder("CREATE VIEW " + VW_CALLES + " AS ").append(viewSelection)
																				.append("messages, " + ThreadFilterTable.DATABASE_TABLE + ", threads ")
																				.append("WHERE ")
																				.append("messages._id = threadsfilter.message_id  and " + "threadsfilter.thread_filter=")
																				.append(ThreadFilterTable.THREAD_FILTER_ONLY_CALLS).append(" and " + "threads._id=threadsfilter.thread_id").append(";");

	public static final StringBuilder			CREATE_VW_FAVORITES		= new StringBuilder("CREATE VIEW " + VW_FAVORITES + " AS ").append(viewSelection)
																				.append("messages, " + ThreadFilterTable.DATABASE_TABLE + ", threads ")
																				.append("WHERE ")
																				.append("messages._id = threadsfilter.message_id  and " + "threadsfilter.thread_filter=")
																				.append(ThreadFilterTable.THREAD_FILTER_ONLY_SAVED).append(" and " + "threads._id=threadsfilter.thread_id").append(";");

	// ---------------------------------
	// class methods
	// ---------------------------------

	@Override
	public boolean onCreate()
	{
		// create the local db helper instance through which
		// we are accessing
		// the database.
		Log.i("ThreadFilterContentProvider", "ThreadFilterContentProvider onCreate");
		// query gets its database through MBox.getDbHelper(), so it relies on the helper created
		// here.
		MBox.createDbHelperInstance(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.i("ThreadFilterContentProvider", "ThreadFilterContentProvider query");
		// Renaming the current thread labels it in logs and thread dumps, and the name stays on
		// the thread after the call returns.
		Thread.currentThread().setName("ThreadFilterContentProvider - query()");
		String viewName = null;
		Cursor c = null;
		if ((uri.getPathSegments().size() < 1))
		{
			// A URI with no path segments, such as CONTENT_URI itself, names no filter.
			throw new SQLException("Missing thread id");
		}
		// Example: for CONTENT_URI_CALL the segment is "call", which selects VW_Calls and replaces
		// threadfilterId with the text form of THREAD_FILTER_ONLY_CALLS. Any other segment leaves
		// viewName null.
		String threadfilterId = uri.getPathSegments().get(0);
		// look for the filter type with the corresponding ID
		if (threadfilterId.equals("call"))
		{
			viewName = VW_CALLES;
			threadfilterId = "" + ThreadFilterTable.THREAD_FILTER_ONLY_CALLS;

		} else if (threadfilterId.equals("voice"))
		{
			viewName = VW_VOICES;
			threadfilterId = "" + ThreadFilterTable.THREAD_FILTER_ONLY_VOICE;

		} else if (threadfilterId.equals("message"))
		{
			viewName = VW_MSGS;
			threadfilterId = "" + ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES;

		} else if (threadfilterId.equals("saved"))
		{
			viewName = VW_FAVORITES;
			threadfilterId = "" + ThreadFilterTable.THREAD_FILTER_ONLY_SAVED;
		}
		// The segment must be one of the four filter names, so that the mapping yields a view and
		// one of the four numeric filter values, otherwise the query is refused.
		if (viewName == null || !threadfilterId.equals("" + ThreadFilterTable.THREAD_FILTER_ONLY_CALLS) && !threadfilterId.equals("" + ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES)
				&& !threadfilterId.equals("" + ThreadFilterTable.THREAD_FILTER_ONLY_SAVED) && !threadfilterId.equals("" + ThreadFilterTable.THREAD_FILTER_ONLY_VOICE))
		{
			throw new SQLException("Invalid thread id:" + threadfilterId);
		}
		String orderBy = null;
		if (TextUtils.isEmpty(sortOrder))
		{
			// With no sort order given, rows come back ordered by the modified column, in SQL's
			// default ascending order.
			orderBy = "modified";
		} else
		{
			orderBy = sortOrder;
		}
		 try{
		// The table name comes only from the fixed mapping above, never from the URI text.
		// Projection, selection and sort order are passed through from the caller, and
		// selectionArgs are bound as parameters.
		c = MBox.getDbHelper().getWritableDatabase().query(viewName, projection, selection, selectionArgs, null, null, orderBy);
		// Register the contexts ContentResolver to be notified if the cursor
		// result set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		 }
		 catch (Exception ex)
		 {
		 // Any failure here, such as a caller selection that names an unknown column, is logged
		 // and swallowed, so the method returns null instead of throwing.
		 Log.e("ThreadFilterContentProvider", "ddd", ex);
		 }
		return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues)
	{
		// insert, delete and update all throw, so callers can only read the views through query.
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri _uri)
	{
		Thread.currentThread().setName("ThreadFilterContentProvider - getType()");
		// Every URI gets the same directory MIME type, whatever filter segment it carries.
		return "vnd.android.cursor.dir/com.att.uinbox";
	}

}
