/*
 * Serves free-text rows read-only, each joined to its message and its thread. query builds a
 * three-table inner join and supplies a column map when the caller passes no projection. It always
 * adds filters that drop deleted and hidden messages, sorts by modified unless told otherwise, and
 * registers the cursor for change notifications on the request URI. Insert, update and delete all
 * throw SQLException, and getType reports a directory type for any URI.
 */
package com.att.uinbox.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.att.logger.Log;

import java.util.HashMap;
import com.att.uinbox.messagetypes.IUMessage;

/**
 * FreeText Content Provider.
 *  
 */
public class FreeTextContentProvider extends ContentProvider {

	private static final String THREAD_ID_ALIAS = "thread_id";
	private static final String MESSAGE_ID_ALIAS = "message_id";

	private static final String contentProviderURL = "content://com.att.uinbox.freetext";

	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

	@Override
	public boolean onCreate() {
		MBox.createDbHelperInstance(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
		Thread.currentThread().setName("FreeTextContentProvider - query()");

		Log.i("FreeTextContentProvider.query()", "performing a query against the Free-Text table");

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		StringBuilder tables = new StringBuilder(FreeTextTable.DATABASE_TABLE);
		// Inner joins leave out any free-text row whose message or thread row is missing.
		tables.append(" INNER JOIN ")
			.append("messages")
			.append(" ON (")
			.append(FreeTextTable.DATABASE_TABLE)
			.append(".")
			.append(FreeTextTable.KEY_MESSAGE_ID)
			.append(" = ")
			.append("messages")
			.append(".")
			.append("_id")
			.append(")");
		
		tables.append(" INNER JOIN ")
			.append("threads")		
			.append(" ON (")
			.append(FreeTextTable.DATABASE_TABLE)
			.append(".")
			.append(FreeTextTable.KEY_THREAD_ID)
			.append(" = ")
			.append("threads")
			.append(".")
			.append("_id")
			.append(")");
		
		qb.setTables(tables.toString());

		// The map is set only for a null projection, and SQLiteQueryBuilder then selects every
		// value in it. An explicit projection gets no map, so the caller must qualify by table any
		// column found in more than one joined table, such as _id.
		if (projection == null) {
			HashMap<String, String> inMemoryTableCommonColumnMap = new HashMap<String, String>();
			// All three joined tables have an _id column, which the join conditions use.
			// Qualifying it pins _id to the free-text row id.
			inMemoryTableCommonColumnMap.put(FreeTextTable.KEY_ID,
					new StringBuilder(FreeTextTable.DATABASE_TABLE).append(".").append(FreeTextTable.KEY_ID).toString());
			
			inMemoryTableCommonColumnMap.put(THREAD_ID_ALIAS, new StringBuilder(FreeTextTable.DATABASE_TABLE).append(".")
					.append(FreeTextTable.KEY_THREAD_ID).append(" AS ").append(THREAD_ID_ALIAS).toString());
			
			// message_id is read from messages._id, which equals the free-text row's message_id
			// through the join condition.
			inMemoryTableCommonColumnMap.put(MESSAGE_ID_ALIAS, new StringBuilder("messages").append(".")
					.append("_id").append(" AS ").append(MESSAGE_ID_ALIAS).toString());
			
			inMemoryTableCommonColumnMap.put("messagestatus",
					new StringBuilder("messages").append(".").append("messagestatus").append(" AS ")
					.append("messagestatus").toString());
			
			// Thread-level columns come from threads; every other mapped column comes from
			// messages.
			inMemoryTableCommonColumnMap.put("participants", new StringBuilder("threads").append(".")
					.append("participants").toString());
			
			inMemoryTableCommonColumnMap.put("participants_lookup", new StringBuilder("threads").append(".")
					.append("participants_lookup").toString());

			inMemoryTableCommonColumnMap.put("backend_id_prefix",
					new StringBuilder("messages").append(".").append("backend_id_prefix").toString());

			inMemoryTableCommonColumnMap.put("backend_id_index",
					new StringBuilder("messages").append(".").append("backend_id_index").toString());

			inMemoryTableCommonColumnMap.put("favourite",
					new StringBuilder("messages").append(".").append("favourite").toString());
			
			inMemoryTableCommonColumnMap.put("messagetype",
					new StringBuilder("messages").append(".").append("messagetype").toString());
			
			inMemoryTableCommonColumnMap.put("modified",
					new StringBuilder("messages").append(".").append("modified").toString());
			
			inMemoryTableCommonColumnMap.put("native_id",
					new StringBuilder("messages").append(".").append("native_id").toString());
			
			inMemoryTableCommonColumnMap.put("recipients",
					new StringBuilder("messages").append(".").append("recipients").toString());
			
			inMemoryTableCommonColumnMap.put("sender",
					new StringBuilder("messages").append(".").append("sender").toString());
			
			inMemoryTableCommonColumnMap.put("sendername",
					new StringBuilder("messages").append(".").append("sendername").toString());
			
			inMemoryTableCommonColumnMap.put("subtype",
					new StringBuilder("messages").append(".").append("subtype").toString());
			
			inMemoryTableCommonColumnMap.put("syncstatus",
					new StringBuilder("messages").append(".").append("syncstatus").toString());
			
			inMemoryTableCommonColumnMap.put("text",
					new StringBuilder("messages").append(".").append("text").toString());
			
			inMemoryTableCommonColumnMap.put("attchmentcount",
					new StringBuilder("messages").append(".").append("attchmentcount").toString());
			
			inMemoryTableCommonColumnMap.put("callduration",
					new StringBuilder("messages").append(".").append("callduration").toString());
			
			inMemoryTableCommonColumnMap.put("callduration",
					new StringBuilder("messages").append(".").append("callduration").toString());
				
			inMemoryTableCommonColumnMap.put("errortype",
					new StringBuilder("messages").append(".").append("errortype").toString());
			
			inMemoryTableCommonColumnMap.put("subject",
					new StringBuilder("messages").append(".").append("subject").toString());
			
			inMemoryTableCommonColumnMap.put("replyToAll",
					new StringBuilder("messages").append(".").append("replyToAll").toString());
			
			qb.setProjectionMap(inMemoryTableCommonColumnMap);
		}


		// exclude messages with status 402 and 403
		StringBuilder selectionAndWhereClause = new StringBuilder();
		if (!TextUtils.isEmpty(selection)) {
			// The parentheses keep an OR in the caller's selection from escaping the status
			// filters that follow. For example, "a OR b" becomes "(a OR b) AND
			// messages.messagestatus <> ...".
			selectionAndWhereClause.append("(").append(selection).append(") AND ");
		}
		
		// These two conditions are always added, so no caller selection can return deleted or
		// hidden messages.
		selectionAndWhereClause.append("messages").append(".")
			.append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED);
		
		selectionAndWhereClause.append(" AND ").append("messages").append(".")
			.append("messagestatus").append(" <> ").append(IUMessage.Status.HIDDEN);
		
		String sortBy;
		// A null or empty sort falls back to ascending order by modified.
		if(TextUtils.isEmpty(sort)) {
			sortBy = "modified";
		}
		else
		{
			sortBy = sort;
		}
		// selectionArgs fill only placeholders in the caller's selection; the status filters
		// contain none.
		Cursor cursor = qb.query(MBox.getDbHelper().getWritableDatabase(), projection, selectionAndWhereClause.toString(),
				selectionArgs, null, null, sortBy);

		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri uri) {
		Thread.currentThread().setName("FreeTextContentProvider - getType()");

		// The same type is returned for every URI; the path is not examined.
		return "vnd.android.cursor.dir/com.att.uinbox";
	}
}
