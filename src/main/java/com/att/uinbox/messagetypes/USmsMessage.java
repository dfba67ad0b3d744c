/*
 * Represents an SMS in the unified inbox. It can be built from a native Telephony SMS row, a
 * native id or a backend id through the IUMessage constructors, and newDraft creates it as a new
 * text. When it is read from the native store, populateAdditionalColumnsForType normalises the
 * address and turns browser and push senders into one web-messages address with a hex-decoded
 * body. Before a send, initiateSendAndDepositType picks the send and deposit types (SMS, MMS,
 * group MMS or a broadcast variant) from the recipient count, the group and broadcast flags, the
 * text length, the segment count and any attachments, then writes that choice through MBox. When
 * the choice involves MMS, the text is also stored as a text/plain attachment, except on a resend.
 */
package com.att.uinbox.messagetypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.MutableString;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.SmsUtils;
import com.att.uinbox.syncmanager.SmsReceiverService;

import java.util.Date;
import com.att.uinbox.db.MessagesTable;

public class USmsMessage extends IUMessage {
	
	/**
	 * Lower-case sender prefixes that mark a native push or web message. handleWapPushMessage
	 * tests them with startsWith against the lower-cased address, so "WAP Push Service" matches
	 * the last one.
	 */
	private static final String NATIVE_PUSH_SENDER_PUSH_MSG = "push message";
	private static final String NATIVE_PUSH_SENDER_BROWSER_MSG = "browser message";
	private static final String NATIVE_PUSH_SENDER_WEB_MSG = "web message";
	private static final String NATIVE_PUSH_SENDER_WEBMSG = "webmessage";
	private static final String NATIVE_PUSH_SENDER_WAP_PUSH = "wap push";
	public static final String CONTROLLER_KEY_SMS = "Sms";
	/**
	 * A single-recipient text of this many characters or more is always sent as MMS. The MMS
	 * length condition holds only strictly between MIN_LENGTH_SMS_MESSAGE and this value.
	 */
	public static final int MAX_LENGTH_SMS_MESSAGE = 1024;
	/**
	 * Value of the native "type" column for a received message. Only this value makes
	 * populateAdditionalColumnsForType pass true as the first flag of
	 * setSMSMMSSubTypeAndRecipients.
	 */
	public static final int ANDROID_MESSAGE_TYPE_INBOX = 1;
	public static final int MIN_LENGTH_SMS_MESSAGE = 306;
    /**
     * A multi-recipient text that fails the length condition stays an SMS broadcast only below
     * this segment count: 5 segments stays SMS, 6 goes MMS.
     */
    private static final int LONG_LENGTH_SMS_MESSAGE = 6;
	/**
	 * getNativeMessage queries this provider with an _id selection.
	 */
	private static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;

	/**
	 * Create an empty message.
	 */
	public USmsMessage() {
	}

	/**
	 * Create a message from a cursor.
	 * 
	 * @param aCursor
	 * @throws IllegalArgumentException
	 */
	public USmsMessage(Cursor aCursor) throws IllegalArgumentException, UInboxException{
		super(aCursor);
	}
	
	/**
	 * Create a message based on nativeId.
	 * 
	 * @param aNativeId
	 */
	public USmsMessage(long aNativeId) {
		super(aNativeId);
	}
	
	/**
	 * Create a message based on backendId.
	 * 
	 * @param aBackendId
	 */
	public USmsMessage(String aBackendId) {
		super(aBackendId);
	}
	
