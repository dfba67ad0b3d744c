/*
 * Stand-in for the platform's APN table (content://telephony/carriers), for the tests and the
 * start command under Robolectric, where no telephony provider exists: one current APN of type
 * "default,mms" whose MMSC is the URL given (the MmsCentre stand-in's), without an MMS proxy.
 * Register it for the authority "telephony" (Robolectric.setupContentProvider(ApnTable.class,
 * "telephony")) and set the MMSC with setMmsc.
 */
package com.att.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ApnTable extends ContentProvider {

	private static volatile String sMmsc;

	public static void setMmsc(String url) {
		sMmsc = url;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Every query of the table gets the one APN, with the columns asked for (all when none). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] all = {"_id", "name", "apn", "type", "mmsc", "mmsproxy", "mmsport", "current"};
		Object[] values = {1, "MMS", "mms.example", "default,mms", sMmsc, null, null, 1};
		String[] columns = projection != null ? projection : all;
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			for (int j = 0; j < all.length; j++) {
				if (all[j].equals(columns[i])) {
					row[i] = values[j];
				}
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
