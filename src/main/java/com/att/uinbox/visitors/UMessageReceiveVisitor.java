/*
 * Copies each incoming message into the internal store through
 * NativeUtils.resolveMessageIntoInternalDB and tells the supplied observer the outcome as a
 * RECEIVE action. An MMS whose subject matches the voice-to-MMS subject and which has a part named
 * Voice_Text.amr is rebuilt as a voice-text UVoiceMessage and sent through the voice overload
 * instead of being stored as an MMS. Other MMS are stored and reported as failed when they have no
 * attachments, so the observer can download them. Spam-service replies and zero-length uncompleted
 * calls get the special handling described below.
 */
package com.att.uinbox.visitors;

import android.database.Cursor;
import android.net.Uri;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitObserver.VisitorAction;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.NativeUtils;
import com.att.uinbox.protocol.SpamUtils;

/**
 * UMessageReceiveVisitor - ConcreteVisitor class to implement the IVisitor interface.
 * <br>This visitor copies received messages from the outside
 * message store into the Encore internal store, so that the Encore
 * application does not rely on the OS's SMS/MMS database.
 *
 */
public class UMessageReceiveVisitor implements IUMessageVisitor
{
	private static final String TAG = "UMessageReceiveVisitor";
	@Override
	public IVisitorResponse visit (USmsMessage nativeSmsMessage, IVisitObserver receiveObserver) 
	{
		NativeUtils.resolveMessageIntoInternalDB(nativeSmsMessage,null);
		receiveObserver.messageActionSucseeded(VisitorAction.RECEIVE, nativeSmsMessage);
		
		// The spam check runs only after the SMS has been stored and reported, so a spam reply is
		// still announced to the observer; it is deleted only while the MetaSwitch reply counter
		// is above zero, and kept when the counter is 0.
		if(SpamUtils.INSTANCE.isSpamServiceReplyMessage(nativeSmsMessage.getText()))
		{
			//spam service reply: delete it while reply messages are expected
			if(MetaSwitchSettings.INSTANCE.getSpamReplyMessageCounter() > 0)
			{
				SpamUtils.INSTANCE.delete(nativeSmsMessage,true);
			}
		}
		
		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	public IVisitorResponse visit(UMmsMessage nativeMmsMessage, IVisitObserver receiveObserver) 
	{  
		// Detection reads the native MMS provider before anything is written, because a voice-text
		// MMS must not be stored as an MMS at all.
		if(isVoiceTextMessage(nativeMmsMessage))
		{
			Log.v(TAG, "START Receive MMS As Voice Text. message: "+ nativeMmsMessage.toString());
			handleMMSMessageAsVoiceText(nativeMmsMessage, receiveObserver);	
			Log.v(TAG, "END Receive MMS As Voice Text. message: "+ nativeMmsMessage.toString());
		}
		else
		{
			Log.v(TAG, "resolveMessageIntoInternalDB from visit UMmsMessage type=" + nativeMmsMessage.getMessageType());
			NativeUtils.resolveMessageIntoInternalDB(nativeMmsMessage,null);
			// An MMS with zero attachments is stored but reported through messageActionFailed with
			// its internal id, which the observer treats as a request to download the content.
			if(nativeMmsMessage.getAttachmentCount() > 0)
			{
				receiveObserver.messageActionSucseeded(VisitorAction.RECEIVE, nativeMmsMessage);
			}
			else
			{
				//we don't have any attachments for this MMS.
				//let's download it
				receiveObserver.messageActionFailed(VisitorAction.RECEIVE, nativeMmsMessage.getId());
			}
		}
		
		return IVisitorResponse.defaultVisitorResponse;
	}
	
	private void handleMMSMessageAsVoiceText(UMmsMessage nativeMmsMessage, IVisitObserver receiveObserver)
	{
		final UVoiceMessage voiceTextMessage = ConvertMMSMessgeToVoiceTextMessage(nativeMmsMessage);
		// Dispatches to the UVoiceMessage overload, which stores the converted message and reports
		// success; that overload's null return is ignored here.
		visit(voiceTextMessage, receiveObserver);
	}

	/**
	 * Builds a new voice-text message from the MMS, copying status, subtype, modified time,
	 * parties, text, native id and the native subject, marking both deposit and send types as MMS
	 * and clearing the sync flags to 0.
	 */
	private UVoiceMessage ConvertMMSMessgeToVoiceTextMessage(UMmsMessage nativeMmsMessage) 
	{
		Log.v(TAG, "Receive MMS As Voice Text. START Convert MMS to voice text. MMS message: "+ nativeMmsMessage.toString());
		
		//create a new voice text message object

		UVoiceMessage voiceMailMessage = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_TEXT);
		
		//set all relevant fields:
		voiceMailMessage.setMessageStatus(nativeMmsMessage.getMessageStatus());
		voiceMailMessage.setSubType(nativeMmsMessage.getSubType());
		voiceMailMessage.setModified(nativeMmsMessage.getModified());
		voiceMailMessage.setSender(nativeMmsMessage.getSender());
		voiceMailMessage.setRecipients(nativeMmsMessage.getRecipients());
		voiceMailMessage.setText(nativeMmsMessage.getText());
		voiceMailMessage.setNativeId(nativeMmsMessage.getNativeId());
		voiceMailMessage.setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
		voiceMailMessage.setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
		voiceMailMessage.setSyncFlags(0);
		voiceMailMessage.setSubject(nativeMmsMessage.getSubjectFromNative());
		
		Log.v(TAG, "Receive MMS As Voice Text. END Convert MMS to voice text. Voice Text message: "+ voiceMailMessage.toString());
		return voiceMailMessage;
	}

