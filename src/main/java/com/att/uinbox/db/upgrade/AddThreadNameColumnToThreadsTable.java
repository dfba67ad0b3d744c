package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The Class AddThreadNameColumnToThreadsTable.<br>
 * stores a string of the thread name
 */
public class AddThreadNameColumnToThreadsTable extends DBUpgrade {

  /** The Constant TAG. */
  private static final String TAG = "AddThreadNameColumnToThreadsTable";

  /** SQL that adds thread_name column to threads table. */
  private static final String addThreadNameColumnToThreadsTable = new StringBuilder(" ALTER TABLE ")
      .append("threads").append(" ADD COLUMN ").append("thread_name")
      .append(" STRING ").append(" DEFAULT ").append(" '' ").toString();

  /*
   * (non-Javadoc)
   *
   * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
   */
  @Override
  public void upgrade(SQLiteDatabase db, Context ctx) {
    // Errors are logged and swallowed, so the upgrade sequence continues when the ALTER fails.
    try {
      Log.i(TAG, "#addThreadNameColumnToThreadsTable query: " + addThreadNameColumnToThreadsTable);
      // SQLite gives the declared type STRING numeric affinity, so a name that looks like a number
      // may be stored as a number.
      db.execSQL(addThreadNameColumnToThreadsTable);
      Log.i(TAG, "#addThreadNameColumnToThreadsTable ended successfully.");
    } catch (Exception e) {
      Log.e(TAG, "#addThreadNameColumnToThreadsTable error: ", e);
    }
  }

}
