/*
 * Rewrites address columns that hold e-mail style forms into the form returned by
 * ContactUtils.extractAddresFromEmailFormat. The query selects threads whose participants mention
 * ".att.net" or contain "<". For each thread whose participants actually change under extraction,
 * it recomputes sender, recipients and participants and blanks participants_lookup. It then
 * rewrites that thread's messages the same way. Message-level failures are caught for each thread,
 * while an exception elsewhere in a thread ends the whole scan through the outer catch.
 */
package com.att.uinbox.db.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.ContactResolver;

public class UpdateAllAddressFields extends DBUpgrade {
	private static final String TAG = "UpdateAllAddressFields";
	
	private static final String[] columns = {
		"_id",
		"sender",
		"recipients",
		"participants",
	};
	
	/**
	 * The thread indices follow the columns array and the INDEX_MSG_ indices follow
	 * columnsMessagesTbl, so each set must change together with its array.
	 */
	private static final int INDEX_THREAD_ID = 0;
	private static final int INDEX_MSG_ID = 0;
	private static final int INDEX_SENDER = 1;
	private static final int INDEX_MSG_SENDER = 1;
	private static final int INDEX_RECIPIENTS = 2;
	private static final int INDEX_MSG_RECIPIENTS = 2;
	private static final int INDEX_PARTICIPANTS = 3;
	
	/**
	 * A cheap SQL pre-filter; isComplicateType makes the real decision for each row.
	 */
	private static final String where = 
			new StringBuilder()
				.append("participants")
				.append(" LIKE '%.att.net%'")				
				.append(" OR ")
				.append("participants")
				.append(" LIKE '%<%'")
				.toString();
	
	private static final String[] columnsMessagesTbl = {
			"_id",
			"sender",
			"recipients"
	};
	
	/**
	 * Bound to a thread id for each message query; whereMessageIdMsgTbl is bound to a message id
	 * for each update.
	 */
	StringBuilder whereThreadIdMsgTbl = new StringBuilder()
		.append("thread_id")
		.append("=?");
	
	StringBuilder whereMessageIdMsgTbl = new StringBuilder()
		.append("_id")
		.append("=?");
	
	@Override
	public void upgrade(SQLiteDatabase db, Context context) {
		Log.i(TAG, "all addresses columns update start");			
		upgrade(db);
		Log.i(TAG, "all addresses columns update end");		
	}
	
	private void upgrade(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("threads", columns, where, null, null, null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {				
				String participants = cursor.getString(INDEX_PARTICIPANTS);
				if (isComplicateType(participants)) {
					int thread_id = cursor.getInt(INDEX_THREAD_ID);
					String sender = cursor.getString(INDEX_SENDER);
					String recipients = cursor.getString(INDEX_RECIPIENTS);					
					replaceAddressFormat(db,thread_id,sender,recipients,participants);
				}								
			}
			
		} catch (Exception e) {
			Log.e(TAG, "upgrade address fields error : ", e);			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * True when extraction alters the string, so threads already in the extracted form are
	 * skipped.
	 */
	private boolean isComplicateType(String addresses) {
		String formattedAddr = ContactUtils.extractAddresFromEmailFormat(addresses);
		return !formattedAddr.equals(addresses);
	}

	private void replaceAddressFormat(SQLiteDatabase db,int thread_id, String sender, String recipients, String participants) {
		String senderNew = ContactUtils.extractAddresFromEmailFormat(sender);
		String recipientsNew = replaceAddresses(recipients,",");	

		// Participants are rebuilt from the cleaned sender and recipients, not from the old
		// participants value. Null recipients become an empty array.
		String[] participantsNewArr = ContactResolver.resolveParticipants(senderNew.split(","),
				recipientsNew == null ? new String[0] : recipientsNew.split(","));
		String participantsNew = ContactResolver.convertPartcipantsArrayToKey(participantsNewArr);	
		
		ContentValues values = new ContentValues();
		values.put("sender", senderNew);
		values.put("recipients", recipientsNew);		
		// Cleared because the stored lookups were built for the old participant key.
		values.put("participants_lookup","");//drop contact info
		values.put("participants", participantsNew);		
		
		db.update("threads", values, "_id" + "=" + thread_id, null);
		Log.i(TAG,"update for thread id: " + thread_id + 
				" old addresses: sender "+ sender + " recipients "+ recipients+ " participants "+ participants);
		Log.i(TAG,"                         new addresses: sender "+ senderNew + " recipients "+ recipientsNew+ " participants "+ participantsNew);

		// Runs after the thread row is written, and only for threads that passed isComplicateType.
		updateAddressesInMessageTable(db, thread_id);
	}
	
	private void updateAddressesInMessageTable(SQLiteDatabase db,int thread_id) {
		Cursor cursor = null;
		try {
			cursor = db.query("messages", columnsMessagesTbl, 
					whereThreadIdMsgTbl.toString(), new String[]{String.valueOf(thread_id)}, null, null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				int message_id = cursor.getInt(INDEX_MSG_ID);
				String sender = cursor.getString(INDEX_MSG_SENDER);
				String recipients = cursor.getString(INDEX_MSG_RECIPIENTS);
				updateAddressesInMessageTable(db, message_id, sender, recipients);
			}
		} catch (Exception e) {
			Log.e(TAG, "upgrade address fields error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void updateAddressesInMessageTable(SQLiteDatabase db,int message_id, String sender, String recipients) {

		String senderNew = ContactUtils.extractAddresFromEmailFormat(sender);
		String recipientsNew = replaceAddresses(recipients,",");
		
		// Messages whose sender and recipients are both unchanged by extraction are not written.
		// TextUtils.equals also treats two null recipients as equal.
		if (sender.equals(senderNew) && TextUtils.equals(recipients, recipientsNew)) {
			return;
		}
		
		Log.i(TAG,"updateAddressesInMessageTable for message_id: " + message_id + 
				" old sender : "+ sender + " oldrecipients "+ recipients);
		Log.i(TAG,"updateAddressesInMessageTable for message_id: " + message_id + 
				" new sender : "+ senderNew + " recipientsNew "+ recipientsNew);		
		
		ContentValues values = new ContentValues();
		values.put("sender", senderNew);
		values.put("recipients", recipientsNew);		
		values.put("participants_lookups","");		
		
		int res = db.update("messages", values, whereMessageIdMsgTbl.toString(), new String[]{String.valueOf(message_id)});
		Log.i(TAG, "update in messages table "+ res + " rows.");		
	}
		
	/**
	 * Null or empty input returns null. Otherwise each element split on the separator is extracted
	 * and rejoined with the separator, so elements p and q give "P,Q," and the final trim leaves
	 * "P,Q".
	 */
	private String replaceAddresses(String addresses, String separator) {
		String result = null;
		if (TextUtils.isEmpty(addresses)) {
			return result;
		}
		StringBuilder buf = new StringBuilder();
		String[] split = addresses.split(separator);
		for (int i = 0; i < split.length; i++) {
			buf.append(ContactUtils.extractAddresFromEmailFormat(split[i]));
			buf.append(separator);
		}

		buf.delete(buf.length() - separator.length(), buf.length());

		result = buf.toString();
		return result;
	}
}
