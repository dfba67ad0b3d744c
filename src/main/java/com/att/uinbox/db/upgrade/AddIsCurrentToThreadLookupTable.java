/*
 * An upgrade step whose upgrade method does nothing, leaving the database and context untouched.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AddIsCurrentToThreadLookupTable extends DBUpgrade {

  private static final String TAG = "ThreadLookupUpgrade";

  @Override
  public void upgrade(SQLiteDatabase db, Context ctx) {
    // no-op
  }
}
