package com.att.uinbox.protocol.alu.protocol.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one tagged IMAP command: the result (0 tagged OK, 1 tagged NO or BAD, 2 network
 * error), the text after the status, and the untagged responses that came before the tagged line,
 * each parsed into a list of tokens (String atoms and quoted strings, null for NIL, byte[] for
 * literals, List for parenthesized lists).
 */
public class ImapResponse {

	private int result;
	private String description;
	private List<List<Object>> untaggedResponses = new ArrayList<List<Object>>();

	public ImapResponse() {
		this(2);
	}

	public ImapResponse(int result) {
		this(result, null);
	}

	public ImapResponse(int result, String description) {
		this.result = result;
		this.description = description;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<List<Object>> getUntaggedResponses() {
		return untaggedResponses;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [result=" + result + ", description=" + description
				+ ", untagged=" + untaggedResponses.size() + "]";
	}
}
