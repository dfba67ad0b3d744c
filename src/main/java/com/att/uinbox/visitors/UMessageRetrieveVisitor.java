/*
 * Fetches message content that is not yet local. For an MMS it reports a retrieve-in-progress
 * event and asks the message to retrieve and assign its attachments. On success it records the
 * message as unreconciled and reports success; on error it hands the native inbox URI to the
 * application's transaction service. Voice messages are fetched either from their MMS parts (voice
 * text) or from MetaSwitch, and the outcome is always written back as an error code with subtype
 * RECEIVED. SMS, call-log and video visits do nothing.
 */
package com.att.uinbox.visitors;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.db.AttachmentsTable;

/**
 * UMessageRetrieveVisitor - ConcreteVisitor class to implement the IVisitor interface.
 * <br>This visitor retrieves the MMS message and the
 * attachments from the MMS messages.
 *
 */
public class UMessageRetrieveVisitor implements IUMessageVisitor
{
	  private static final String TAG = "UMessageRetrieveVisitor";
      @Override
      public IVisitorResponse visit(USmsMessage nativeSmsMessage, IVisitObserver receiveObserver)
      {
    	//nothing to retrieve for SMS
    	return IVisitorResponse.defaultVisitorResponse;
      }

      @Override
      public IVisitorResponse visit(UMmsMessage nativeMmsMessage, IVisitObserver receiveObserver)
      {
    	  Log.i(TAG, "UMmsMessage visit message ID : "+ nativeMmsMessage.getId());
    	  Context context  = EncoreApplication.getContext();
    	  // The in-progress event is reported before retrieval, so listeners see the retrieve
    	  // state even when retrieval later fails.
    	  EventsHelper.reportSendStart(EncoreApplication.getContext(), nativeMmsMessage.getId(), "MMS", IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS);
		  nativeMmsMessage.handleAttachmentRetrivalAndAssignment();
    	  if (nativeMmsMessage.getErrorType() == IUMessage.MESSAGE_ERROR_NO_ERROR) {
    		 try {
				  // A failure to record the message as unreconciled is only logged; the success
				  // event is still reported.
				  CpmUtils.insertEntryToUnreconciledMsgs(nativeMmsMessage, null);
				} catch (UInboxException e) {
					Log.i(TAG, "UMmsMessage visit exception : "+ e);
				}
	    	  EventsHelper.reportSendSuccess(context, nativeMmsMessage.getId(), "MMS", true);
    	  }
    	  else
    	  {
    		  // On any retrieval error the native transaction service is started with the inbox
    		  // URI built from the native id, the internal messageId and type 1, and no success
    		  // event is sent.
    		  final Intent intent = new Intent(context, EncoreApplication.getTransactionServiceClass());
    		  intent.putExtra("uri", Telephony.Mms.Inbox.CONTENT_URI + "/" + nativeMmsMessage.getNativeId());
    		  intent.putExtra("messageId", nativeMmsMessage.getId());
    		  intent.putExtra("type",1);
    		  context.startService(intent);
    		  
    	  }
    	  
    	  return IVisitorResponse.defaultVisitorResponse;

      }
      
      /**
       * Call-log entries, like video below, have nothing to retrieve and the observer is not
       * notified.
       */
      @Override
	public void visit(UCallLogMessage callLogMessage,
			IVisitObserver receiveObserver) 
	{
		
	}

	@Override
	public IVisitorResponse visit(UVoiceMessage voiceMailMessage,
			IVisitObserver observer) 
	{
		Log.i(TAG, "UVoiceMessage visit. message ID : "+ voiceMailMessage.getId());
		Context context  = EncoreApplication.getContext();
		// err starts at 3, the value this method uses for failure; only a successful download sets
		// it to 0, so every exception path reports 3.
		int err = 3;
		try 
		{
			EventsHelper.reportSendStart(EncoreApplication.getContext(), voiceMailMessage.getId(), "VOICE", IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS);
			if(voiceMailMessage.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT)
			{
				Log.v(TAG, "Retreive Voice Text As MMS. START download attachment from mms. Voice Text message: "+ voiceMailMessage.toString());	
				voiceMailMessage.handleAttachmentRetrivalAndAssignment();
				Log.v(TAG, "Retreive Voice Text As MMS. END download attachment from mms. Voice Text message: "+ voiceMailMessage.toString());
				err = voiceMailMessage.getErrorType();
				// Any non-zero error type is collapsed to 3, e.g. an error type of 5 is reported
				// as 3.
				err = err == 0 ? 0 : 3;
			}
			else
			{		
				String attachLoc = MetaswitchUtils.getAttachmentForMessage(voiceMailMessage.getBackendID(),err, voiceMailMessage.getId());
				if (attachLoc == null)
				{
					Log.e(TAG, "visit()   attach location returned null");
				}
				else
				{
					// For /data/v/msg.amr this gives attachName msg.amr and suffix amr; a name
					// without a dot yields the whole name as the suffix, because lastIndexOf
					// returns -1.
					String attachName = attachLoc.substring(attachLoc.lastIndexOf('/') + 1);
					String fileSuffix = attachName.substring(attachName.lastIndexOf('.') + 1);

					// Create the attachment record for the downloaded file
					MBox mBox = MBox.getInstance();
					// Plain voice messages get the display name VoiceMsg.amr and other types keep
					// the downloaded file name; a result of -1 means no record was made and err
					// stays 3.
					long newVoiceMailAttachmentID = mBox.findOrCreateAttachment(-1, voiceMailMessage.getId(), -1, attachLoc, MetaSwitchSettings.convertSuffixToMimeType(fileSuffix), AttachmentsTable.TYPE_ATTACHMENT_METASWITCH, (voiceMailMessage.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) ? "VoiceMsg.amr": attachName); 
					if(newVoiceMailAttachmentID != -1)
					{
						err = 0;
						Log.i(TAG , "visit - new Voice-Mail attachment was received from Meta-Switch for Voice-Mail with ID: " + 
								voiceMailMessage.getId() +". Its application ID is: " + newVoiceMailAttachmentID);
					}
				}
			}			
		}
		catch (EncoreHTTPRequestHandlerException e) 
		{
			// Download exceptions are only logged; err keeps its failure value and the finally
			// block still reports it.
			Log.e(TAG , "Exception. visit - new Voice-Mail attachment was failed download: "+voiceMailMessage.getId(), e);
		}
		catch (UInboxException e) 
		{
			Log.e(TAG , "Exception.visit - new Voice-Mail attachment was failed download: "+voiceMailMessage.getId(), e);
		} 
		 finally
		 {
				// Runs on every path, so the message always leaves the in-progress state: the
				// event carries err and the row is updated with err and subtype RECEIVED.
				EventsHelper.reportSendSuccess(context, voiceMailMessage.getId(), "VOICE", true,err);
			try {
				MBox.getInstance().updateMessageErrAndSubType(voiceMailMessage.getId(), err, IUMessage.MESSAGE_SUBTYPE_RECEIVED);
			} catch (UInboxException e) {
				Log.e(TAG , "visit - new voice-message attachment was failed download: "+voiceMailMessage.getId(), e);
			}
		 }
		// Returns null rather than the default response, as the receive visitor's voice overload
		// does.
		return null;
	}
	
	@Override
	public void visit (UVideoMessage videoMessage, IVisitObserver receiveObserver) 
	{  
       
    }

}
