package com.att.uinbox.protocol.alu.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.model.UInboxManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.utils.VoicemailLimitUtils;
import com.att.uinbox.syncmanager.DeleteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Maps each voicemail server UID to a row of the messages table and keeps per-UID read,
 * TUI-skipped, mark-as-deleted and transcription status. Most table methods are synchronized on
 * this instance. It also holds an in-memory metadata map and greeting list.
 */
public class ALUMessagesTable {
	private static final String TAG="ALUMessagesTable";
	public static final String DATABASE_TABLE = "alu_vm_messages";

	public static interface Columns extends BaseColumns {
		public static final String KEY_ENCORE_MESSAGE_ID = "message_id";

		public static final String KEY_ALU_UID = "uid";

		public static final String KEY_IS_READ = "is_read";

		public static final String KEY_IS_TUISKIPPED = "tui_skipped";

		public static final String KEY_IS_MARK_AS_DELETED = "is_mark_as_deleted";

		public static final String KEY_WATSON_TRANSCRIPTION = "watson_transcription";

	}

	private SQLiteDatabase sqLiteDatabase;
	/*
	 * String to insert into database in case that transcription is empty
	 */
	public static final String NO_TRANSCRIPTION_STRING = " ";

	/**
	 * uid is UNIQUE, so each server UID has at most one row. message_id is not unique, so several
	 * UIDs can point to one message row; lookups by message_id may return several rows.
	 */
	public static final StringBuilder CREATE_STATEMENT = new StringBuilder(
			"CREATE TABLE ").append(DATABASE_TABLE).append("(")
			.append(Columns._ID)
			.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append(Columns.KEY_ALU_UID).append(" BIGINT UNIQUE NOT NULL, ")
			.append(Columns.KEY_ENCORE_MESSAGE_ID)
			.append(" int(11) NOT NULL, ").append(Columns.KEY_IS_READ)
			.append(" INT DEFAULT 0, ").append(Columns.KEY_IS_TUISKIPPED)
			.append(" INT DEFAULT 0 ,").append(Columns.KEY_IS_MARK_AS_DELETED)
			.append(" INT DEFAULT 0 ,").append(Columns.KEY_WATSON_TRANSCRIPTION)
			.append(" INT DEFAULT 0);");

	// in order to reduce number of access to database,
	// use in memory map metadataHashMap to temporary save discovered metadata
	private HashMap<String, String> metadataHashMap = null;

	private List<Greeting> greetingList = null;

	public ALUMessagesTable(final SQLiteDatabase db) {

		this.sqLiteDatabase = db;
		this.metadataHashMap = new HashMap<String, String>();
	}

