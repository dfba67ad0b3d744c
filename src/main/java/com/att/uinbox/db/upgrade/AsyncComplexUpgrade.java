package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

import java.util.ArrayList;

/**
 * An upgrade made of inner upgrade steps, run in list order in one transaction: if a step fails,
 * the database is left at its old schema (the versions recorded for the upgrade stay apart, so it
 * is tried again) and the listener hears of the failure.
 */
public class AsyncComplexUpgrade extends DBUpgrade {

	private static final String TAG = "AsyncComplexUpgrade";

	final ArrayList<DBUpgrade> innerUpgradeScripts = new ArrayList<DBUpgrade>();

	@Override
	public void upgrade(SQLiteDatabase db, Context ctx) {
		boolean success = false;
		db.beginTransaction();
		try {
			for (DBUpgrade script : innerUpgradeScripts) {
				Log.i(TAG, "upgrade() running " + script.getClass().getSimpleName());
				script.upgrade(db, ctx);
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (RuntimeException e) {
			Log.e(TAG, "upgrade() failed", e);
		} finally {
			db.endTransaction();
		}
		if (listener != null) {
			listener.onDBUpgradeEnded(success);
		}
	}
}
