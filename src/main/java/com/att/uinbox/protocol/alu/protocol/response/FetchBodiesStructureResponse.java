/*
 * Carries an IMAP result code together with a list of body structures, which callers fill through
 * the list the getter hands back.
 */
package com.att.uinbox.protocol.alu.protocol.response;

import com.att.uinbox.protocol.alu.protocol.BodyStructure;

import java.util.ArrayList;

public class FetchBodiesStructureResponse extends ImapResponse {

	protected ArrayList<BodyStructure> bodyStructureList = new ArrayList<BodyStructure>();
	
	public FetchBodiesStructureResponse() {
		super();
	}
	public FetchBodiesStructureResponse(int result) {
		super(result);
	}
	/**
	 * Returns the field itself, so adding to it changes this response.
	 */
	public ArrayList<BodyStructure> getBodyStructureList() {
		return bodyStructureList;
	}
}
