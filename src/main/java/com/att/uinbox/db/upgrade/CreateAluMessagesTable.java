/*
 * Creates the table whose SQL is held in ALUMessagesTable.CREATE_STATEMENT; it is package-private,
 * and execSQL errors reach the caller uncaught.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;

class CreateAluMessagesTable extends DBUpgrade {

    private static final String TAG = "CreateAluMessagesTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL(ALUMessagesTable.CREATE_STATEMENT.toString());
        Log.d(TAG, "ALUMessages table was created after upgrade");
    }
}
