/*
 * Sets one metadata entry with SETMETADATA and, on success, adds the value to the table's metadata
 * map. started and canceled are read and written only under the object's lock, so cancelExecute
 * can stop the operation only before execute begins; a canceled one sends nothing, reports nothing
 * and returns 1. A greeting-type change reselects greetings and a password change is saved in
 * settings, each reporting an event; other types report none.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Sets one mailbox metadata entry (RFC 5464 SETMETADATA): the greeting in use, the TUI password
 * or any other entry.
 */
public class SetMetaDataOperation extends Operation {

	private static final String TAG = "SetMetaDataOperation";

	private final String metaDataToSet;
	private final String metaDataValue;
	private boolean started = false;
	private boolean canceled = false;

	public SetMetaDataOperation(Context context, OperationTypes type, String metaDataToSet, String metaDataValue) {
		super(context);
		this.type = type;
		this.metaDataToSet = metaDataToSet;
		this.metaDataValue = metaDataValue;
	}

	/**
	 * Cancels the operation if it has not started; it then sends nothing.
	 *
	 * @return true if the operation was canceled
	 */
	public synchronized boolean cancelExecute() {
		// After start has run, cancel fails and returns false; a repeated cancel before that still
		// returns true.
		if (!started) {
			canceled = true;
		}
		return canceled;
	}

	private synchronized boolean start() {
		started = true;
		return !canceled;
	}

	@Override
	public int execute() {
		if (!start()) {
			Log.d(TAG, "canceled, nothing sent");
			return 1;
		}
		// Backslashes are escaped before quotes, so the backslash added for a quote is not
		// doubled: a"b\c is sent as "a\"b\\c".
		String command = "ATT_VVM__ SETMETADATA INBOX (" + metaDataToSet + " \""
				+ metaDataValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\")\r\n";
		ImapResponse response = executeIMAP4Command((byte) 12, command.getBytes());
		// Result 0 maps to 1, a refusal (1) to 2 and anything else to 3, which returns before the
		// map or any event is touched.
		int result = response.getResult() == 0 ? 1 : response.getResult() == 1 ? 2 : 3;
		if (result == 3) {
			return result;
		}
		if (result == 2) {
			Log.e(TAG, type + " refused: " + response.getDescription());
		} else {
			HashMap<String, String> metadata = new HashMap<String, String>(MBox.getInstance().getALUMessagesDB().getMetadata());
			metadata.put(metaDataToSet, metaDataValue);
			MBox.getInstance().getALUMessagesDB().saveMetadata(metadata);
		}
		switch (type) {
		case SET_META_DATA_GREETING_TYPE:
			if (result == 1) {
				selectGreeting();
			}
			EventsHelper.notifyImapResult(result == 1 ? 4 : 5);
			break;
		case SET_META_DATA_PASSWORD:
			if (result == 1) {
				try {
					MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(metaDataValue);
				} catch (Exception e) {
					Log.e(TAG, "failed to save password.", e);
				}
			}
			EventsHelper.notifyImapResult(9, result);
			break;
		default:
			break;
		}
		return result;
	}

	private void selectGreeting() {
		List<Greeting> greetings = MBox.getInstance().getALUMessagesDB().getGreetingList();
		if (greetings != null) {
			for (Greeting greeting : greetings) {
				greeting.setIsSelected(greeting.getOriginalType().name().equals(metaDataValue));
			}
		}
	}
}
