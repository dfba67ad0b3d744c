/*
 * Exposes the attachments table read-only through a content provider. onCreate sets up the shared
 * database helper. query reads either the whole table or the rows for one message id taken from
 * the URI path. Every write call throws SQLException. The UriMatcher built once in the static
 * block is shared by query and getType.
 */
package com.att.uinbox.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider for Attachments
 */
public class AttachmentsContentProvider extends ContentProvider {
	 
	private static final String contentProviderURL = "content://com.att.uinbox.attachments";
	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
	
	private static final UriMatcher uriMatcher;
	private static final int ALLROWS = 1; 
	private static final int SINGLE_ROW = 2; 

	// This entire code block is executed only once at the first
	// time of accessing this content provider.
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The bare authority with no path maps to every attachment row.
		uriMatcher.addURI("com.att.uinbox.attachments", null, ALLROWS);
		// The "#" pattern matches only a numeric path segment, so a URI whose one segment is 42
		// yields SINGLE_ROW.
		uriMatcher.addURI("com.att.uinbox.attachments", "#", SINGLE_ROW);
	}

	@Override
	public boolean onCreate() {
		MBox.createDbHelperInstance(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("attachments");
		
		Thread.currentThread().setName("AttachmentsContentProvider - query()");
		
		switch (uriMatcher.match(uri)) {
		case SINGLE_ROW:
			// The segment is compared with message_id, not the row _id, so a URI ending in 42
			// returns every attachment of message 42. The "#" match means only digits are appended
			// to the where clause.
			String rowNumber = uri.getPathSegments().get(0);
			qb.appendWhere("message_id" + "=" + rowNumber);
			break;
		// Any other URI, including one the matcher does not recognise, queries the whole table
		// with only the caller's selection.
		default:
			break;
		}

		Cursor c = qb.query(MBox.getDbHelper().getWritableDatabase(), projection, selection, selectionArgs, null, null, sort);
		// Observers of the requested URI are told when a change is signalled on it, so they can
		// re-query.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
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
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri uri) {
		Thread.currentThread().setName("AttachmentsContentProvider - getType()");
		
		switch (uriMatcher.match(uri)) {
		case ALLROWS:
			return "vnd.android.cursor.dir/com.att.uinbox";
		case SINGLE_ROW:
			return "vnd.android.cursor.item/attachments";
		default:
			// Unlike query, getType rejects URIs the matcher does not recognise.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}	
}
