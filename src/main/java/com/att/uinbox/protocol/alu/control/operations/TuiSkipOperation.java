/*
 * Sets the TUI-skipped flag on the server, in one UID STORE command, for the messages the table
 * lists as not yet skipped, then records in the table the UIDs the store response reports as
 * skipped.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.model.ImapMessageDo;
import com.att.uinbox.protocol.alu.protocol.ImapHandler;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.protocol.response.StoreResponse;

/**
 * Flags the voicemails the app already holds as TUI skipped on the server, so the phone's
 * telephone interface does not announce them again.
 */
public class TuiSkipOperation extends Operation {

	private static final String TAG = "TuiSkipOperation";

	public TuiSkipOperation(Context context) {
		super(context);
		type = OperationTypes.TUI_SKIP;
	}

	@Override
	public int execute() {
		ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
		ImapMessageDo[] messages = table.getUnSkippedMessages();
		// A null list means there is nothing to skip and counts as success without a command.
		if (messages == null) {
			Log.d(TAG, "nothing to skip");
			return 1;
		}
		StringBuilder command = new StringBuilder("ATT_VVM__ UID STORE ");
		// UIDs are comma-joined, e.g. 3, 7 and 9 give "UID STORE 3,7,9 +FLAGS (...)".
		for (int i = 0; i < messages.length; i++) {
			command.append(i == 0 ? "" : ",").append(messages[i].getUid());
		}
		command.append(" +FLAGS (").append(ImapHandler.TUI_SKIPPED_FLAG).append(")\r\n");
		ImapResponse response = executeIMAP4Command((byte) 14, command.toString().getBytes());
		if (response.getResult() == 1) {
			Log.e(TAG, "TUI skip failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		table.updateTuiskipped(((StoreResponse) response).getSkippedUids());
		return 1;
	}
}
