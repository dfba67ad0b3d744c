/*
 * Video-call variant for HQ data calls that reuses UVideoMessage's cursor and native-id
 * construction. It overrides only the message type, the copy target made by initiateNewMessage,
 * and the notification type. It also overrides accept, which passes this object to the visitor so
 * that the overload for this class is chosen.
 */
package com.att.uinbox.messagetypes;

import android.database.Cursor;

import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.ui.UInboxException;

public class UHqDataMessage extends UVideoMessage {
	public static final String CONTROLLER_KEY_HQ = "HQController";
	
	public UHqDataMessage() {
		super();
	}

	public UHqDataMessage(Cursor aMsgCursor) throws IllegalArgumentException, UInboxException {
		super(aMsgCursor);
	}
	
	public UHqDataMessage(long nativeId)  {
		super(nativeId);
	}
	
	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor,
			IVisitObserver aVisitObserver)
	{
		aVisitor.visit(this, aVisitObserver);
		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	public int getMessageType() {
		return IUMessage.MESSAGE_TYPE_HQ_DATA_CALL;
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return new UHqDataMessage();
	}
	
    @Override
	public int getIUMessageNotificationType()
	{
    	return 6;
	}
    
}
