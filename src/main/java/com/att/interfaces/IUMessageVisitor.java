package com.att.interfaces;

import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;

/**
 * One visit overload per message type. Call-log and video visits return void, so callers get no
 * IVisitorResponse for them and must not expect one.
 */
public interface IUMessageVisitor {
	
	/**
	 * @param mmsmessage
	 * @return
	 * IVisitorResponse
	 */
	IVisitorResponse visit(UMmsMessage mmsmessage,IVisitObserver observer);
	
	/**
	 * @param smsMessage
	 * @return
	 * IVisitorResponse
	 */
	IVisitorResponse visit(USmsMessage smsMessage,IVisitObserver observer);
	
	
	/**
	 * @param voiceMessage
	 * @return
	 * IVisitorResponse
	 */
	IVisitorResponse visit(UVoiceMessage voiceMessage,IVisitObserver observer);
	
	
	/**
	 * @param callLog
	 * void
	 */
	void visit(UCallLogMessage callLog,IVisitObserver observer);
	
	
	/**
	 * @param videoMmsMessage
	 * void
	 */
	void visit(UVideoMessage videoMmsMessage,IVisitObserver observer);
}
