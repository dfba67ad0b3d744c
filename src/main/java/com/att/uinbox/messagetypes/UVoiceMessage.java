/*
 * Represents a voice message whose message type is fixed at construction and whose native data is
 * an MMS row. Before a send, initiateSendAndDepositType marks it send-in-progress and stores
 * either voice broadcast or MMS types. For the voice-text type,
 * handleAttachmentRetrivalAndAssignment turns the MMS parts into attachments, records a download
 * failure and the content location when there are none, writes the message and its thread through
 * MBox, and queues it in CpmUtils when attachments exist. getMMSMessageId reads m_id from the
 * native row, and getMMSMessageIdTimeStamp derives a timestamp from it.
 */
package com.att.uinbox.messagetypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.MutableBoolean;
import com.att.ui.utils.TimeDateUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.protocol.MmsUtils;
import com.att.uinbox.db.MessagesTable;

public class UVoiceMessage extends IUMessage {
	private static final String TAG = "UVoiceMessage";
	/**
	 * getNativeMessage and getMMSMessageId query this provider by _id.
	 */
	private static final Uri uri = Telephony.Mms.CONTENT_URI;

	/**
	 * Set only by the constructors and returned by getMessageType. Copies from initiateNewMessage
	 * keep the same value.
	 */
	private int messageType;

    protected boolean hasAttachment;

	/**
	 * The getter and setter are overridden, so the count is held in this field. The cursor
	 * constructor fills it from the attchmentcount column.
	 */
	private int attachmentCount;
	/**
	 * Create a message from a cursor.
	 * 
	 * @param aCursor
	 * @throws IllegalArgumentException
	 * @throws UInboxException 
	 */
	public UVoiceMessage(Cursor aCursor, int messagetype) throws IllegalArgumentException, UInboxException {
		super(aCursor);
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks this column.
		setAttachmentCount(aCursor.getInt(aCursor
				.getColumnIndexOrThrow("attchmentcount")));
		setMessageType(messagetype);
	}

