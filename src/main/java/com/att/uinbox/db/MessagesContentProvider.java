package com.att.uinbox.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.att.logger.Log;

public class MessagesContentProvider extends ContentProvider {

	private static final String contentProviderURL = "content://com.att.uinbox.messages";
	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

	private static final int ALL_ROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.att.uinbox.messages", null, ALL_ROWS);
		uriMatcher.addURI("com.att.uinbox.messages", "#", SINGLE_ROW);
	}

	@Override
	public boolean onCreate() {
		/*
		 * so in order for the android app context to be initialized in MBox, we
		 * NEED to instantiate the db helper.
		 */
		MBox.createDbHelperInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		Log.i(MessagesContentProvider.class.getSimpleName() + ".query()",
				"performing a query against the Messages table");
		
		String where;
		String sortOrder;

		// A numeric last segment selects that row; every other URI, including the bare authority
		// and ones that match nothing, returns all messages except _id 1, the placeholder draft
		// MBoxDBHelper inserts first. E.g. selection "read=0" with .../5 gives "(read=0) AND _id =
		// 5".
		switch (uriMatcher.match(uri)) {
		case SINGLE_ROW:
			where = new StringBuilder(
					(TextUtils.isEmpty(selection) ? "" : "(" + selection + ")")).append(
					(TextUtils.isEmpty(selection) ? "" : " AND ")).append("_id")
					.append(" = ").append(uri.getPathSegments().get(0))
					.toString();
			break;
		default:
			where = new StringBuilder(
					(TextUtils.isEmpty(selection) ? "" : "(" + selection + ")")).append(
					(TextUtils.isEmpty(selection) ? "" : " AND ")).append("_id")
					.append(" != ").append("1").toString();
		}

		// If no sort order is specified use the default
		if (TextUtils.isEmpty(sort)) {
			// Without an explicit order, rows come back by modified, ascending.
			sortOrder = "modified";
		} else {
			sortOrder = sort;
		}

		// The caller's projection and selectionArgs pass through unchanged.
		Cursor queryResults = MBox.getDbHelper().getWritableDatabase().query("messages", projection, where, selectionArgs, null, null, sortOrder);

		// Lets the cursor refresh when a change is notified on this URI.
		queryResults.setNotificationUri(getContext().getContentResolver(), uri);

		return queryResults;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		throw new SQLException(
				"Read-only access is allowed");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri _uri) {
		String result;

		// Unlike query, which falls back to all rows, an unmatched URI is rejected here.
		switch (uriMatcher.match(_uri)) {
		case ALL_ROWS:
			result = "vnd.android.cursor.dir/com.att.uinbox";
			break;
		case SINGLE_ROW:
			result = "vnd.android.cursor.item/messages";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + _uri);
		}
		return result;
	}

}
