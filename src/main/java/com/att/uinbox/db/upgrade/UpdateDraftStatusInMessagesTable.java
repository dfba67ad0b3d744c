/*
 * Sets messagestatus to HIDDEN_DRAFT for draft-subtype messages chosen by one SQL UPDATE. Errors
 * are not caught here.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

public class UpdateDraftStatusInMessagesTable extends DBUpgrade{
	
	private static final String TAG = "UpdateDraftStatusInMessagesTable";
	
	@Override
	public void upgrade(SQLiteDatabase db, Context context) {
		// The subquery groups drafts by thread_id and skips thread 1, so it yields one _id per
		// thread rather than every draft.
		StringBuilder sql = new StringBuilder()
				.append("update ").append("messages")
				.append(" set ").append("messagestatus")
				.append(" = ").append(IUMessage.Status.HIDDEN_DRAFT)
				.append(" where ").append("_id").append(" in (")
				.append(" select ").append("_id")
				.append(" from ").append("messages")
				.append(" where ").append("subtype")
				.append(" = ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT)
				.append(" and ").append("thread_id")
				.append(" != ").append(1)
				.append(" group by ").append("thread_id")
				.append(" order by max(").append("modified").append(")")
				.append(" );");
		Log.i(TAG, "Run update DB sql="+sql);
		db.execSQL(sql.toString());	
	}

}