	/**
	 * Enable setting the message subtype explicitly
	 */
	public UVoiceMessage(int messagetype) {
		setMessageType(messagetype);
	}
	
	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor, IVisitObserver obs) {
		return aVisitor.visit(this, obs);
	}

	@Override
	public int getMessageType() {
		return messageType;
	}

	private void setMessageType(int messageType){
		this.messageType = messageType;
	}
	
	@Override
	public int getAttachmentCount() {
		return attachmentCount;
	}
	
	@Override
	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	@Override
	public void initiateSendAndDepositType() {
		ContentValues values = new ContentValues();

		boolean hasMultipleRecepeints = isMultiRecipients();

		// As in the SMS type, the send-in-progress state goes into values before the branch adds
		// the type columns.
		changeInnerStateToSendInProgress();
		fillWithSendInProgressValues(values);

		// Voice broadcast needs all three: several recipients, no group mode and forced broadcast.
		// This branch sets only the send type and leaves the deposit type unchanged in memory and
		// in the DB. Every other case, including a single recipient, gets MMS for both types.
		if(hasMultipleRecepeints && ! isGroupMode() && isForceBroadcast()){
			setMessageSendType(IUMessage.MESSAGE_SEND_TYPE_VOICE_BROADCAST);
            values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, IUMessage.MESSAGE_SEND_TYPE_VOICE_BROADCAST);
			MBox.getInstance().updateMessage(id, values);
		}else{
			setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
			setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
            values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, IUMessage.MESSAGE_TYPE_MMS);
            values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, IUMessage.MESSAGE_TYPE_MMS);
			MBox.getInstance().updateMessage(id, values);
		}
	}
	/**
	 * 
	 * @return a new voice message of the same type.
	 */
	@Override
	protected IUMessage initiateNewMessage() {
		return new UVoiceMessage(getMessageType());
	}
	
	@Override
	protected IUMessage[]  initateUMessageArray(String[] aRecipients) {
		// The array's element type is UVoiceMessage, so storing any other IUMessage subtype in it
		// throws ArrayStoreException.
		return new UVoiceMessage[aRecipients.length];
	}
	@Override
	protected void copyAdditionalMemberVariables(IUMessage aMessage) {
		// This reads the copy, not this message. If the copy's send type is voice message, its
		// deposit type becomes MMS and its related id becomes its own id.
		UVoiceMessage voiceMessage = (UVoiceMessage) aMessage;
		if(voiceMessage.getMessageSendType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE){
			voiceMessage.setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
			voiceMessage.setRelatedId(voiceMessage.getId());
		}
	}
	
	@Override
	public void setMessageDepositType(int messageDepositType) {
		this.messageDepositType = messageDepositType;
	}

	@Override
	protected void populateAdditionalColumnsForType(Cursor aCursor) {
	}
	@Override
	protected Cursor getNativeMessage(long aNativeId) {

		// Returns every column of the native MMS row with this _id. Callers close the cursor.
		return EncoreApplication.getContext().getContentResolver()
				.query(uri, null, "_id=" + aNativeId, null, null);
	}

	@Override
	public boolean isCall() {
		return false;
	}

	@Override
	public int getIUMessageNotificationType() {
		return 2;
	}
	
	/**
	 * Processes the MMS attachments of this message and updates the
	 * attachment count in the DB.
	 */
	@Override
	public void handleAttachmentRetrivalAndAssignment(){
		// Only the voice-text type does any work. Every other type returns at once.
		if (messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
			Log.i(TAG,"handleAttachmentRetrivalAndAssignment nid: " + getNativeId());
			Context context = EncoreApplication.getContext();
			int numOfAttachments = 0;
			Cursor c = null;
			try {
				MutableBoolean isVoiceText = new MutableBoolean();
				numOfAttachments = MmsUtils
						.processAttachments(context, MBox.getInstance(),
								isVoiceText, this);

				// With no attachments the message is marked download-failed, and the row's ct_l
				// content location and native _id are saved through updateUrlLocation.
				if (numOfAttachments == 0) {
					setErrorType(IUMessage.MESSAGE_ERROR_DOWNLOAD_FAILED);
					c = context
							.getContentResolver()
							.query(Telephony.Mms.CONTENT_URI, new String[] { "ct_l", "_id", },
									"_id=" + getNativeId(), null, null);
					// Columns are requested in the order ct_l, _id, which matches indexes 0 and 1
					// below.
					if (c != null && c.moveToFirst()) {
						String contLocation = c.getString(0);
						MBox.getInstance().updateUrlLocation(getId(),
								contLocation, c.getLong(1));
					}
				} else {
					setErrorType(IUMessage.MESSAGE_ERROR_NO_ERROR);
				}

				// The count is set before updateMessage so the stored row carries it. The thread
				// update runs after the message update.
				setAttachmentCount(numOfAttachments);
				// Update message
				MBox.getInstance().updateMessage(this); 
				// Update thread
				MBox.getInstance().updateThreads(this, false, false);
				if (numOfAttachments > 0) {
					Log.v(
							TAG,"handleAttachmentRetrivalAndAssignment found attachments, reconcile CPM");
					CpmUtils.insertEntryToUnreconciledMsgs(this, null);
				}
			} catch (UInboxException e) {
				// Only UInboxException is caught, and it is logged. The finally block closes the
				// cursor if it was opened.
				Log.e(TAG, e);
			}finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	@Override
	public String getMMSMessageId() {
		String mMsgId = null;

		Cursor msgCursor = getNativeMessage(getNativeId());
		if (msgCursor != null) {
			try {
				// Read m_id only if the column exists
				if (msgCursor.getColumnIndex("m_id") >= 0){
					if (msgCursor.moveToFirst()) {
						mMsgId = msgCursor.getString(msgCursor
								.getColumnIndex("m_id"));
					}
				}
			} finally {
				msgCursor.close();
			}
		}
		return mMsgId;
	}

	@Override
	public long getMMSMessageIdTimeStamp() {
		long timestamp = -1L;
		String mmsMessageId = getMMSMessageId();
		// A null id or one under 10 characters returns -1 without parsing. Otherwise TimeDateUtils
		// parses the id as a date string.
		if (mmsMessageId != null && mmsMessageId.length() >= 10) {
			timestamp = TimeDateUtils.getTimestampForStringDate(mmsMessageId);
			Log.v(TAG,"getMMSMessageIdTimeStamp timestamp = " + timestamp);
		} else {
			Log.w(TAG, "getMMSMessageIdTimeStamp - none valid mms message id: " + mmsMessageId);
		}
		return timestamp;
	}
	
	

    @Override
    public String getAttachmentsList() {
        return getAttachmentsListForMMSSendType();
    }
}
