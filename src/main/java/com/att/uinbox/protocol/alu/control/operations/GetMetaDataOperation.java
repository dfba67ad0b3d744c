/*
 * Reads mailbox metadata entries with GETMETADATA over the open IMAP connection; the type given to
 * the constructor picks which entries execute asks for. getMetadata builds the command and
 * collects the reported values, save merges them into the metadata stored in the voicemail table,
 * and each branch then reports an IMAP result event. A network error (3) returns without any
 * event, while a refusal reports event 3. The greeting passed to the second constructor is needed
 * only by the existing-greeting check.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.data.GreetingFactory;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.utils.AluConstants;
import com.att.uinbox.syncmanager.EventsHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Reads mailbox metadata (RFC 5464 GETMETADATA): the greeting details, whether a greeting has a
 * recording, or the password length limits. The values are kept in the voicemail table's
 * metadata map and the screens are told through an IMAP result event.
 */
public class GetMetaDataOperation extends Operation {

	private static final String TAG = "GetMetaDataOperation";

	private Greeting greeting;

	public GetMetaDataOperation(Context context, OperationTypes type) {
		super(context);
		this.type = type;
	}

	public GetMetaDataOperation(Context context, OperationTypes type, Greeting greeting) {
		this(context, type);
		this.greeting = greeting;
	}

	@Override
	public int execute() {
		switch (type) {
		case GET_META_DATA_GREETINGS_DETAILS:
			return getGreetingsDetails();
		case GET_META_DATA_EXISTING_GREETING:
			return getExistingGreeting();
		case GET_META_DATA_PASSWORD:
			return getPasswordLength();
		default:
			Log.e(TAG, "unknown type " + type);
			return 2;
		}
	}

	private int getGreetingsDetails() {
		HashMap<String, String> values = new HashMap<String, String>();
		int result = getMetadata((byte) 9, values, AluConstants.METADATA_VARIABLES.GreetingTypesAllowed,
				AluConstants.METADATA_VARIABLES.ChangeableGreetings, AluConstants.METADATA_VARIABLES.GreetingType,
				AluConstants.METADATA_VARIABLES.MaxGreetingLength, AluConstants.METADATA_VARIABLES.MaxRecordedNameLength);
		if (result == 1) {
			ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
			// The greeting list is built from the merged map save returns, so values stored
			// earlier and not reported again this time still count.
			table.setGreetingList(GreetingFactory.createGreetings(context, save(values)));
			EventsHelper.notifyImapResult(1);
		} else if (result == 2) {
			EventsHelper.notifyImapResult(3);
		}
		return result;
	}

	/**
	 * A greeting that can't be recorded has no recording path, and so no recording.
	 */
	private int getExistingGreeting() {
		// Without a greeting or a recording path no command is sent: the check reports event 2 and
		// succeeds with the greeting's flag left as it was.
		String path = greeting == null ? null : greeting.getImapRecordingVariable();
		if (path == null) {
			EventsHelper.notifyImapResult(2);
			return 1;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		int result = getMetadata((byte) 13, values, path);
		if (result == 1) {
			// A NIL value is stored as null, so only a non-NIL entry marks the greeting as having
			// a recording.
			greeting.setHasExistingRecording(values.get(path) != null);
			EventsHelper.notifyImapResult(2);
		} else if (result == 2) {
			EventsHelper.notifyImapResult(3);
		}
		return result;
	}

	private int getPasswordLength() {
		HashMap<String, String> values = new HashMap<String, String>();
		int result = getMetadata((byte) 9, values, AluConstants.METADATA_VARIABLES.MinPasswordDigits,
				AluConstants.METADATA_VARIABLES.MaxPasswordDigits);
		if (result == 1) {
			save(values);
			EventsHelper.notifyImapResult(8);
		} else if (result == 2) {
			EventsHelper.notifyImapResult(3);
		}
		return result;
	}

	// The new values are added to the ones already known.
	private static HashMap<String, String> save(HashMap<String, String> values) {
		ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
		// Works on a copy of the stored map: new values replace old ones with the same key, and
		// other keys are kept.
		HashMap<String, String> metadata = new HashMap<String, String>(table.getMetadata());
		metadata.putAll(values);
		table.saveMetadata(metadata);
		return metadata;
	}

	/**
	 * Puts the value of each entry the server reports (null for NIL) in the map. Returns 1, 2 when
	 * the server refused, 3 on a network error.
	 */
	private int getMetadata(byte transaction, HashMap<String, String> values, String... paths) {
		// Paths are joined by single spaces, e.g. paths A and B give "ATT_VVM__ GETMETADATA INBOX
		// (A B)".
		StringBuilder command = new StringBuilder("ATT_VVM__ GETMETADATA INBOX (");
		for (int i = 0; i < paths.length; i++) {
			command.append(i == 0 ? "" : " ").append(paths[i]);
		}
		command.append(")\r\n");
		ImapResponse response = executeIMAP4Command(transaction, command.toString().getBytes());
		if (response.getResult() == 1) {
			Log.e(TAG, "get metadata failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		for (List<Object> line : response.getUntaggedResponses()) {
			// Metadata lines have the keyword at index 1 and the list of alternating entry names
			// and values at index 3; a literal value arrives as bytes and is read as UTF-8.
			if (line.size() >= 4 && "METADATA".equalsIgnoreCase(String.valueOf(line.get(1)))
					&& line.get(3) instanceof List) {
				List<?> entries = (List<?>) line.get(3);
				for (int i = 0; i + 1 < entries.size(); i += 2) {
					Object value = entries.get(i + 1);
					values.put(String.valueOf(entries.get(i)), value instanceof byte[]
							? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value);
				}
			}
		}
		Log.d(TAG, type + " metadata: " + values.keySet());
		return 1;
	}
}
