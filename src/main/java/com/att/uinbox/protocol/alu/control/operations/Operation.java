package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.protocol.ImapHandler;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;

/**
 * One job of the voicemail IMAP queue. execute() runs it over the open connection and returns
 * 1 success, 2 failure, 3 network error or 4 nothing to do (see ImapOperationsQueue).
 */
public abstract class Operation {

	public enum OperationTypes {
		LOGIN, SELECT_INBOX, FETCH_HEADERS, FETCH_BODIES, TUI_SKIP, DELETE, VALIDATE_PASSWORD,
		XCHANGE_TUI_PASSWORD, SEND_GREETING, GET_META_DATA_GREETINGS_DETAILS,
		GET_META_DATA_EXISTING_GREETING, GET_META_DATA_PASSWORD, SET_META_DATA_GENERAL,
		SET_META_DATA_GREETING_TYPE, SET_META_DATA_PASSWORD
	}

	protected Context context;
	protected OperationTypes type;

	public Operation(Context context) {
		this.context = context;
	}

	public abstract int execute();

	public OperationTypes getType() {
		return type;
	}

	/**
	 * @return true if the operation can be enqueued when login credentials are missing
	 */
	public boolean canBeEnqueueWithNoCredentials() {
		return false;
	}

	/**
	 * Sends one command; a network error (result 2) also tells the queue that the connection is
	 * gone, so its next round connects and logs in again.
	 */
	protected ImapResponse executeIMAP4Command(byte transaction, byte[] command) {
		ImapResponse response = ImapHandler.getInstance(context).executeImapCommand(transaction, command);
		if (response.getResult() == 2) {
			ImapOperationsQueue.getInstance().notifyDisconnect();
		}
		return response;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + type + "]";
	}
}
