package com.att.uinbox.protocol.alu.protocol.response;

import com.att.uinbox.protocol.alu.model.ImapMessage;

import java.util.ArrayList;

public class FetchHeadersResponse extends ImapResponse {

	/**
	 * No constructor below assigns this field, so it stays null unless a subclass sets it.
	 */
	protected ArrayList<ImapMessage> messagesList;

	public FetchHeadersResponse(int result) {
		super(result);
	}

	public FetchHeadersResponse() {
		super();
	}

	public FetchHeadersResponse(int result, ImapMessage message) {
		super(result);
	}
}
