package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.model.ImapMessage;
import com.att.uinbox.protocol.alu.protocol.response.FetchHeadersResponse;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the UID, flags, date and sender of every message of the INBOX, adds the new ones to the
 * voicemail table, updates the read and skipped state of the known ones and removes the ones that
 * are no longer on the server.
 */
public class FetchHeadersOperation extends Operation {

	private static final String TAG = "FetchHeadersOperation";

	public FetchHeadersOperation(Context context) {
		super(context);
		type = OperationTypes.FETCH_HEADERS;
	}

	@Override
	public int execute() {
		String command = "ATT_VVM__ UID FETCH 1:* (UID FLAGS INTERNALDATE BODY.PEEK[HEADER.FIELDS (DATE FROM)])\r\n";
		ImapResponse response = executeIMAP4Command((byte) 6, command.getBytes());
		if (response.getResult() == 1) {
			Log.e(TAG, "fetch headers failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
		List<Long> serverUids = new ArrayList<Long>();
		for (ImapMessage message : ((FetchHeadersResponse) response).getMessagesList()) {
			serverUids.add(message.getUid());
			if (!table.updateOrInsertMessageToInbox(message)) {
				Log.e(TAG, "could not store " + message);
			}
		}
		table.deleteMessagesNotOnServer(serverUids);
		Log.d(TAG, "fetched " + serverUids.size() + " headers");
		EventsHelper.notifyUInboxUpdated(-1);
		return 1;
	}
}
