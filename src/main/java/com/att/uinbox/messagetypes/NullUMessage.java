/*
 * Null-object message that stands in where no real message exists. Its getters return fixed
 * placeholders: id 0, type -1, sender "NULL SENDER" and a modified time 2000 ms after the epoch.
 * accept returns the default response without calling the visitor, and the copy, array,
 * new-message and native-lookup hooks either do nothing or return null.
 */
package com.att.uinbox.messagetypes;

import android.database.Cursor;

import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.ui.UInboxException;

import java.util.Date;

public class NullUMessage extends IUMessage {
	/**
	 * Shared instance returned by getInstance; the constructors stay public, so other instances
	 * can also exist.
	 */
	public static final NullUMessage INSTANCE = new NullUMessage();
	public static NullUMessage getInstance() {
		return INSTANCE;
	}
	public NullUMessage() {
		super();
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public int getMessageType() {
		// The factory's cursor path maps type -1 to the SMS branch, so a stored row carrying this
		// type is read back as a USmsMessage.
		return -1;
	}

	public NullUMessage(Cursor msgCursor) throws IllegalArgumentException, UInboxException { // for DB retrival
		super(msgCursor);
	}

	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor,
			IVisitObserver aVisitObserver) {
		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	protected IUMessage[] initateUMessageArray(String[] messageSplit) {
		return null;
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return null;
	}
	@Override
	protected void copyAdditionalMemberVariables(IUMessage aUMessage){
	}    

	@Override
	public String getSender() {
		return "NULL SENDER";
	}

	@Override
	public Date getModified() {
		return new Date(2000);
	}

	@Override
	protected void populateAdditionalColumnsForType(Cursor aMsgCursor) {
	}

	@Override
	protected Cursor getNativeMessage(long iUMessageNativeId){
		return null;		
	}

	@Override
	public int getIUMessageNotificationType() {
		return 0;
	}
	@Override
	public boolean isCall() {
		return false;
	}
}
