/*
 * Read-only progress report for one message: its id, message kind, current sending or upload
 * sub-state, and a percentage, as received by IVisitObserver.reportProgress.
 */
package com.att.interfaces;

public interface IProgressInformation {
   
   enum MessageTypes{ CALL_LOG_RECORD,SMS,MMS ,VOICE}

   public enum MessageSendingSubStates {
	 INITIAL,
	 DRAFT,
	 SENDING_ATTACHMENTS,
	 SENT_ATTACHMENTS,
	 SENDING,
	 SENT,
	 UPLOADING_ATTACHMENTS,
	 UPLOADED_ATTACHMENTS,
	 UPLOADING_MESSAGE,
	 UPLOADED_MESSAGE,
	 FINAL};

   long getMessageId();

   MessageTypes getMessageType();

   MessageSendingSubStates getSendSubState();

   int getPercentage();
}