	/**
	 * Tries an update of the read and skipped flags first. If no row has this UID, it reuses a
	 * duplicate message or creates one, then inserts the mapping row. Returns false when no
	 * mapping row could be inserted or on SQLite or UInbox failure.
	 */
	public synchronized boolean updateOrInsertMessageToInbox(
			final ImapMessage imapMessage) {
		Log.d(
				TAG,
				"updateOrInsertMessageToInbox() "
						+ imapMessage.toString());
		final long messageUID = imapMessage.getUid();
		ContentValues contentValues = new ContentValues();
		List<Long> rowIDs = new ArrayList<Long>();
		long rowID = -1;
		contentValues.put(Columns.KEY_IS_TUISKIPPED,
				imapMessage.isTuiskipped() ? 1 : 0);
		contentValues.put(Columns.KEY_IS_READ, imapMessage.isRead() ? 1 : 0);
		try {
			int ret = sqLiteDatabase.update(DATABASE_TABLE, contentValues,
					new StringBuilder(Columns.KEY_ALU_UID).append(" = ")
							.append(messageUID).toString(), null);
			// The UNIQUE uid means the update touches at most one row, so this branch means the
			// UID is unknown.
			if (ret != 1) {
				IUMessage iuMessage = convertIMAPVoiceMessageToIUMessage(imapMessage);
				// Format and insert sender and recipients into DB.
				MBox.getInstance().formatSenderAndRecipients(iuMessage);
				long messageId = -1;
				IUMessage[] duplicateMessages = MBox.getInstance()
						.getMessagesDB().getDuplicatedMessage(iuMessage);
				// check if message already exists in Messages table
				if (duplicateMessages != null && duplicateMessages.length > 0) {
					messageId = duplicateMessages[0].getId();
					Log.d(TAG,
							"ALUMessagesTable.updateOrInsertMessageToInbox()"
									+ " - message already exists in MESSAGES table, messageId="
									+ messageId);

					// If current message read status is changed not from unread
					// then
					// set read status for IUMessage
					if (duplicateMessages[0].getMessageStatus() != IUMessage.Status.HIDDEN
							&& imapMessage.isRead()
							&& duplicateMessages[0].getMessageStatus() == IUMessage.Status.UNREAD) {
						syncIUMessageReadStatus(imapMessage.isRead(),
								messageId);
					}
				} else { // this is a new Message
							// insert message to the Messages table
					IUMessage newIUMessage = MBox.getInstance()
							.createMessageWithoutThread(iuMessage);
					messageId = newIUMessage.getId();
					Log.d(
							TAG,
							"ALUMessagesTable.updateOrInsertMessageToInbox()"
									+ " - message was inserted to MESSAGES table, messageId="
									+ messageId);
				}

				// insert message to the ALU_VM_MESSAGES table
				if (messageId != -1) {
					final ContentValues initialValues = new ContentValues();
					initialValues.put(Columns.KEY_ALU_UID, messageUID);
					initialValues.put(Columns.KEY_ENCORE_MESSAGE_ID, messageId);
					initialValues.put(Columns.KEY_IS_TUISKIPPED, imapMessage
							.isTuiskipped() ? 1 : 0);
					initialValues.put(Columns.KEY_IS_READ,
							imapMessage.isRead() ? 1 : 0);
					// CONFLICT_IGNORE makes an existing uid return -1 instead of throwing, which
					// leads to the false return below.
					rowID = sqLiteDatabase
							.insertWithOnConflict(
									DATABASE_TABLE,
									null,
									initialValues,
									SQLiteDatabase.CONFLICT_IGNORE);
					if (rowID != -1) {
						rowIDs.add(rowID);
						Log.d(
								TAG,
								"ALUMessagesTable.updateOrInsertMessageToInbox()"
										+ " - message was inserted to ALU_VM_MESSAGES table."
										+ " UID=" + messageUID + " messageId="
										+ messageId + " rowID=" + rowID);
						return true;
					}
				}
				return false;
			} else {
				// Only a server read flag is pushed to the messages table; an unread flag never
				// reverts the local status here.
				if (imapMessage.isRead()) {
					// if the stored message is not read yet,
					// sync its read state in MESSAGES table
					IUMessage oldIUMessage = this.getMessageByUid(messageUID);
					if (oldIUMessage.getMessageStatus() != IUMessage.Status.HIDDEN) {
						syncIUMessageReadStatus(imapMessage.isRead(),
								oldIUMessage.getId());
					}
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		} catch (UInboxException uie) {
			Log.e(TAG, uie);
			return false;
		}
		rowIDs.add(rowID);
		return true;
	}

	/**
	 * true maps to status 400 and false to 401; a UInbox failure returns false.
	 */
	public boolean syncIUMessageReadStatus(boolean isMessageRead,
			long messageID) {
		try {
			UInboxManager.INSTANCE
					.setMessageStatus(
							messageID,
							isMessageRead ? IUMessage.Status.READ : IUMessage.Status.UNREAD);
		} catch (UInboxException uie) {
			Log.e(TAG,
					"updateOrInsertMessageToInbox.setMessageStatus: ", uie);
			return false;
		}
		return true;
	}

	/**
	 * Method returns message cursor
	 * 
	 * @param messageID
	 *            - Encore message ID
	 * @return
	 */
	public Cursor getMessageCursorByEncoreId(long messageID) {
		final String where = ALUMessagesTable.Columns.KEY_ENCORE_MESSAGE_ID
				+ " = " + messageID;
		return sqLiteDatabase.query(DATABASE_TABLE,
				null, where, null, null, null, null, null);
	}

	/**
	 * Retrieve all ALU_VM_MESSAGES table data for a row with given UID
	 * 
	 * @param uid
	 *            - message UID
	 * @return
	 */
	private IUMessage getMessageByUid(long uid) throws UInboxException {

		long messageID = -1;
		Cursor mCursor = null;
		try {
			final String where = ALUMessagesTable.Columns.KEY_ALU_UID + " = "
					+ uid;
			mCursor = sqLiteDatabase
					.query(DATABASE_TABLE,
							null, where, null, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				messageID = mCursor
						.getLong(mCursor
								.getColumnIndex(ALUMessagesTable.Columns.KEY_ENCORE_MESSAGE_ID));
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return MBox.getInstance().getMessagesDB().getEntry(messageID);
	}

	/**
	 * Update UID
	 * 
	 * @param oldUID
	 *            - old uid.
	 * @param newUID
	 *            - new uid.
	 * @return true is the update was successful. False otherwise.
	 */
	public synchronized boolean updateUid(long oldUID, long newUID) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.KEY_ALU_UID, newUID);
		try {
			int res = sqLiteDatabase.update(DATABASE_TABLE, cv,
					Columns.KEY_ALU_UID + " = " + oldUID, null);
			Log.d(TAG, "updateUid Rows updated: " + res);
			if (res == 1) {
				Log.d(TAG, "updateUid succeeded!!!");
				return true;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Update ENCORE_MESSAGE_ID
	 * 
	 * @param oldEncoreMessageId
	 *            - old ENCORE_MESSAGE_ID.
	 * @param newEncoreMessageId
	 *            - new ENCORE_MESSAGE_ID.
	 * @return true is the update was successful. False otherwise.
	 */
	public synchronized boolean updateEncoreMessageId(long oldEncoreMessageId,
			long newEncoreMessageId) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.KEY_ENCORE_MESSAGE_ID, newEncoreMessageId);
		try {
			int res = sqLiteDatabase.update(DATABASE_TABLE, cv,
					Columns.KEY_ENCORE_MESSAGE_ID + " = " + oldEncoreMessageId,
					null);
			Log.d(TAG, "updateEncoreMessageId Rows updated: " + res);
			if (res == 1) {
				Log.d(TAG,
						"updateEncoreMessageId succeeded!!!");
				return true;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The returned set holds ALU UIDs, not message ids: getMessageUIDSbyIDs keys its map by uid.
	 * Ids pending delete in the messages table are intersected with ids present here, so UIDs of
	 * messages without a mapping row are never returned. A null id array yields an immutable empty
	 * set.
	 */
	public Set<Long> getAllPendingForDelete() {
		long[] deletedIds = MBox.getInstance().getMessagesDB()
				.getAllPendingForDeleteMessagesIds();
		if (deletedIds == null)
			return Collections.<Long> emptySet();

		Set<Long> ids = getMessagesIds();
		Set<Long> banned = new HashSet<Long>();
		for (long id : deletedIds) {
			banned.add(id);
		}
		@SuppressWarnings("unchecked")
		Collection<Long> resultCollection = CollectionUtils.intersection(
				banned, ids);
		Set<Long> resultSet = new HashSet<Long>(resultCollection);

		Map<Long, Long> messageIdToUid = getMessageUIDSbyIDs(resultSet);
		return messageIdToUid.keySet();
	}

	/**
	 * Method returns true, if message by messageUID marked as deleted.
	 * 
	 * @param messageUID
	 * @return
	 */
	public boolean isMessagePendingForDelete(long messageUID) {
		boolean isMessagePendingForDelete = false;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query(DATABASE_TABLE,
					new String[] { Columns.KEY_IS_MARK_AS_DELETED },
					Columns.KEY_ALU_UID + "=" + messageUID, null, null, null,
					null);
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				int isMarkAsDeletedAsInt = cursor.getInt(cursor
						.getColumnIndex(Columns.KEY_IS_MARK_AS_DELETED));
				isMessagePendingForDelete = isMarkAsDeletedAsInt == 1;
			}
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage(), exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isMessagePendingForDelete;
	}

	/**
	 * Set transcription to MESSAGES table instead of attachments files
	 * 
	 * @param messageId
	 *            the unique identifier of Encore message
	 * @param messageText
	 *            string with transcription
	 * @return true is success and false otherwise
	 */
	public synchronized boolean setMessageDetailsFromBodyText(Context context,
			long messageId, String messageText) {
		Log.d(TAG, "setMessageDetailsFromBodyText messageId=" + messageId
				+ " transcription=" + messageText);
		// A single space is stored rather than an empty text; trim() in getMessagesToDownload
		// still treats it as blank, so the message keeps matching the transcribed-download query.
		if (messageText == null) {
			messageText = NO_TRANSCRIPTION_STRING; // message without
													// transcription
		} else {
			messageText = messageText.trim();
			// Both server error phrasings must match on prefix and suffix of the trimmed text to
			// be replaced with the localized error string.
			if ((messageText.startsWith("Audio message from") && messageText
					.endsWith("cannot be processed into text."))
					|| (messageText.startsWith("A voicemail from") && messageText
							.trim().endsWith("could not be processed to text."))) {
				messageText = context
						.getString(R.string.trascriptionErrorText);
			}
		}
		try {
			boolean successUpdate = MBox.getInstance().updateMessageText(
					messageId, messageText);
			// During the initial sync the text is still written, but the transcription status and
			// the update intent are skipped and false is returned.
			if (successUpdate
					&& !EncoreApplication.getInstance().getIsInitialSync()) {
				this.setMessageWatsonStatus(messageId, 3);

				IUMessage iuMessage = MBox.getInstance().getMessageByMessageId(
						messageId);
				if (iuMessage.getAttachmentCount() > 0) {
					Intent intent = new Intent(EncoreApplication.getContext(),
							BusinessLogicReceiver.class);
					intent.setAction("com.att.action.UINBOX_UPDATED");
					intent.putExtra("messageId", messageId);
					EncoreApplication.getContext().startService(intent);
				}

				Log.d(TAG,
						"setMessageTranscription() - transcription was updated for message ID "
								+ messageId);
				return true;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		Log.d(TAG,
				"setMessageTranscription() - transcription was not updated for message ID "
						+ messageId);
		return false;
	}

	/**
	 * Keyed by message_id, so every UID row of that message is updated; the result is true only
	 * when exactly one row changed.
	 */
	public synchronized boolean setMessageWatsonStatus(long messageID,
			int watsonStatus) {
		boolean isStatusChangedSuccessfully = false;
		ContentValues cv = new ContentValues();
		cv.put(Columns.KEY_WATSON_TRANSCRIPTION, watsonStatus);
		try {
			int res = sqLiteDatabase.update(DATABASE_TABLE, cv,
					Columns.KEY_ENCORE_MESSAGE_ID + " = " + messageID, null);
			// Check that there is one is entry in the db has been updated.
			isStatusChangedSuccessfully = res == 1;
			Log.d(TAG, "setMessageWatsonStatus messageID=" + messageID
					+ " watsonStatus=" + watsonStatus + " Finished");
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return isStatusChangedSuccessfully;
	}

	/**
	 * -1 means no row, more than one row, or a failed query.
	 */
	public synchronized int getMessageWatsonStatus(long messageID) {
		int result = -1;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query(DATABASE_TABLE,
					new String[] { Columns.KEY_WATSON_TRANSCRIPTION },
					Columns.KEY_ENCORE_MESSAGE_ID + "=" + messageID, null,
					null, null, null);
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				result = cursor.getInt(cursor
						.getColumnIndex(Columns.KEY_WATSON_TRANSCRIPTION));
				Log.d(TAG, "getMessageWatsonStatus(" + messageID
						+ ") wStatus = " + result);
			}
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage(), exc);
			result = -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Joins with attachments, so a message yields one entry per attachment row. Rows marked
	 * deleted are excluded. Returns null, not an empty array, when nothing matches or the query
	 * fails.
	 */
	public synchronized ImapMessageDo[] getMessagesIdsByWatsonStatus(
			int transcrStatus) {
		Log.i(TAG,
				"getMessagesIdsByWatsonStatus transcrStatus=" + transcrStatus);
		Cursor cursor = null;
		String aluVMessagesTableName = ALUMessagesTable.DATABASE_TABLE;
		String aluVMMessageId = aluVMessagesTableName + "."
				+ Columns.KEY_ENCORE_MESSAGE_ID;
		String attachmentsTableName = "attachments";
		String attachmentsMessageId = attachmentsTableName + "."
				+ "message_id";
		String selectStatement = aluVMessagesTableName + " INNER JOIN "
				+ attachmentsTableName + " ON " + aluVMMessageId + " = "
				+ attachmentsMessageId;

		String whereClause = aluVMessagesTableName + "."
				+ Columns.KEY_WATSON_TRANSCRIPTION + "=? AND "
				+ aluVMessagesTableName + "."
				+ Columns.KEY_IS_MARK_AS_DELETED + " <> 1";

		String columns[] = new String[] { aluVMMessageId,
				attachmentsTableName + "." + "media" };

		Log.i(TAG, "getMessagesIdsByWatsonStatus table=" + selectStatement
				+ " where=" + whereClause);
		try {
			cursor = sqLiteDatabase.query(selectStatement, columns,
					whereClause, new String[] { String.valueOf(transcrStatus) },
					null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.i(TAG, "getMessagesIdsByWatsonStatus empty cursor return.");
				return null;
			}
			ImapMessageDo[] idsList = new ImapMessageDo[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				ImapMessageDo next = new ImapMessageDo();
				next.setMessageId(cursor.getLong(0));
				next.setFileName(cursor.getString(1));
				idsList[index++] = next;
				Log.i(TAG, "getMessagesIdsByWatsonStatus(" + transcrStatus
						+ ") next = " + next.toString());
			}
			return idsList;
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage(), exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The suffix is the text after the last '.', e.g. "msg.wav" gives "wav"; a name without '.' is
	 * used whole. Storage type 2 places the file in destFolder, any other value in the app files
	 * dir. Only the attachment record is created; null is returned if that fails.
	 */
	public synchronized String setMessageFileName(long messageId,
			int storageType, final String destFolder,
			final String attachmentName) {
		String fullPath = null;
		String attachmentFileSuffix = attachmentName.substring(attachmentName
				.lastIndexOf('.') + 1);
		String mimeType = MetaSwitchSettings
				.convertSuffixToMimeType(attachmentFileSuffix);
		// storage type 2: file is placed in the given folder
		if (storageType == 2) {
			fullPath = destFolder.concat(File.separator).concat(attachmentName);
		} else {
			fullPath = EncoreApplication.getContext().getFilesDir()
					.getAbsolutePath().concat(File.separator)
					.concat(attachmentName);
		}
		try {
			long attachmentId = MBox.getInstance().findOrCreateAttachment(-1,
					messageId, -1, fullPath, mimeType,
					900,
					attachmentName);
			Log.d(TAG, "Attachment was added successfully, id="
					+ attachmentId);
		} catch (UInboxException e) {
			Log.e(TAG, e);
			fullPath = null;
		}
		return fullPath;
	}

	/**
	 * true selects rows with an attachment filename but blank message text; false selects rows
	 * with no attachment filename, which the LEFT JOIN reports as NULL. Results are distinct,
	 * newest modified first, and null when empty.
	 */
	public synchronized ImapMessageDo[] getMessagesToDownload(
			boolean transcribedMessages) {

		String attachmentsFileName = "attachments" + "."
				+ "filename";
		String messagesText = "messages" + "."
				+ "text";
		String modifiedDateRaw = "messages" + "."
				+ "modified";
		String encoreMessageIdString = ALUMessagesTable.DATABASE_TABLE
				+ "."
				+ Columns.KEY_ENCORE_MESSAGE_ID;

		StringBuilder table = new StringBuilder(DATABASE_TABLE + " INNER JOIN "
				+ "messages" + " ON " + encoreMessageIdString
				+ " = " + "messages" + "." + "_id"
				+ " LEFT JOIN " + "attachments" + " ON "
				+ ALUMessagesTable.DATABASE_TABLE + "."
				+ Columns.KEY_ENCORE_MESSAGE_ID + " = "
				+ "attachments" + "."
				+ "message_id");
		StringBuilder where;
		if (transcribedMessages) {
			String trim = "trim(" + messagesText + ")='' ";
			where = new StringBuilder(attachmentsFileName + " IS NOT NULL AND "
					+ attachmentsFileName + "<>'' AND " + trim);
		} else {
			where = new StringBuilder(attachmentsFileName + " IS NULL OR "
					+ attachmentsFileName + "=''");
		}

		Cursor mCursor = null;
		ImapMessageDo[] list = null;

		try {
			mCursor = sqLiteDatabase.query(true, table.toString(), new String[] {
					Columns.KEY_ALU_UID, encoreMessageIdString,
					attachmentsFileName, Columns.KEY_IS_READ },
					where.toString(), null, null, null,
					modifiedDateRaw + " desc", null);
			if (mCursor != null && mCursor.moveToFirst()) {
				list = new ImapMessageDo[mCursor.getCount()];
				int index = 0;

				int aluUidFd = mCursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ALU_UID);
				int encoreMsgIdFd = mCursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ENCORE_MESSAGE_ID);
				int attachmentFd = mCursor
						.getColumnIndex("filename");
				int isReadFd = mCursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_IS_READ);
				while (!mCursor.isAfterLast()) {
					ImapMessageDo imds = new ImapMessageDo();
					// Both id and uid are filled with the ALU UID.
					imds.setId(mCursor.getLong(aluUidFd));
					imds.setUid(mCursor.getLong(aluUidFd));
					imds.setMessageId(mCursor.getLong(encoreMsgIdFd));
					imds.setFileName(mCursor.getString(attachmentFd));
					imds.setIsRead(mCursor.getInt(isReadFd) == 1);
					list[index++] = imds;
					mCursor.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
			return list;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return list;
	}

	public synchronized ImapMessageDo[] getUnSkippedMessages() {
		Cursor mCursor = null;
		ImapMessageDo[] list = null;
		try {
			// UIDs at or above Integer.MAX_VALUE are left out of the result.
			String query = "select " + ALUMessagesTable.Columns._ID + ", "
					+ ALUMessagesTable.Columns.KEY_ALU_UID + " from "
					+ DATABASE_TABLE + " where "
					+ ALUMessagesTable.Columns.KEY_IS_TUISKIPPED
					+ " = 0 AND " + ALUMessagesTable.Columns.KEY_ALU_UID
					+ " < " + Integer.MAX_VALUE; // 2147483647
			mCursor = sqLiteDatabase.rawQuery(query, null);
			// Returns null rather than an empty array when no row matches.
			if (mCursor != null && mCursor.moveToFirst()) {
				list = new ImapMessageDo[mCursor.getCount()];
				int index = 0;
				int aluUidFd = mCursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ALU_UID);
				while (!mCursor.isAfterLast()) {
					long uid = mCursor.getLong(aluUidFd);
					ImapMessageDo imds = new ImapMessageDo();
					imds.setUid(uid);
					list[index++] = imds;
					mCursor.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
			return list;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return list;
	}

	/**
	 * Builds "uid = 5 OR uid = 9" style criteria. UIDs absent from the table are ignored, and
	 * SQLite errors are logged, not thrown.
	 */
	public void updateTuiskipped(Set<Long> uids) {
		if (uids == null || uids.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		Iterator<Long> iterator = uids.iterator();
		while (iterator.hasNext()) {
			Long uid = iterator.next();
			sb.append(Columns.KEY_ALU_UID).append(" = ").append(uid);
			if (iterator.hasNext()) {
				sb.append(" OR ");
			}
		}
		ContentValues values = new ContentValues();
		values.put(Columns.KEY_IS_TUISKIPPED, 1);
		try {
			sqLiteDatabase.update(DATABASE_TABLE, values, sb.toString(), null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// save metadata hash map
	public void saveMetadata(HashMap<String, String> hashMap) {
		if (hashMap != null)
			this.metadataHashMap = hashMap;
	}

	// return metadata hash map
	public HashMap<String, String> getMetadata() {
		return this.metadataHashMap;
	}

	/**
	 * Remove messages which don't exist on server by server message UIDs. It is
	 * safe to run from any thread. In case exception in table access, it throws
	 * the SQLException runtime exception.
	 * 
	 * @param serverMessageUIDs
	 */
	public synchronized void deleteMessagesNotOnServer(
			List<Long> serverMessageUIDs) {
		Cursor cursor = null;
		try {
			ArrayList<Long> messagesUIDsToDelete = new ArrayList<Long>();
			ArrayList<Long> messageIdsToDelete = new ArrayList<Long>();
			String modifiedDateRaw = "messages" + "."
					+ "modified";
			String encoreMessageIdString = ALUMessagesTable.DATABASE_TABLE
					+ "." + Columns.KEY_ENCORE_MESSAGE_ID;
			StringBuilder aluMessagesSelection = new StringBuilder(
					ALUMessagesTable.DATABASE_TABLE + "."
							+ Columns.KEY_IS_MARK_AS_DELETED + " <> 1");
			cursor = sqLiteDatabase
					.query(true,
							DATABASE_TABLE
									+ " INNER JOIN "
									+ "messages"
									+ " ON "
									+ encoreMessageIdString
									+ " = "
									+ "messages"
									+ "."
									+ "_id",
							new String[] { Columns.KEY_ALU_UID,
									Columns.KEY_ENCORE_MESSAGE_ID,
									modifiedDateRaw },
							aluMessagesSelection.toString(),
							null,
							null,
							null,
							null,
							null);

			if (cursor != null && cursor.moveToFirst()) {
				int aluUidFd = cursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ALU_UID);
				int encoreMsgIdFd = cursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ENCORE_MESSAGE_ID);
				int modifiedFd = cursor
						.getColumnIndex("modified");
				while (!cursor.isAfterLast()) {
					final long aluUid = cursor.getLong(aluUidFd);
					final long encoreMessageId = cursor.getLong(encoreMsgIdFd);
					long modifiedDate = cursor.getLong(modifiedFd);
					// Default window is 14 days: 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms added
					// to the modified time.
					long expirationDate = modifiedDate
							+ 1209600000L; // 14 days
					long aluMessageExpirationAgeInMinutes = MetaSwitchSettings.INSTANCE
							.getLongFromSettings(
									"aluMessageExpirationAgeInMinutes",
									0L);
					// Debuggable builds can shorten the window with a minutes setting, e.g. 30
					// minutes gives 60 * 30 * 1000 = 1,800,000 ms; 0 keeps the 14-day default.
					if (EncoreApplication.isDebuggable()
							&& aluMessageExpirationAgeInMinutes != 0L) {
						expirationDate = modifiedDate
								+ 60L * aluMessageExpirationAgeInMinutes * 1000L;
					}

					// contains() scans the list once per cursor row; a null list throws here as
					// soon as any row exists.
					if (!serverMessageUIDs.contains(aluUid)) {
						messagesUIDsToDelete.add(cursor.getLong(aluUidFd));
						if (System.currentTimeMillis() < expirationDate) {
							Log.d(
									TAG,
									"Message was deleted via TUI [ALU-UID="
											+ aluUid + ", MessageId="
											+ encoreMessageId);
							messageIdsToDelete.add(encoreMessageId);
						}
					}
					cursor.moveToNext();
				}
			}
			if (CollectionUtils.isNotEmpty(messagesUIDsToDelete)) {
				StringBuilder aluUids2DeleteStrBuilder = new StringBuilder();
				aluUids2DeleteStrBuilder.append(Columns.KEY_ALU_UID)
						.append(" IN(");
				for (Long uid : messagesUIDsToDelete) {
					aluUids2DeleteStrBuilder.append(uid).append(",");
				}
				// Drops the trailing comma: "uid IN(4,7," becomes "uid IN(4,7)". The list is
				// non-empty here, so a comma is always present.
				String uids2Delete = aluUids2DeleteStrBuilder.toString()
						.substring(
								0,
								aluUids2DeleteStrBuilder.toString().lastIndexOf(
										","))
						+ ")";
				sqLiteDatabase.delete(DATABASE_TABLE,
						uids2Delete, null);
				Log.d(TAG, messagesUIDsToDelete.size()
						+ " records deleted from ALUMessagesTable");
			}
			if (CollectionUtils.isNotEmpty(messageIdsToDelete)) {
				DeleteManager.INSTANCE.markMessagesAsDeleted(messageIdsToDelete, true);
				Log.d(TAG, messageIdsToDelete.size()
						+ " messages were deleted");

                // The update intent is sent only when the messages table itself changed, not when
                // only mapping rows were removed.
                Intent intent = new Intent(EncoreApplication.getContext(),
                        BusinessLogicReceiver.class);
                intent.setAction("com.att.action.UINBOX_UPDATED");
                EncoreApplication.getContext().startService(intent);
			}
		} catch (SQLException se) {
			Log.e(TAG, "deleteMessagesNotOnServer() failed", se);
			throw se;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void updateNumberOfMessagesOnServer(int raws) {
		VoicemailLimitUtils.setNumberOfMessagesWithMarkAsReadMessages(raws);
	}

	/**
	 * Mark messages as deleted.
	 * 
	 * @return number of rows marked as deleted.
	 */
	public synchronized int markMessagesAsDeleted(final Set<Long> messageUIDs) {
		if (CollectionUtils.isEmpty(messageUIDs)) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put(Columns.KEY_IS_MARK_AS_DELETED, 1);
		StringBuilder whereClause = new StringBuilder(Columns.KEY_ALU_UID
				+ " IN (");
		for (Long uid : messageUIDs) {
			whereClause.append(uid).append(",");
		}
		// Replaces the last comma with ')': {3, 8} gives "uid IN (3,8)".
		whereClause.setCharAt(whereClause.length() - 1, ')');
		Log.v(TAG, "markMessagesAsDeleted where clause = "
				+ whereClause);
		int result = sqLiteDatabase.update(DATABASE_TABLE, cv,
				whereClause.toString(), null);
		// Passes only the count just marked, not a table total.
		updateNumberOfMessagesOnServer(result);
		return result;
	}

	/**
	 * Get Number of marked as deleted messages.
	 * 
	 */
	public synchronized int getMarkedAsDeletedMessageCount() {
		int count = 0;
		StringBuffer where = new StringBuffer(Columns.KEY_IS_MARK_AS_DELETED).append("=1");
		String columns[] = new String[] { Columns.KEY_ALU_UID };
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query(DATABASE_TABLE, columns,
					where.toString(), null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Get Marked as deleted messages.
	 * 
	 */
	public synchronized Set<Long> getMarkedAsDeletedMessages() {
        Set<Long> listOfUIDs = new HashSet<Long>();
		StringBuffer where = new StringBuffer(Columns.KEY_IS_MARK_AS_DELETED).append("=1");
		String columns[] = new String[] { Columns.KEY_ALU_UID };
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query(DATABASE_TABLE, columns,
					where.toString(), null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					listOfUIDs.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return listOfUIDs;
	}

	/**
	 * Get message id (encore_message_id) for required uids.
	 * 
	 * @param messageUIds
	 * @return array of message_id or null
	 */
	public synchronized long[] getMessageIdsByUIds(Set<Long> messageUIds) {
		long ids[] = null;
		if (messageUIds != null && messageUIds.size() > 0) {
			StringBuilder sb = new StringBuilder();
	        sb.append(Columns.KEY_ALU_UID).append(" IN(");
			for (Long msgid : messageUIds) {
		          sb.append(msgid).append(",");
			}
			  String whereClause = sb.toString().substring(0, sb.toString().lastIndexOf(",")) + ")";
			Cursor mCursor = null;
			try {
				mCursor = sqLiteDatabase.query(DATABASE_TABLE,
						new String[] { Columns.KEY_ENCORE_MESSAGE_ID },
						whereClause, null, null, null, null);
				if (mCursor != null && mCursor.moveToFirst()) {
					ids = new long[mCursor.getCount()];
					int index = 0;
					int msgIdFd = mCursor
							.getColumnIndex(Columns.KEY_ENCORE_MESSAGE_ID);
					do {
						long id = mCursor.getLong(msgIdFd);
						ids[index++] = id;
					} while (mCursor.moveToNext());
				}
			} catch (SQLException sqe) {
				Log.e(TAG, "", sqe);
				throw sqe;
			} finally {
				if (mCursor != null)
					mCursor.close();
			}
		}
		return ids;
	}

	public synchronized Set<Long> getMessageUIdsById(Long msgId) {
		Set<Long> result = new HashSet<Long>();
		String condition = Columns.KEY_ENCORE_MESSAGE_ID + " = " + msgId;
		Cursor mCursor = null;
		try {
			mCursor = sqLiteDatabase.query(DATABASE_TABLE, new String[] {
					Columns.KEY_ALU_UID, Columns.KEY_ENCORE_MESSAGE_ID },
					condition, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				final int aluUidFd = mCursor
						.getColumnIndex(ALUMessagesTable.Columns.KEY_ALU_UID);
				do {
					long uid = mCursor.getLong(aluUidFd);
					result.add(uid);
				} while (mCursor.moveToNext());
			}
		} catch (SQLException sqe) {
			Log.e(TAG,
					"Failed to retrieve messages from alu table", sqe);
			throw sqe;
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return result;
	}

	/**
	 * Despite the parameter being message ids, the map is keyed by uid with the message id as
	 * value, so several UIDs sharing one message all appear. Empty input or no match gives an
	 * immutable empty map, so callers must not add to it.
	 */
	public synchronized Map<Long, Long> getMessageUIDSbyIDs(Set<Long> ids) {
		Map<Long, Long> result;
		if (CollectionUtils.isEmpty(ids)) {
			result = Collections.emptyMap();
		} else {
			StringBuilder sb = new StringBuilder(Utils.getStringBuilderInitialCapacity(ids));
	        sb.append(Columns.KEY_ENCORE_MESSAGE_ID).append(" IN(");
			for (Long msgid : ids) {
		          sb.append(msgid).append(",");
			}
			  String whereClause = sb.toString().substring(0, sb.toString().lastIndexOf(",")) + ")";
			Cursor mCursor = null;
			try {
				mCursor = sqLiteDatabase.query(DATABASE_TABLE,
						new String[] { Columns.KEY_ALU_UID,
								Columns.KEY_ENCORE_MESSAGE_ID }, whereClause,
						null, null, null, null);
				result = new HashMap<Long, Long>();
				if (mCursor.moveToFirst()) {
					int aluUidFd = mCursor
							.getColumnIndex(ALUMessagesTable.Columns.KEY_ALU_UID);
					int encoreMsgIdFd = mCursor
							.getColumnIndex(ALUMessagesTable.Columns.KEY_ENCORE_MESSAGE_ID);
					do {
						long uid = mCursor.getLong(aluUidFd);
						long msgid = mCursor.getLong(encoreMsgIdFd);
						result.put(uid, msgid);
					} while (mCursor.moveToNext());
				} else {
					result = Collections.emptyMap();
				}
			} catch (SQLException sqe) {
				Log.e(TAG, sqe.getMessage());
				throw sqe;
			} finally {
				if (mCursor != null)
					mCursor.close();
			}
		}
		return result;
	}

	/**
	 * -1 when the message has no row or more than one UID row.
	 */
	public synchronized long getMessageUID(long encoreMessageId) {
		long messageId = -1;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query(DATABASE_TABLE,
					new String[] { Columns.KEY_ALU_UID },
					Columns.KEY_ENCORE_MESSAGE_ID + "=" + encoreMessageId,
					null, null, null, null);
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				messageId = cursor.getLong(cursor
						.getColumnIndex(Columns.KEY_ALU_UID));
			}
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage(), exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageId;
	}

	/**
	 * Delete messages from ALU_VM_MESSAGES table by message UID
	 * 
	 * @param messagesUIDs
	 *            - set of message UIDs
	 * @return true if all given messages were deleted
	 */
	public synchronized boolean deleteMessages(Set<Long> messagesUIDs) {
		boolean result = false;
		try {
			if (!CollectionUtils.isEmpty(messagesUIDs)) {
				StringBuilder whereClause = new StringBuilder(
						Columns.KEY_ALU_UID + " IN(");
				for (Long uid : messagesUIDs) {
					whereClause.append(uid).append(",");
				}
				whereClause.setCharAt(whereClause.length() - 1, ')');
				int deletedCount = sqLiteDatabase.delete(DATABASE_TABLE, whereClause.toString(), null);
				if (deletedCount == messagesUIDs.size()) {
					Log.d(TAG, "deleteMessages - messages with IDs "
							+ messagesUIDs + " deleted");
					result = true;
				} else {
					Log.d(TAG, "deleteMessages - not all messages from "
							+ messagesUIDs + " were deleted");
				}
			}
		} catch (SQLiteException se) {
			Log.e(TAG, se.getMessage(), se);
			throw se;
		}
		return result;
	}

	/**
	 * Message ids shared by several UIDs appear once.
	 */
	public synchronized Set<Long> getMessagesIds() {
		Cursor aluCursor = null;
		Set<Long> result;
		try {
			aluCursor = sqLiteDatabase.query(DATABASE_TABLE,
					new String[] { Columns.KEY_ENCORE_MESSAGE_ID }, null, null, null, null, null);
			result = new HashSet<Long>();
			if (aluCursor.moveToFirst()) {
				int index = aluCursor
						.getColumnIndex(Columns.KEY_ENCORE_MESSAGE_ID);
				do {
					long id = aluCursor.getLong(index);
					result.add(id);
				} while (aluCursor.moveToNext());
			}
		} catch (SQLiteException sqe) {
			Log.e(TAG, sqe.getMessage(), sqe);
			throw sqe;
		} finally {
			if (aluCursor != null) {
				aluCursor.close();
			}
		}
		return result;
	}

	/**
	 * String name for file which contains last pending read changes
	 */
	public String pendingReadsFilename = "reads.ser";

	/**
	 * Set greetings list
	 * 
	 * @param greetings
	 *            - greeting list
	 */
	public void setGreetingList(ArrayList<Greeting> greetings) {
		this.greetingList = greetings;
	}

	/**
	 * Get greetings list
	 * 
	 * @return greetingList
	 */
	public List<Greeting> getGreetingList() {
		return this.greetingList;
	}

	/**
	 * Builds a fresh voice message from the server data with fixed status and type codes. A null
	 * transcription becomes "", not the single-space placeholder.
	 */
	private static IUMessage convertIMAPVoiceMessageToIUMessage(
			final ImapMessage imapMessage) {

		IUMessage iuMessage = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);

		iuMessage.setMessageStatus(IUMessage.Status.HIDDEN);
		iuMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		final long lastTimeCreated = imapMessage.getDateMillis();
		iuMessage.setModified(lastTimeCreated);

		String from = ContactUtils.checkUnknownPrivateCaller(imapMessage
				.getSenderPhoneNumber());
		iuMessage.setSender(from);
		iuMessage.setRecipients(PlatformUtils.getMyPhoneNumber());
		iuMessage
				.setText((imapMessage.getTranscription() == null) ? "" : imapMessage
						.getTranscription());
		iuMessage
				.setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
		iuMessage
				.setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
		iuMessage.setSyncFlags(0);
		return iuMessage;
	}

}
