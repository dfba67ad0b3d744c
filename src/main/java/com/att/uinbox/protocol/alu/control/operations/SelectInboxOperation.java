package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.utils.VoicemailLimitUtils;

import java.util.List;

/**
 * Selects the INBOX and keeps the number of messages the server reports for it.
 */
public class SelectInboxOperation extends Operation {

	private static final String TAG = "SelectInboxOperation";

	private int serverNumberOfMessage = 0;

	public SelectInboxOperation(Context context) {
		super(context);
		type = OperationTypes.SELECT_INBOX;
	}

	/**
	 * Returns 1 when the inbox holds messages, 4 when it is empty, 2 when the server refused and
	 * 3 on a network error.
	 */
	@Override
	public int execute() {
		ImapResponse response = executeIMAP4Command((byte) 2, "ATT_VVM__ SELECT INBOX\r\n".getBytes());
		if (response.getResult() == 1) {
			Log.e(TAG, "select inbox failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		for (List<Object> line : response.getUntaggedResponses()) {
			if (line.size() == 3 && "EXISTS".equalsIgnoreCase(String.valueOf(line.get(2)))) {
				serverNumberOfMessage = Integer.parseInt(String.valueOf(line.get(1)));
			}
		}
		Log.d(TAG, "INBOX holds " + serverNumberOfMessage + " messages");
		VoicemailLimitUtils.setNumberOfMessageWithMessagesFromServer(serverNumberOfMessage);
		return serverNumberOfMessage == 0 ? 4 : 1;
	}

	public int getServerNumberOfMessage() {
		return serverNumberOfMessage;
	}
}
