/*
 * Gives threads status 400 when their participants have no matching row in thread_id_lookup. The
 * work is a single SQL UPDATE run during upgrade, and any SQL error is logged and swallowed.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

/**
 * Inconsist threads belongs to messages, but where participants column in thread tables inconsist messages. Here set dead status for inconsist threads.
 */
public class SetDeadStatusToInconsistThread extends DBUpgrade {
    private static final String TAG = "SetDeadStatusToInconsistThread";

    /**
     * The LEFT JOIN matches on both the thread id and participants = address, and IS NULL then
     * keeps only threads with no such row. Threads already at 400, those with _id of 1 or lower,
     * and participants containing a space are excluded. Example: thread 5 with participants "A"
     * and only a lookup row (5, "B") is updated.
     */
    private static final String updateDeadStatus = new StringBuilder()
            .append(" UPDATE ").append("threads")
            .append(" SET ").append("threadstatus").append(" = ").append(400)
            .append(" WHERE ").append("_id").append(" IN (")
            .append(" SELECT ").append("t.").append("_id")
            .append(" FROM ").append("threads").append(" t ")
            .append(" LEFT JOIN ").append("thread_id_lookup").append(" tid ")
            .append(" ON ").append("t.").append("_id")
            .append(" = ").append("tid.").append("thread_id")
            .append(" AND ").append("t.").append("participants")
            .append(" = ").append("tid.").append("address")
            .append(" WHERE ").append("tid.").append("thread_id").append(" IS NULL ")
            .append(" AND ").append("t.").append("threadstatus").append(" <> ").append(400)
            .append(" AND ").append("t.").append("_id").append(" > ").append(1)
            .append(" AND ").append("t.").append("participants").append(" NOT LIKE '% %' ")
            .append(" )").toString();

    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        Log.i(TAG, "######Before upgrade table threads");
        try {
            Log.i(TAG, "######Where " + updateDeadStatus);
            db.execSQL(updateDeadStatus);

            Log.i(TAG, "######Updated ThreadsTable.");
        } catch (Exception e) {
            Log.e(TAG, "######SetDeadStatusToInconsistThread error : ", e);
        }
    }
}
