/*
 * Generates test messages for a local mailbox database. Subclasses implement storeMessages and
 * build each message with createUmessage, which fills in random flags, sender and recipient, text
 * and a timestamp, and can persist the message through saveMessageInEncoreDB. Saving normalizes
 * the sender, finds or creates a thread, inserts and updates the row inside one transaction, then
 * calls updateThreads to resync the thread filter table. The constructor probes the MMS attachment
 * file once and caches its name and suffix for addMMSAttachmentToUmessage. Native ids come from a
 * static counter that all instances share.
 */
package com.att.msgGenerator.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.db.SQLiteDatabaseEnhancer;
import com.att.msgGenerator.ui.MessageDisplayer;
import com.att.ui.UInboxException;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.db.ThreadFilterTable;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class MsgStoreController {
	protected static final String MESSAGE_PREFIX = "GenerateMailbox:\n";
	protected static final String MMS_ATTACHMENT_FILE_PATH = "/mnt/sdcard/mmsAtt.png";
	protected static final String VOICE_ATTACHMENT_FILE_PATH = "/mnt/sdcard/VoiceMsg.amr";

	/**
	 * Shared by every instance and starts at 1; each createUmessage call takes the current value
	 * and then increments it.
	 */
	private static long nativeIdCounter = 1;
	FileInputStream mAttachmentFileInputStream = null;
	File mAttachmentFile = null;
	String mMmsAttachmentFileName = null;
	String mMmsAttachmentSuffix = null;
	protected Context mContext;
	/**
	 * Set to false only when the constructor cannot open the MMS attachment file.
	 */
	protected boolean mbMMSFileExist;
	public MessageDisplayer messageDisplayer;

	protected MsgStoreController(Context context) {
		mContext = context;
		messageDisplayer = new MessageDisplayer(mContext, null);

		// check if MMS attachment file exist
		mbMMSFileExist = true;
		// Opening and immediately closing a stream serves as the existence check. The failure path
		// casts the context to Activity, so the context must be an Activity.
		mAttachmentFile = new File(MMS_ATTACHMENT_FILE_PATH);
		try {
			mAttachmentFileInputStream = new FileInputStream(mAttachmentFile);
			try {
				mAttachmentFileInputStream.close();
			} catch (IOException e) {
				Log.e(e.toString());
			}
		} catch (FileNotFoundException e) {
			// attachment file not exist, so we don't add MMS
			mbMMSFileExist = false;
			((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext,
					"MMS attachment file doesn't exist. MMS messages will not be added!"));
		}
		// Computed whether or not the file exists, e.g. "mmsAtt.png" gives suffix "png". With no
		// dot, lastIndexOf returns -1 and the whole name becomes the suffix.
		mMmsAttachmentFileName = mAttachmentFile.getName();
		mMmsAttachmentSuffix = mMmsAttachmentFileName.substring(mMmsAttachmentFileName.lastIndexOf(".") + 1);
	}

	public abstract long storeMessages(int subType, String contact, int numOfMessages, boolean isReceived, String uuid,
			boolean actuallyDeposit, long timeStamp) throws Exception;

	protected IUMessage createUmessage(int messageType, String phoneNumber, boolean isOutgoing, String bodyText,
			boolean actuallyDeposit, boolean isForceDeposit, long timestamp) throws Exception {
		IUMessage newMsg;
		try {
			Random randomObject = new Random();

			newMsg = IUMessage.newDraft("", false, messageType);

			if (isForceDeposit) {
				Log.e("createUmessage - WARNING : Message will be deposit MsgID = " + newMsg.getId());
			}

			// Native id comes from the shared counter, so messages created in one process get 1,
			// 2, 3 and so on.
			newMsg.setNativeId(nativeIdCounter);
			nativeIdCounter++;
			newMsg.setMessageStatus(IUMessage.Status.UNREAD);

			// 104 is a voice call (call log message)
			if (messageType != IUMessage.MESSAGE_TYPE_CALL_LOG) {
				newMsg.setFavourite(randomObject.nextBoolean());
			}

			// For call logs, one random boolean picks the subtype. Outgoing calls become completed
			// or uncompleted, and incoming calls become missed or received.
			if (messageType == IUMessage.MESSAGE_TYPE_CALL_LOG) {
				boolean missed_call = randomObject.nextBoolean();
				newMsg.setSubType(isOutgoing ? (missed_call ? IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED : IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED) : (missed_call ? IUMessage.MESSAGE_SUBTYPE_CALL_MISSED : IUMessage.MESSAGE_SUBTYPE_RECEIVED)); // missed call or received
			} else {
				newMsg.setSubType(isOutgoing ? IUMessage.MESSAGE_SUBTYPE_SEND : IUMessage.MESSAGE_SUBTYPE_RECEIVED);
			}

			// Falls back to a fixed number when the platform reports none, so sender and recipient
			// are never empty on the device side.
			String fromMsisdn = PlatformUtils.getMyPhoneNumber();
			if (fromMsisdn == null || TextUtils.isEmpty(fromMsisdn)) {
				fromMsisdn = "123456789";
			}
			// An empty contact number is only logged, and the message is still built.
			if (TextUtils.isEmpty(phoneNumber)) {
				Log.e("createUmessage - ERROR .phoneNumber is empty. MSG ID = " + newMsg.getId());
			}
			// Outgoing means own number to contact; incoming swaps the two.
			newMsg.setSender(isOutgoing ? fromMsisdn : phoneNumber);
			newMsg.setRecipients(isOutgoing ? phoneNumber : fromMsisdn);
			// Only SMS gets text, e.g. bodyText "hi" becomes "GenerateMailbox:\nhi". Every other
			// type gets an empty string.
			if (messageType == IUMessage.MESSAGE_TYPE_SMS) {
				newMsg.setText(new StringBuffer(MESSAGE_PREFIX).append(bodyText).toString());
			} else {
				newMsg.setText("");
			}
			// Call logs get a random non-negative duration.
			if (messageType == IUMessage.MESSAGE_TYPE_CALL_LOG) {
				((UCallLogMessage) newMsg).setCallDuration(Math.abs(randomObject.nextInt()));// random call duration
			}
			// A timestamp of -1 asks for a random past time. randSec is in 0..2591 and is scaled
			// by 1,000,000 ms, so the offset is at most about 30 days. For example, randSec 100
			// moves the time back 100,000,000 ms, about 27.8 hours. If the clock is below the
			// offset, the current time is used.
			if (timestamp == -1) {
				int randSec = Math.abs(randomObject.nextInt(2592));
				long rand = Math.abs((1000000L * randSec));
				long curTime = System.currentTimeMillis();
				newMsg.setModified((curTime > rand) ? curTime - rand : curTime);
			} else {
				newMsg.setModified(timestamp);
			}
			newMsg.setMessageSendType(messageType);
			newMsg.setMessageDepositType(messageType);
			// Force-deposit messages get sync flags 4; all others get 0.
			if (isForceDeposit) {
				newMsg.setSyncFlags(4);
			} else {
				newMsg.setSyncFlags(0);
			}
			newMsg.setErrorType(-1);

			// save message in DB if actuallyDeposit is true
			if (actuallyDeposit) {
				// The saved message replaces the draft so callers see the database id.
				newMsg = saveMessageInEncoreDB(newMsg);
				if (newMsg.getId() == 0) {
					Log.e("############Error createUmessage - Message is is " + newMsg.getId());
				}
			}
		} catch (Exception e) {
			// Any failure is logged and shown on the UI thread, then rethrown to the caller.
			Log.e("createUmessage - Message couldn't be created" + e.toString());
			((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext, "Message couldn't be created"));
			throw e;
		}
		return newMsg;
	}

	/**
	 * THis function writes new message in the Encore DB
	 * 
	 * @param newMsg
	 *            - Message to be written in EncoreDB
	 * @return new IUMesssage with all UMessage information (including long id), or null for a message with more
	 *         than one recipient
	 */
	protected IUMessage saveMessageInEncoreDB(IUMessage newMsg) throws UInboxException {
		MBox mbox = null;
		boolean aggregated = false;

		// The sender is converted to E.164 before the thread lookup, so the lookup matches on the
		// normalized number.
		newMsg.setSender(ContactUtils.convertNumberToE164(newMsg.getSender()));

		// Messages with more than one recipient return null without touching the database.
		List<String> recipientsArr = Arrays.asList(newMsg.getRecipientsAsArray());

		// Group Message not supported
		if (recipientsArr.size() > 1)
			return null;

		// single recipient
		mbox = MBox.getInstance();
		mbox.checkIsMeSenderRecipient(newMsg);

		MessagesTable messagesDB = mbox.getMessagesDB();
		// The thread is resolved before the transaction starts and stored on the message, which
		// later makes updateThreads take its same-thread branch.
		long threadId = mbox.findOrCreateThreadForMessage(newMsg, false);

		newMsg.setThreadId(threadId);

		// set the new message with proper aggregationId
		long aID;
		// Aggregation and related ids are seeded from the id the message has before insert.
		aID = newMsg.getId();
		newMsg.setAggregationId(aID);
		if (newMsg.getRelatedId() == 0)
			newMsg.setRelatedId(aID);

		try {
			// Insert, update and the threads-table write share one transaction. endTransaction in
			// finally rolls everything back unless setTransactionSuccessful was reached.
			SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mbox.getDb());

			messagesDB.insertEntry(newMsg);

			// aggregated stays false in this method, so this block runs on every save. It rereads
			// the id after insertEntry and writes it back through updateEntry.
			if (!aggregated) {
				// set the new message with proper aggregationId
				aID = newMsg.getId();
				newMsg.setAggregationId(aID);
				if (newMsg.getRelatedId() == 0)
					newMsg.setRelatedId(aID);

				messagesDB.updateEntry(newMsg.getId(), newMsg);
			}

			// threadId equals the message's thread id here, so this only resyncs the filter table
			// for that thread.
			newMsg = updateThreads(newMsg, true, threadId);

			// Update the row in threads_table
			ContentValues cv = new ContentValues();
			// Copies the aggregation id onto threads rows whose message_id is this message's id.
			cv.put("aggregation_id", aID);

			String where = new StringBuilder().append("message_id").append(" = ?").toString();
			String[] whereArgs = new String[] { "" + newMsg.getId() };

			mbox.getDb().update("threads", cv, where, whereArgs);

			mbox.getDb().setTransactionSuccessful();
		} finally {
			mbox.getDb().endTransaction();
		}

		return newMsg;

	}

	/**
	 * Deleted messages are returned untouched. Otherwise, a thread change rewrites the message's
	 * thread id in the database and resyncs the filter table for both the old and new thread. The
	 * same thread resyncs only when asked and clears the favourite-updated flag. Both paths end by
	 * marking the message as updated in the database.
	 */
	public IUMessage updateThreads(IUMessage uiMessage, boolean resyncThreadFilterDB, long newThreadID)
			throws UInboxException {
		long old_thread_id = uiMessage.getThreadId();

		if (!uiMessage.isDeleted()) {
			MBox mbox = MBox.getInstance();

			ThreadFilterTable filterDB = mbox.getThreadFilterDB();
			MessagesTable messagesDB = mbox.getMessagesDB();

			long temp_new_thread_id = newThreadID;
			if (temp_new_thread_id != old_thread_id) {
				messagesDB.updateThreadId(uiMessage.getId(), temp_new_thread_id);
				uiMessage.setThreadId(temp_new_thread_id);

				filterDB.resync(old_thread_id);
				filterDB.resync(temp_new_thread_id);
			} else {
				if (resyncThreadFilterDB)
					filterDB.resync(temp_new_thread_id);

				if (uiMessage.wasFavoriteStateUpdated()) {
					uiMessage.resetFavoriteStateUpdated();
				}
			}

			uiMessage.messageUpdatedInDatabase();
		}

		return uiMessage;
	}

	/**
	 * Reads the file probed in the constructor through a fresh stream on each call, and closes
	 * that stream in finally.
	 */
	protected void addMMSAttachmentToUmessage(long msgId, String mmsAttFilePath) throws Exception {
		// add attachment to message
		try {
			mAttachmentFileInputStream = new FileInputStream(mAttachmentFile);
			MBox.getInstance().createAttachment(mAttachmentFileInputStream, msgId, -1L,
					MetaSwitchSettings.convertSuffixToMimeType(mMmsAttachmentSuffix),
					901, mMmsAttachmentFileName);

		} catch (Exception ex) {
			Log.e(ex.toString());
			((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext,
					"ERROR. MMS attachment could not be added."));
			Log.e("Cannot create MMS message attachment");
			throw ex;
		} finally {
			if (mAttachmentFileInputStream != null) {
				try {
					mAttachmentFileInputStream.close();
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}

	protected void addVoiceAttachmentToUmessage(long msgId, String voceMMSAttFilePath) throws Exception {
		// The voice attachment is registered by path rather than by stream.
		Log.i("addMMSAttachmentToUmessage - Adding Voice attachment to Message. msgId = " + msgId);
		String mMmsAttachmentSuffix;
		try {
			// The suffix is taken after the last dot. A path ending in "." yields an empty suffix,
			// which defaults to "amr".
			mMmsAttachmentSuffix = voceMMSAttFilePath.substring(voceMMSAttFilePath.lastIndexOf('.') + 1);
			MBox mbox = MBox.getInstance();
			if (TextUtils.isEmpty(mMmsAttachmentSuffix))
				mMmsAttachmentSuffix = "amr";

			long attachment_id = mbox.findOrCreateAttachment(-1l, msgId, -1L, voceMMSAttFilePath,
					MetaSwitchSettings.convertSuffixToMimeType(mMmsAttachmentSuffix),
					900, "VoiceMsg.amr");
			// An id of -1 means the attachment was not created. That case and every other failure
			// reach the caller as one generic Exception.
			if (attachment_id == -1) {
				((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext,
						"ERROR. Voice attachment could not be added."));
				Log.e("Cannot create voice message attachment");
				throw new Exception("Cannot create voice message attachment");
			}
		} catch (Exception e) {
			Log.e("addVoiceAttachmentToUmessage - new Voice-Mail attachment was failed");
			throw new Exception("new Voice-Mail attachment was failed");
		}
	}

	/**
	 * True when any file exists at the given path.
	 */
	protected boolean isMediaFileExist(String voceMMSAttFilePath) {
		File attachment = new File(voceMMSAttFilePath);
		return attachment.exists();
	}

}