	/**
	 * True only when the subject matches and a part named Voice_Text.amr exists; the content
	 * provider is queried only after the subject has matched.
	 */
	private boolean isVoiceTextMessage(IUMessage nativeMmsMessage) 
	{
		boolean isVoiceText = false;
		String subjectFromNative = nativeMmsMessage.getSubjectFromNative();
		boolean isVoiceTextSubject = MetaswitchUtils.isVoiceMessageToMMSSubject(subjectFromNative);
		long messageID = nativeMmsMessage.getNativeId();
		
		if(isVoiceTextSubject)
		{
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			final Uri partURI = Uri.parse("content://mms/"+messageID+"/part");
			Cursor cursor = EncoreApplication.getContext().getContentResolver().query(partURI, null, selection, selectionArgs, sortOrder);
			if(cursor != null)
			{
				try 
				{
					if(cursor.moveToFirst())
					{
						do
						{	
							// The content-location column cl is tried first and name is the
							// fallback; the comparison is exact and case-sensitive, so
							// voice_text.amr would not match.
							String atachmentName = cursor.getString(cursor.getColumnIndex("cl"));
							if(atachmentName == null)
								atachmentName = cursor.getString(cursor.getColumnIndex("name"));
							
							if(atachmentName != null && atachmentName.equals("Voice_Text.amr"))
							{
								Log.v(TAG, "MMS is voice Text. message Id: "+ messageID);
								isVoiceText = true;
								break;
							}
						}while(cursor.moveToNext());
					}
				} 
				finally
				{
					// The cursor is closed in finally, both after the break on a match and if a
					// column lookup throws.
					cursor.close();
				}
			}
		}
		// The non-short-circuit & changes nothing: isVoiceText can only become true inside the
		// subject branch, so the result equals isVoiceText.
		return isVoiceText & isVoiceTextSubject;
	}

	@Override
	public IVisitorResponse visit(UVoiceMessage voiceTextMessage, IVisitObserver receiveObserver) 
	{
		long threadID = voiceTextMessage.getThreadId();
		// A thread id of -1 or below means there is no thread yet, so the filter database is
		// resynced only for an existing thread and always before the message is stored.
		if(threadID > -1)
		{
			MBox inbox = MBox.getInstance();
			inbox.resyncFilterDb(threadID);
		}
		Log.v(TAG, "resolveMessageIntoInternalDB from visit UVoiceMessage type=" 
				+ voiceTextMessage.getMessageType());
		NativeUtils.resolveMessageIntoInternalDB(voiceTextMessage,null); 
		receiveObserver.messageActionSucseeded(VisitorAction.RECEIVE, voiceTextMessage);
		
		// Unlike the SMS and MMS overloads this returns null rather than the default response, so
		// callers must accept null.
		return null;
	}
	
	@Override
	public void visit (UVideoMessage videoMessage, IVisitObserver receiveObserver) 
	{
		NativeUtils.resolveMessageIntoInternalDB(videoMessage,null); 		
		receiveObserver.messageActionSucseeded(VisitorAction.RECEIVE, videoMessage);		
	}
	
	/*
	 * Received calls with 0 seconds duration are not stored as messages.
	 */
	@Override
	public void visit(UCallLogMessage callLogMessage, IVisitObserver dataChangeObserver) 
	{
		// Both conditions are required: a zero-second call with any other subtype, or an
		// uncompleted call lasting 3 seconds, is still stored and reported.
		if((callLogMessage.getCallDuration()==0) && (callLogMessage.getSubType()==IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED))
		{
			Log.i(TAG, "visit() type: " + callLogMessage.getMessageType() + " Duration: "+ callLogMessage.getCallDuration());
		}
		else
		{
			NativeUtils.resolveMessageIntoInternalDB(callLogMessage,null);
			dataChangeObserver.messageActionSucseeded(VisitorAction.RECEIVE, callLogMessage);
		}
	}
		
	

}
