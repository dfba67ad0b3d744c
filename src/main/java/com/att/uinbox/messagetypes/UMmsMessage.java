package com.att.uinbox.messagetypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.MutableBoolean;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.MmsUtils;

import java.util.ArrayList;
import com.att.uinbox.db.MessagesTable;

/**
 * This class represents an MMS message.
 * @see IUMessage
 */
public class UMmsMessage extends IUMessage 
{
	private static final String TAG = "UMmsMessage";
	
	public static final String CONTROLLER_KEY_MMS = "Mms";
	
    public int messageType;
    
    private static final Uri uri  = Telephony.Mms.CONTENT_URI;
    
    private static final int MMS_CONTACT_TYPE_SENDER = 0x89;   // decimal 137
    
    private static final int MESSAGE_BOX_INBOX = 1;
    
	private String metaSwitchMMSMessageId;
    
    
	/**
	 * Constructor
	 * @param nativeId
	 */
	public UMmsMessage(long nativeId)
	{
		super(nativeId);
		messageType = IUMessage.MESSAGE_TYPE_MMS;
	}


	/**
	 * Constructor
	 *
	 */
	public UMmsMessage()
	{
		super();
		messageType = IUMessage.MESSAGE_TYPE_MMS;
		metaSwitchMMSMessageId = null;
	}

	
	/**
	 * Constructor
	 * @param backendId
	 */
	public UMmsMessage(String backendId)
	{
		super(backendId);
		messageType = IUMessage.MESSAGE_TYPE_MMS;
		metaSwitchMMSMessageId = null;
	}

	
	/**
	 * Constructor
	 * @param cur
	 * @throws IllegalArgumentException
	 * @throws UInboxException
	 */
    public UMmsMessage(Cursor cur) throws IllegalArgumentException, UInboxException
    {
    	super(cur);
    	metaSwitchMMSMessageId = null;
		messageType = IUMessage.MESSAGE_TYPE_MMS;
    }
	
	
	/**
	 * This method accepts the visitor design pattern.
	 * 
	 * @param aVisitor - A reference to an IUMessageVisitor type.
	 * @param someObserver - A reference to an IVisitObserver object.
	 * @return An IVisitorResponse object is returned.
	 * @see IVisitObserver
	 */
	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor, IVisitObserver someObserver) 
	{
		return aVisitor.visit(this, someObserver);
	}	
	
	
	/**
	 * This method returns the message type
	 * @return int
	 */
	@Override
	public int getMessageType() 
	{
		// This is initialised to 102 by every constructor. It can change to 100 after attachment
		// handling.
		return messageType;
	}
	
	
	@Override
	protected IUMessage[] initateUMessageArray(String[] participants)
	{
		// Sized to the participant count; the entries start as null.
		return new UMmsMessage[participants.length];
	}


	/**
	 * Creates a new UMmsMessage object.
	 * @return a pointer to a new UMmsMessage object.
	 */
	@Override
	protected IUMessage initiateNewMessage() 
	{
		return new UMmsMessage();
	}
	
	
	/**
	 * Base class will copy all the base members to the new object.
	 * @param newMmsMessageObj - a pointer to the new UMmsMessage object.
	 */
	@Override
	protected void copyAdditionalMemberVariables(IUMessage newMmsMessageObj)
	{
		// Currently there are no additional members
		
		return;
	}
	
	
	/**
	 * Changes DB properties to an "In Progress" state
	 */
	@Override
	public void initiateSendAndDepositType()
	{
		ContentValues values = new ContentValues();
		
		changeInnerStateToSendInProgress();
		fillWithSendInProgressValues(values);
		
		int sendType = IUMessage.MESSAGE_TYPE_MMS;
		int depositType = IUMessage.MESSAGE_TYPE_MMS;

		boolean isMultiRecipients = isMultiRecipients();
		
		// The group check must come before the plain multi-recipient check. Otherwise group
		// messages would get type 106. A single recipient keeps 102.
		if(isMultiRecipients && isGroupMode() && !isForceBroadcast()) 
		{
			sendType = IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP;
			depositType = IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP;
		}
		else if(isMultiRecipients)
		{
			sendType = IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST;
			depositType = IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST;
		}
		
		setMessageSendType(sendType);
		setMessageDepositType(depositType);

		// These are added to the values already filled with the send-in-progress columns, so one
		// updateMessage call writes both sets.
		values.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, sendType);
		values.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, depositType);
		values.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
		MBox.getInstance().updateMessage(id, values);
	}

	
	/**
	 * This is called from base class while populating data from a cursor.
	 * this methods fill mms specific data from inbox. (that was not written to DB,
	 * yet) 
	 * @param cur - the cursor of inbox
	 * @see IUMessage#IUMessage(Cursor)
	 */
	@Override
	protected void populateAdditionalColumnsForType(Cursor cur)
	{
		// The provider stores the MMS date in seconds while setModified takes milliseconds. For
		// example, 5 becomes 5000.
		long msgDate = cur.getLong(cur
				.getColumnIndex(Telephony.BaseMmsColumns.DATE)) * 1000;

		setModified(msgDate);

		String subject = cur.getString(cur
				.getColumnIndex(Telephony.BaseMmsColumns.SUBJECT));

		String body = resolveText(getNativeId());

		// Only a subject containing "wrote:" is prepended to the body. For example, subject "A
		// wrote:" with body "hi" gives "A wrote: hi".
		if (!TextUtils.isEmpty(subject) && subject.contains("wrote:"))
		{
			body = subject + " " + body;
		}

		setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
		setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
		
		setText(body);
		setSubject(subject);
		
		// Determine message direction 
		boolean isIncoming = cur.getLong(cur.getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_BOX)) == MESSAGE_BOX_INBOX;
		 
		Context context = EncoreApplication.getContext();
		
		String sender = resolveSender(context, getNativeId());  
		ArrayList<String> receivers = resolveRecipients(context, getNativeId());
 
		setAddresses(isIncoming, sender, receivers);
	}
		
	
	/* 
	 * Returns the subject of the native message; falls back to the stored
	 * subject if the native one is missing or empty.
	 */
	@Override
	public String getSubjectFromNative()
	{
		Cursor cursor = null;
		String subject = null;

		try
		{
			cursor = getNativeMessage(getNativeId());
			// The stored subject is used when there is no native row, when the native subject is
			// empty, or when any exception occurs.
			if (cursor == null || cursor.getCount() == 0)
			{
				subject = super.getSubject();
			}
			else
			{
				int subjIndex = cursor.getColumnIndex(Telephony.BaseMmsColumns.SUBJECT);
				if(subjIndex < 0)
				{
					subjIndex = 0;
				}
			
				if(cursor != null && cursor.moveToFirst())
				{
					subject = cursor.getString(subjIndex);
				}
				
				Log.v(TAG, "subject = " + subject);
				
				if (TextUtils.isEmpty(subject))
					subject = super.getSubject();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getSubject exception=" + e.getMessage(), e);
			subject = super.getSubject();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return subject;
	}
	
	
	/**
	 * Returns the MMS unique message id.
	 * 
	 * If a Metaswitch MMS message id was set, it is returned. Otherwise the id is
	 * read from the native message: the message id for outgoing messages, and the
	 * transaction id without its first 2 characters for incoming messages.
	 */
	@Override
	public String getMMSMessageId() 
	{	
		String messageIdStr = null;
		
		Cursor cursorByNativeId = null;
		
		// A Metaswitch id set through setMetaSwitchMmsMessageId takes precedence, and the native
		// provider is not queried at all.
		if ( metaSwitchMMSMessageId != null ) 
		{
			
			Log.v(TAG, "getMMSMessageId calculate metaswitch hash flow, return MMS message id " + metaSwitchMMSMessageId);
			Log.v(TAG, "MMS - MsgId: MsW MMS message id " + metaSwitchMMSMessageId + " (backend_id=" + getBackendID() + ")");
			messageIdStr = metaSwitchMMSMessageId;
			return messageIdStr;
		}
		
		
		long searchNativeId = getNativeId();			
		
		try 
		{
			cursorByNativeId = getNativeMessage(searchNativeId);	
						
			if (cursorByNativeId == null) 
			{
				Log.v(TAG, "MMS - MsgId: Native MMS message id could not be found, cursor is null (native_id=" + searchNativeId + ")");
				return null;
			}
			// Outgoing messages read MESSAGE_ID and incoming ones read TRANSACTION_ID. A missing
			// column, no row, or an empty result returns null.
			if (isOutgoingDirection()) 
			{
				// case 1 - SENT MMS - using Native Message ID
				int msgIdColumnIdx = cursorByNativeId.getColumnIndex(Telephony.Mms.MESSAGE_ID);
				if ( msgIdColumnIdx < 0 )
				{
					Log.v(TAG, "MMS - MsgId: Native MMS message id could not be found, MESSAGE_ID column is missing (native_id=" + searchNativeId + ")");
					return null;
				}
				
				if(cursorByNativeId.moveToFirst()) 
				{
					messageIdStr = cursorByNativeId.getString(msgIdColumnIdx);
					Log.v(TAG, "MMS - MsgId: Outgoing Message - Native MMS message id " + messageIdStr + " (native_id=" + searchNativeId + ")");
				}
			} 
			else  
			{  
				// case 2 - RCVD MMS - using Native Transaction ID 
				
				int trIdColumnIdx = cursorByNativeId.getColumnIndex(Telephony.Mms.TRANSACTION_ID);
				if ( trIdColumnIdx < 0 ) 
				{
					Log.v(TAG, "MMS - MsgId: Native MMS message id could not be found, TRANSACTION_ID column is missing (native_id=" + searchNativeId + ")");
					return null;
				}
				
				if (cursorByNativeId.moveToFirst()) 
				{
					String trId = cursorByNativeId.getString(trIdColumnIdx);
					Log.v(TAG, "MMS - MsgId: Incoming Message - Native MMS transaction id "  + trId + " (native_id=" + searchNativeId + ")");
					
					if ( TextUtils.isEmpty(trId)) 
						return null;

					// Drops the first two characters of the transaction id, so "ab1234" becomes
					// "1234". An empty or null transaction id returns null before this line.
					messageIdStr = trId.substring(2);  // Remove 2 chars from the begining.
					Log.v(TAG, "MMS - MsgId: Native MMS transaction id after removing the first 2 characters: " + messageIdStr + " (native_id=" + searchNativeId + ")");			
				}

			}
		    if ( TextUtils.isEmpty(messageIdStr)) 
		    	return null;
		    Log.v(TAG, "MMS - MsgId: Native final messageId="  + messageIdStr + " (native_id=" + searchNativeId + ")");	
		}
		finally
		{
			if (cursorByNativeId != null)
				cursorByNativeId.close(); 
		}
		
			
		return messageIdStr;
	}


	@Override
	protected Cursor getNativeMessage(long nativeId)
	{
		// nativeId is a long, so the selection is a plain numeric match on _ID.
		final String clause = Telephony.Mms._ID + "=" +  nativeId;
		
		return EncoreApplication.getContext()
								 .getContentResolver()
								 .query(uri, null, clause , null, null);
	}

	
	/**
	 * This method retrieves a message text from MMS parts.
	 *  
	 * @param msgId msg id in MMS
	 * @return the text message
	 */
	private String resolveText(long msgId) 
	{
		Context context = EncoreApplication.getContext();
		
		StringBuilder resultBuf = new StringBuilder();
		
		Cursor cursor = null;
		
		try 
		{
			// Only text/plain parts are read. Blank parts are skipped and the rest are joined with
			// single spaces.
			cursor =context.getContentResolver().query( Uri.parse("content://mms/"
						+ msgId + "/part"), null, "ct='text/plain'", null, null);
			
			if(cursor == null) return resultBuf.toString();
			
			while (cursor.moveToNext()) 
			{
				String text = cursor.getString(cursor.getColumnIndex("text"));
				if(text == null || TextUtils.isEmpty(text.trim())) continue;
				if(!TextUtils.isEmpty(resultBuf))
					resultBuf.append(" ");
				resultBuf.append(text);
			}
		}
		catch(Exception e)
		{
				Log.e(TAG,"resolveText exception: " + e.getMessage(), e);
		}
		finally
		{
			if(cursor != null) cursor.close();
		}
		
		return resultBuf.toString();
	}

	
	/**
	 * This method is Resolving the sender (originator) number from an msg id.
	 * 
	 * @param msgId
	 * @return originator number
	 */
	private String resolveSender(Context context, long msgId) 
	{
		// This is returned unchanged when no address row has the sender type. If several rows have
		// that type, the last one wins.
		String sender = "Pr:";
			
		Uri uriAddr = Uri.parse("content://mms/" + msgId + "/addr");
		Cursor cursor = null;

		try 
		{
			cursor = context.getContentResolver().query(uriAddr, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst())
			{
				int originIdx = cursor.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS);
				int typeIdx = cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE);

				do 
				{
					String address = cursor.getString(originIdx);

					// Check unknown private caller and filter email address 
					// prefix
					address = ContactUtils.checkUnknownPrivateCaller(address);
					address = ContactUtils.extractAddresFromEmailFormat(address);

					if (cursor.getInt(typeIdx) == MMS_CONTACT_TYPE_SENDER) 
					{
						sender = address;
					}
				} 
				while (cursor.moveToNext());
			}
		}  
		finally 
		{
			if (cursor != null) cursor.close();
		}
		
		return sender;
	}
	
	
	private ArrayList<String> resolveRecipients(Context context, long msgId)
	{
		Cursor cursor = null;
		ArrayList<String> originator = new ArrayList<String>(); 

		Uri uriAddr = Uri.parse("content://mms/" + msgId + "/addr");
		
		try
		{
			cursor = context.getContentResolver().query(uriAddr, null, null, null, null);
			
			if (cursor == null) return originator;

			while (cursor.moveToNext())
			{
				String str = cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS));

				int type = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE));

				// Sender-type rows are skipped. Duplicates are compared after normalization, so
				// two raw forms of one address are kept once, in first-seen order.
				if (type != MMS_CONTACT_TYPE_SENDER)
				{
					str = ContactUtils.checkUnknownPrivateCaller(str);
					str = ContactUtils.extractAddresFromEmailFormat(str);
					if (!originator.contains(str))
					{
						originator.add(str);
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "resolveRecipients exception: " + e.getMessage(), e);
		}
		finally
		{
			if(cursor!=null)
				cursor.close();
		}
		
		return originator;
	}

	
	/**
	 * Retrieves the attachments of this message and updates its state accordingly.
	 */
	@Override
	public void handleAttachmentRetrivalAndAssignment() 
	{
		Log.i(TAG,"handleAttachmentRetrivalAndAssignment nid: " + getNativeId());
		
		Context context = EncoreApplication.getContext();
		Cursor cursor = null;

		try 
		{
			boolean isSubjTextFromMms2Sms = MetaswitchUtils.isVoiceMessageToMMSSubject(getSubjectFromNative());
			MutableBoolean isVoiceMsg = new MutableBoolean();
			int attachSize = MmsUtils.processAttachments(context,MBox.getInstance(),isVoiceMsg,this);
			// With zero attachments, the error state is written both to this object and to the DB.
			// The content location and native id are also stored, so the message can be fetched
			// again later.
			if (attachSize == 0)
			{
				Log.e(TAG,"Could not retrieve attachments of mms message " + this.toString());
				setErrorType(IUMessage.MESSAGE_ERROR_DOWNLOAD_FAILED);
				setMessageStatus(IUMessage.Status.HIDDEN);

				ContentValues values = new ContentValues();
				values.put(MessagesTable.KEY_ERROR_TYPE, IUMessage.MESSAGE_ERROR_DOWNLOAD_FAILED);
				values.put(MessagesTable.KEY_MESSAGE_STATUS, IUMessage.Status.HIDDEN);

				MBox.getInstance().updateMessage(getId(), values);

				cursor = context.getContentResolver().query(
						Telephony.Mms.CONTENT_URI,
						new String[] { Telephony.Mms.CONTENT_LOCATION, Telephony.Mms._ID },
						Telephony.Mms._ID + "=" + getNativeId(), 
						null, 
						null);
				if(cursor != null && cursor.moveToFirst())
				{
					MBox.getInstance().updateUrlLocation(
							getId(),
							cursor.getString(0),
							cursor.getLong(1));
				}
			}
			else
			{
				setErrorType(IUMessage.MESSAGE_ERROR_NO_ERROR);
			}
			
			setAttachmentCount(attachSize);

			MBox.getInstance().updateMessage(this);
			
			// The message becomes type 100 only when processAttachments flagged voice content and
			// the native subject matched the voice-to-MMS pattern. The subject is read before
			// attachments are processed.
			if (isVoiceMsg.value && isSubjTextFromMms2Sms)
			{
				MBox.getInstance().updateMessageType(getId(), IUMessage.MESSAGE_TYPE_VOICE_TEXT);
				messageType = IUMessage.MESSAGE_TYPE_VOICE_TEXT; 
			}
			MBox.getInstance().updateThreads(this,false, false);
			
			// Messages that already have a backend id are never queued for CPM reconciliation.
			if(getBackendID() != null)
			{
				return;
			}
			
			// Only messages with at least one attachment are queued for reconciliation.
			if(attachSize > 0)
			{
				Log.v(TAG,"handleAttachmentRetrivalAndAssignment found attachments, reconcile CPM");
				CpmUtils.insertEntryToUnreconciledMsgs(this, null);
			}
		}
		catch (UInboxException e) 
		{
			Log.e(TAG, e);
		} 
		finally
		{
			if(cursor!=null)
				cursor.close();
		}
	}


	public int getAttachmentsCountFromNative()
	{
		final long id = getNativeId();
		Cursor cursor = null;
		int attachmentNum = 0;
		
		try 
		{
			Context context = EncoreApplication.getContext();
			
			Uri uriPart = Uri.parse("content://mms/" + id + "/part");
			
			cursor =context.getContentResolver().query(uriPart, null, null, null, null);
			
			if (cursor == null) return attachmentNum;
			
			// Every part row is counted, not only text/plain ones. A null cursor or no rows gives
			// 0.
			if (cursor.moveToNext())
					attachmentNum = cursor.getCount();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return attachmentNum;
	}
	

	@Override
	public boolean isCall() {
		return false;
	}
	
	
	/**
	 * get Notification Type. 
	 */
	@Override
	public int getIUMessageNotificationType() {
		return 3;
	}
	
	
	public void setMetaSwitchMmsMessageId(String MsMMSid)
	{
		metaSwitchMMSMessageId = MsMMSid;
	}
}
