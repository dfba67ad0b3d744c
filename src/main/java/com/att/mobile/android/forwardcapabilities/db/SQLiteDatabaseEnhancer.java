package com.att.mobile.android.forwardcapabilities.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

public final class SQLiteDatabaseEnhancer {

	private SQLiteDatabaseEnhancer() {
    }
	
	/**
	 * Begins a non-exclusive transaction where supported, otherwise a regular one.
	 * 
	 * @return true if a non-exclusive transaction was started
	 */
	@SuppressLint("NewApi")
	public static boolean beginTransactionNonExclusive(SQLiteDatabase db) {
		// beginTransactionNonExclusive exists from API 11. Older releases fall back to the
		// exclusive beginTransaction, and callers end either kind the same way.
		if (Build.VERSION.SDK_INT >= 11) {
			db.beginTransactionNonExclusive();
			return true;
		} else {
			db.beginTransaction();
			return false;
		}
	}
}
