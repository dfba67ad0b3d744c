/*
 * Sets has_draft to 1 on every thread that holds at least one draft message whose status is not
 * DELETED. Threads without such a draft keep their current value.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

public class UpdateHasDraftInThreadsTable extends DBUpgrade {

    private static final String TAG = UpdateHasDraftInThreadsTable.class.getSimpleName();

    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        StringBuilder sb = new StringBuilder()
                .append("SELECT ").append("thread_id")
                .append(" FROM ").append("messages")
                .append(" WHERE ").append("subtype").append(" = ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT)
                .append(" AND ").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                .append(" GROUP BY ").append("thread_id");
        String sql = sb.toString();

        // The builder is reused. The SELECT text is saved into sql first, and the cleared builder
        // then wraps it as the IN subquery of the UPDATE.
        sb.setLength(0);
        sb.append("UPDATE ").append("threads")
                .append(" SET ").append("has_draft").append(" = 1")
                .append(" WHERE ").append("_id").append(" IN (").append(sql).append(");");
        sql = sb.toString();

        db.execSQL(sql);

        Log.d(TAG, "column 'has_draft' in threads table has been updated");
    }

}