	/**
	 * Double dispatch: the visitor's overload for USmsMessage runs, and its response is returned
	 * unchanged.
	 */
	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor, IVisitObserver aObserver) {
		return aVisitor.visit(this, aObserver);
	}

	/***
	 * Returns a new draft SMS message.
	 * @param destination set the recipients for the new message
	 * @param text set the text for the new message
	 * @param isGroup not used
	 * @return a new draft sms message
	 */
	public  static IUMessage newDraft(String destination, String text,
			boolean isGroup) {

		// A draft starts with READ status, not favourite, and a modified time of the current epoch
		// milliseconds.
		int status = IUMessage.Status.READ;

		IUMessage msgResult = new USmsMessage();
		// The first flag is false because a draft is not an inbox message.
		// populateAdditionalColumnsForType passes this flag as type == inbox.
		msgResult.setSMSMMSSubTypeAndRecipients(false, true, destination);
		msgResult.setMessageStatus(status);
		msgResult.setFavourite(false);
		msgResult.setText(text);
		msgResult
				.setModified(new Date().getTime());

		return msgResult;
	}
	
	@Override
	public int getMessageType(){
		return IUMessage.MESSAGE_TYPE_SMS;
	}

	/**
	 * The element type is IUMessage, not USmsMessage, so the array can also hold the UMmsMessage
	 * that initiateNewMessage(String) returns for an address containing '@'.
	 */
	@Override
	protected IUMessage[]  initateUMessageArray(String[] aRecipients) {
		return new IUMessage[aRecipients.length];
	}

	/**
	 * 
	 * @return an mms message for an email recipient, else an sms message.
	 */
	@Override
	protected IUMessage initiateNewMessage(String destination) {
		// An '@' anywhere in the destination counts as an email address. "a@b" gives a
		// UMmsMessage, while "5551234" gives a USmsMessage.
		if (destination.contains("@")) {
					return new UMmsMessage();
		} else {
					return new USmsMessage();
		}
	}

	/**
	 * USmsMessage declares no instance fields of its own, so there is nothing extra to copy.
	 */
	@Override
	protected void copyAdditionalMemberVariables(IUMessage aMessage) {		
	}

	/**
	 * The test is a case-sensitive search for the literal "wrote:" anywhere in the text. "He
	 * wrote: hi" returns true, but "WROTE:" does not.
	 */
	public boolean isFW(){
		boolean isFW = false;

		isFW    = this.getText().contains("wrote:");
		
		return isFW;
	}

	/**
	 * Stores the whole text as a text/plain attachment named enclong.txt under this message's id,
	 * and raises the in-memory attachment count by one. Null or empty text adds nothing. Callers
	 * that persist KEY_ATTACHMENT_COUNT read the count after this call, so this call must run
	 * first.
	 */
	private void addTextToMessageAsAttach() {
		if ((getText() != null) && (getText().length() > 0)) {
			MBox.getInstance().addTextAttachment(new StringBuffer(getText()),
					getId(), -1L , "text/plain",
					"enclong.txt");

			setAttachmentCount(getAttachmentCount() + 1);
		}
	}

	/**
	 * Returns every column of the single native SMS row with this _id. The caller must close the
	 * cursor.
	 */
	@Override
	protected Cursor getNativeMessage(long aNativeId) {

		return EncoreApplication.getContext().getContentResolver()
				.query(CONTENT_URI, null, "_id=" + aNativeId, null, null);
	}


	@Override
	protected void populateAdditionalColumnsForType(Cursor aCursor) {
		// Every message loaded this way starts as UNREAD, whatever the native row holds.
		setMessageStatus(IUMessage.Status.UNREAD);
		// Body and address are wrapped in MutableString so that handleWapPushMessage can replace
		// both in place.
		MutableString body = new MutableString(
				aCursor.getString(aCursor.getColumnIndex("body")));
		
		long dateInMilis = aCursor.getLong(aCursor.getColumnIndex("date"));
			setModified(dateInMilis);
		
		// The address passes the private-caller check first and email-format extraction second.
		// The push-prefix test then runs on the result.
		String contact_address = aCursor.getString(aCursor
				.getColumnIndex("address"));
		// Check whether the address is an unknown/private caller
		contact_address = ContactUtils
				.checkUnknownPrivateCaller(contact_address);
		contact_address = ContactUtils
				.extractAddresFromEmailFormat(contact_address);
		MutableString address = new MutableString(contact_address);

		// This must run before setText and setSMSMMSSubTypeAndRecipients, so that the rewritten
		// body and address are the ones stored.
		handleWapPushMessage(address, body);

		setText(body.value);

		// Only type 1 counts as inbox. Every other native type passes false as the first flag.
		int androidType = aCursor.getInt(aCursor.getColumnIndex("type"));

		// Update the subtype
		setSMSMMSSubTypeAndRecipients(androidType == ANDROID_MESSAGE_TYPE_INBOX, false, address.value);
	}
	
	/**
	 * This method verifies whether the message is web/push/browser message
	 * and formats it as our standard web message.
	 * @param address
	 * @param body
	 */
	private void handleWapPushMessage(MutableString address, MutableString body) {
		// The prefix test uses a lower-cased copy. The address itself is replaced only when a
		// prefix matches.
		String tmpAddress = address.value.toLowerCase();
		Context mContext = EncoreApplication.getContext();

		if (tmpAddress.startsWith(NATIVE_PUSH_SENDER_BROWSER_MSG)
				|| tmpAddress.startsWith(NATIVE_PUSH_SENDER_WEB_MSG)
				|| tmpAddress.startsWith(NATIVE_PUSH_SENDER_WEBMSG)
				|| tmpAddress.startsWith(NATIVE_PUSH_SENDER_PUSH_MSG)
				|| tmpAddress.startsWith(NATIVE_PUSH_SENDER_WAP_PUSH)) {
			address.value = mContext.getString(R.string.web_messages_for_db);
			// Check if we already have an http in the URL and decode the
			// hex body only if not
			if (!body.value.contains(mContext.getString(R.string.http))) {
				// A body that already contains the http resource string is kept as it is.
				// Otherwise each pair of characters is read as one hex byte, so "0a1f" gives bytes
				// 10 and 31.
				int len = body.value.length();
				String tmp = body.value.toLowerCase();

				// The array is sized to the character count. At two characters per byte, only the
				// first len/2 entries (rounded up) are filled, and the rest stay zero when the
				// array is passed on.
				byte[] data = new byte[len];
				char c1 = 0;
				char c2 = 0;
				for (int i = 0, k = 0; i < len; ) {
					c1 = tmp.charAt(i++);

					// For an odd length the last character is paired with char 0, whose hex digit
					// value is -1. A trailing "c" therefore yields 12*16-1 = 191.
					if (i < len)
						c2 = tmp.charAt(i++);
					else
						c2 = 0;

					// Character.digit returns -1 for a character that is not hex. The sum is
					// truncated to a byte, so "ff" gives 240+15 = 255, which is stored as -1.
					short n1 = (short)(Character.digit(c1, 16) * 16);
					short n2 = (short)Character.digit(c2, 16);
					data[k++] = (byte)(n1 + n2);
				}
				// The whole array goes to parseWapData, and its result becomes the body.
				body.value = SmsReceiverService.parseWapData(data);
			}
		}
	}

	@Override
	public void initiateSendAndDepositType() {
		// The send-in-progress state is applied in memory and to values first. Each branch then
		// makes one updateMessage call that writes this state together with the chosen types.
		ContentValues values = new ContentValues();

		boolean hasMultipleRecipients = isMultiRecipients();
        // The segment count is computed before any text attachment is added, and only the
        // multi-recipient branch outside group mode reads it.
        int numberOfTextMessages = SmsUtils.calculateSMSCountForText(this);
		// errorType 1 is treated as a resend, which skips addTextToMessageAsAttach in every branch
		// that would otherwise attach the text.
		boolean isResend = errorType == 1;
		changeInnerStateToSendInProgress();
		fillWithSendInProgressValues(values);

		// Both types default to SMS. Only the final single-recipient branch keeps these defaults.
		int messageSendType = IUMessage.MESSAGE_TYPE_SMS;
		int messageDepositType = IUMessage.MESSAGE_TYPE_SMS;
		int messageLen = getText().length();

		// If the send_large_sms_as_sms setting is on (default off), the condition is false.
		// Otherwise it holds for 307 to 1023 characters: 500 gives true, while 306 and 1024 give
		// false.
		boolean MMSLengthCondition;
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				"send_large_sms_as_sms", false))
			MMSLengthCondition = false;
		else
			MMSLengthCondition = messageLen > MIN_LENGTH_SMS_MESSAGE 
					&& messageLen < MAX_LENGTH_SMS_MESSAGE ? true : false;

		// With several recipients in group mode and no forced broadcast, the message always goes
		// as group MMS, whatever its length.
		if (hasMultipleRecipients && isGroupMode() && !isForceBroadcast()) {
			// group chat
			messageSendType = IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP;
			messageDepositType = IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP;
			setMessageSendType(messageSendType);
			setMessageDepositType(messageDepositType);
			if(!isResend){
				// Adding text as an attachment for mms sending condition
				addTextToMessageAsAttach();
			}
			values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, messageSendType);
			values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, messageDepositType);
			values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
			MBox.getInstance().updateMessage(id, values);
		}
		else if (hasMultipleRecipients) {
			// With several recipients outside group mode, the text is attached in every branch,
			// even when the message goes out as 109; a resend already has it.
			if(!isResend){
				addTextToMessageAsAttach();
			}
			// Long text: the send type is MMS broadcast, but the deposit type recorded is SMS
			// broadcast.
			if(MMSLengthCondition) {
				messageSendType = IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST;
				messageDepositType = IUMessage.MESSAGE_SEND_TYPE_SMS_BROADCAST;
				setMessageSendType(messageSendType);
				setMessageDepositType(messageDepositType);
				values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, messageSendType);
				values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, messageDepositType);
				values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
				MBox.getInstance().updateMessage(id, values);
                //case of short length message.
			} else{
				// Here SMS broadcast requires both fewer than 6 segments and getRecipients() not
				// containing "@". Failing either gives MMS broadcast for both types.
				if((numberOfTextMessages < LONG_LENGTH_SMS_MESSAGE)
                        && ! getRecipients().contains("@")
                        ) {
					messageSendType = IUMessage.MESSAGE_SEND_TYPE_SMS_BROADCAST;
					messageDepositType = IUMessage.MESSAGE_SEND_TYPE_SMS_BROADCAST;
				} else {
					messageSendType = IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST;
					messageDepositType = IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST;
				}
				setMessageSendType(messageSendType);
				setMessageDepositType(messageDepositType);
				values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, messageSendType);
				values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, messageDepositType);
				values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
				MBox.getInstance().updateMessage(id, values);
			}
		} else {
			// single recipient
			Log.d("IUMessage", "hasAttachment "+hasAttachment);
			// One recipient with 1024 or more characters, or with any attachment, gets MMS for
			// both send and deposit.
			if((messageLen >= MAX_LENGTH_SMS_MESSAGE) || hasAttachment) {
				Log.d("IUMessage", "messageLen "+messageLen+">= MAX_LENGTH_SMS_MESSAGE "+MAX_LENGTH_SMS_MESSAGE);
				if(!isResend){
					addTextToMessageAsAttach();
				}
				Log.d("IUMessage", "setMessageDepositType as MESSAGE_TYPE_MMS");
				Log.d("IUMessage", "setMessageSendType as MESSAGE_TYPE_MMS");
				messageDepositType = IUMessage.MESSAGE_TYPE_MMS;
				messageSendType = IUMessage.MESSAGE_TYPE_MMS;
				setMessageDepositType(messageDepositType);
				setMessageSendType(messageSendType);
				values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, messageSendType);
				values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, messageDepositType);
				values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
				MBox.getInstance().updateMessage(id, values);
			}else{
				///case of short length message.
				if(MMSLengthCondition) {
					// One recipient with 307 to 1023 characters, when the setting allows it: the
					// text is attached and the send type is MMS.
					if(!isResend){
						addTextToMessageAsAttach();
					}
					Log.d("IUMessage", "---setMessageDepositType as MESSAGE_TYPE_MMS");
					Log.d("IUMessage", "---setMessageSendType as MESSAGE_TYPE_SMS");
					setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
					setMessageDepositType(IUMessage.MESSAGE_TYPE_SMS);
					values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, IUMessage.MESSAGE_TYPE_MMS);
					values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, IUMessage.MESSAGE_TYPE_MMS);
					values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
					MBox.getInstance().updateMessage(id, values);
				} else {
					// an email recipient or too many parts: send as MMS
                    if((getRecipientsAsArray()[0].indexOf("@")>0)
                            || (SmsUtils.calculateSMSCountForText(this) > SmsUtils.getMaxSms())) {
                        // Reached when the first recipient has '@' after its first character, or
                        // when the text needs more than SmsUtils.getMaxSms() segments. This branch
                        // does not write an attachment count.
                        if(!isResend){
                            addTextToMessageAsAttach();
                        }
                        setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
                        setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
                        values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, IUMessage.MESSAGE_TYPE_MMS);
                        values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, IUMessage.MESSAGE_TYPE_MMS);
                        MBox.getInstance().updateMessage(id, values);
                    }else{
						//short msg and short length as SMS.
						setMessageSendType(messageSendType);
						setMessageDepositType(messageDepositType);
						values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, messageSendType);
						values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, messageDepositType);
						MBox.getInstance().updateMessage(id, values);
					}
				}
			}
		}
	}

	@Override
	public boolean isCall() {
		return false;
	}

	@Override
	public int getIUMessageNotificationType() {
		return 3;
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return null;
	}

}
