/*
 * Stand-in for the platform's SMS store (content://sms and the thread ids of content://mms-sms),
 * for the tests and the start command under Robolectric, where no telephony provider exists. It
 * keeps the rows in an in-memory SQLite table: content://sms/inbox and content://sms/sent insert
 * with type 1 and 2, content://sms/<id> names one row, and content://mms-sms/threadID?recipient=
 * gives each address one thread id. Register it for each authority
 * (Robolectric.setupContentProvider(SmsStore.class, "sms"), and the same for "mms-sms").
 */
package com.att.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony.Sms;

import java.util.List;

public class SmsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
				+ " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
				+ " sub_id INTEGER DEFAULT -1, creator TEXT)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT UNIQUE)");
		return true;
	}

	/** The row id a content://sms/<id> uri names, or -1. */
	private static long rowId(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.size() == 1 && path.get(0).matches("\\d+") ? Long.parseLong(path.get(0)) : -1;
	}

	/** The selection of the uri and the caller together. */
	private static String where(Uri uri, String selection) {
		return where(rowId(uri) < 0 ? null : "_id", selection);
	}

	/** The caller's selection arguments, after the row id of the uri if it names one. */
	private static String[] whereArgs(Uri uri, String[] args) {
		long id = rowId(uri);
		return whereArgs(id < 0 ? null : Long.toString(id), args);
	}

	/** The caller's selection, after "column = ?" when a column is given (also the MMS store's). */
	static String where(String column, String selection) {
		if (column == null) {
			return selection;
		}
		return column + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	/** The caller's selection arguments, after the value of that column when one is given. */
	static String[] whereArgs(String value, String[] args) {
		if (value == null) {
			return args;
		}
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = value;
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if ("mms-sms".equals(uri.getAuthority())) {
			String recipient = uri.getQueryParameter("recipient");
			ContentValues values = new ContentValues();
			values.put("recipient", recipient);
			db.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			Cursor found = db.query("threads", new String[] {"_id"}, "recipient = ?", new String[] {recipient}, null, null, null);
			MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
			if (found.moveToFirst()) {
				thread.addRow(new Object[] {found.getLong(0)});
			}
			found.close();
			return thread;
		}
		String box = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		String byType = "inbox".equals(box) ? "type = " + Sms.MESSAGE_TYPE_INBOX : "sent".equals(box) ? "type = " + Sms.MESSAGE_TYPE_SENT : null;
		String clause = where(uri, selection);
		if (byType != null) {
			clause = clause == null ? byType : byType + " AND (" + clause + ")";
		}
		return db.query("sms", projection, clause, whereArgs(uri, args), null, null, order);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String box = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if ("inbox".equals(box)) {
			row.put("type", Sms.MESSAGE_TYPE_INBOX);
		} else if ("sent".equals(box)) {
			row.put("type", Sms.MESSAGE_TYPE_SENT);
		}
		long id = db.insert("sms", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("sms", values, where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
