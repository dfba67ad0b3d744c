/*
 * Adds a watson_transcription integer column, default 0, to the alu_vm_messages table. Any
 * exception from execSQL is caught and only logged, so the step never throws to its caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The Class AddWatsonTranscriptionToALUMessagesTbl.<br>
 * adds the watson_transcription flag column to the alu_vm_messages table.
 */
public class AddWatsonTranscriptionToALUMessagesTbl extends DBUpgrade {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "AddWatsonTranscriptionToALUMessagesTbl";


    /*
     * (non-Javadoc)
     *
     * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
     */
    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
      // The statement is built on each call rather than held in a constant, and carries extra
      // spaces around each keyword, which SQLite ignores.
      String AddWatsonTranscriptionToALUMessagesTblQuery = new StringBuilder(" ALTER TABLE ")
          .append("alu_vm_messages").append(" ADD COLUMN ").append("watson_transcription")
          .append(" INT ").append(" DEFAULT ").append(" 0 ").toString();


        try {
            Log.i(TAG, "#AddWatsonTranscriptionToALUMessagesTbl query: " + AddWatsonTranscriptionToALUMessagesTblQuery);
            db.execSQL(AddWatsonTranscriptionToALUMessagesTblQuery);
        } catch (Exception e) {
            // No success line is logged, so a missing error entry is the only sign the column was
            // added.
            Log.e(TAG, "#AddWatsonTranscriptionToALUMessagesTbl error: ", e);
        }
    }

}
