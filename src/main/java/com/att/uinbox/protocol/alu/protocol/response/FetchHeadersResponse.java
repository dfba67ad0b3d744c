/*
 * Carries an IMAP result code plus the messages fetched with it. Messages enter through the
 * one-message constructor or addMessage, and are read back through the list the getter returns.
 */
package com.att.uinbox.protocol.alu.protocol.response;

import com.att.uinbox.protocol.alu.model.ImapMessage;

import java.util.ArrayList;

public class FetchHeadersResponse extends ImapResponse {

	protected ArrayList<ImapMessage> messagesList = new ArrayList<ImapMessage>();

	public FetchHeadersResponse(int result) {
		super(result);
	}

	public FetchHeadersResponse() {
		super();
	}

	/**
	 * A null message is still added, giving a one-entry list.
	 */
	public FetchHeadersResponse(int result, ImapMessage message) {
		super(result);
		messagesList.add(message);
	}

	public ArrayList<ImapMessage> getMessagesList() {
		return messagesList;
	}

	public void addMessage(ImapMessage message) {
		messagesList.add(message);
	}
}
