package com.att.uinbox.visitors;

import android.database.Cursor;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ApplicationSettings;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.NativeUtils;

/**
 * UMessageReadVisitor - ConcreteVisitor class to implement the IVisitor interface.
 * <br>This visitor marks the messages as read/unread.
 *
 */
public class UMessageReadVisitor implements IUMessageVisitor
{
	private static final String TAG = "UMessageReadVisitor";
	
	@Override
	public IVisitorResponse visit(USmsMessage nativeSmsMessage, IVisitObserver readObserver) 
	{
		boolean isRead = visit((IUMessage)nativeSmsMessage);
		// A native id of 0 or less means there is no native row, so only the internal store and
		// server are updated.
		if(nativeSmsMessage.getNativeId() > 0)
			NativeUtils.setSmsMessageReadState(EncoreApplication.getContext(),nativeSmsMessage, isRead);
		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	public IVisitorResponse visit(UMmsMessage nativeMmsMessage, IVisitObserver readObserver) 
	{
		boolean isRead = visit((IUMessage)nativeMmsMessage);
		if(nativeMmsMessage.getNativeId() > 0)
			NativeUtils.setMmsMessageReadState(EncoreApplication.getContext(),nativeMmsMessage, isRead);
		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	public IVisitorResponse visit(UVoiceMessage voiceMailMessage, IVisitObserver readObserver) 
	{
		boolean isRead = visit((IUMessage)voiceMailMessage);
		// This runs only when the message became read. A change to unread never reaches the
		// getALUMessagesDB check.
		if(isRead && ApplicationSettings.isAluVoicemailCos() && AluUtils.isVoiceMailEnabled())
		{
			Log.d(TAG,"visit UVoiceMessage: ALU VM status was changed to read, going to check if need to delete from ALU");
			Cursor cursor=null;
			
			try
			{
				cursor = MBox.getInstance().getALUMessagesDB().getMessageCursorByEncoreId(voiceMailMessage.getId());
				if(cursor!=null && cursor.moveToFirst())
				{
					boolean readInAlu = (cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
					long uid = cursor.getLong(cursor.getColumnIndex("uid"));
					Log.d(TAG, "visit UVoiceMessage: message read status in ALU is "+readInAlu+" message UID = "+uid);
					// Per the log text, a row that is still unread means the change came from this
					// app, so the message is deleted there. A row already read needs nothing.
					if(!readInAlu)
					{
						Log.d(TAG,"visit UVoiceMessage: ALU VM read status was changed by Encore - going to delete from ALU!!!");
						AluUtils.deleteFromALU(voiceMailMessage.getId());
					}
					else
					{
						Log.d(TAG,"visit UVoiceMessage: ALU VM read status was changed by TUI - no need to delete from ALU.");
					}
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, e);
			} 
			finally
			{
				// Closing in finally keeps the cursor from leaking when the query or deleteFromALU
				// throws.
				if (cursor != null) cursor.close();
		    }
	
		}
		return null;
	}

	@Override
	public void visit(UCallLogMessage callLogMessage, IVisitObserver readObserver) 
	{
		boolean isRead = visit((IUMessage)callLogMessage);
		if(callLogMessage.getNativeId() > 0)
			NativeUtils.setCallLogMessageReadState(EncoreApplication.getContext(),callLogMessage, isRead);
	}

	@Override
	public void visit(UVideoMessage videoMessage, IVisitObserver readObserver) 
	{       
		boolean isRead = visit((IUMessage)videoMessage);
		NativeUtils.setCallLogMessageReadState(EncoreApplication.getContext(),videoMessage, isRead);
	}


	/**
	 * Shared step for every message type. Only status 400 counts as read; any other status marks
	 * the message unread. The local store is updated first, then the server. Exceptions are logged
	 * and swallowed, so the computed state is still returned.
	 */
	private boolean visit(IUMessage message) 
	{
		Log.i(TAG, "visit");
		boolean isRead = false;
		if(message.getMessageStatus() == IUMessage.Status.READ)
		{
			isRead = true;
		}
		
		MBox inbox = MBox.getInstance();
		long messageID = message.getId();
		try
		{
			inbox.markAsRead(message.getId(), isRead);
			
			// A system-deleted message skips the server call and returns true whatever its status,
			// so the callers then write read=true to the native store.
			if(message.isSystemDeleted())
			{
				//there's not point of marking as read a deleted message from servers
				//just clear the flags
				inbox.clearSyncFlag(messageID,2);
				return true;
			}
					
			boolean markAsReadResult = MetaswitchUtils.setMessageReadState(message,isRead);
			// If the server update fails, sync flag 2 is set both on the object and in the store.
			// On success the flag is cleared.
			if(markAsReadResult == false)
			{
				message.setSyncFlags(2);
				inbox.updateMessageSyncFlags(messageID,2);
			}
			else
			{
				inbox.clearSyncFlag(messageID,2);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e);
		}
		return isRead;
	}

}
