/*
 * Creates the segments table, an index on its message_id column, a trigger from MessagesTable and
 * the segment text table, in that order. The index must follow the table because it names
 * segments(message_id).
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.db.SegmentTextTable;
import com.att.uinbox.db.SegmentsTable;

public class CreateSegmentTable extends DBUpgrade {

    private static final String TAG = "CreateSegmentTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        // segments
        db.execSQL(SegmentsTable.DATABASE_CREATE.toString());
        // Without IF NOT EXISTS, this statement fails if the index is already present.
        db.execSQL("CREATE INDEX IX_SEGMENTS_MESSAGE_ID ON segments(message_id);");
        db.execSQL(MessagesTable.SEGMENT_DELETE_ON_MSG_DELETE_TRIGGER.toString());
        // segment text
        db.execSQL(SegmentTextTable.DATABASE_CREATE);

        Log.d(TAG, "CreateSegmentTable table was created after upgrade");
    }
}
