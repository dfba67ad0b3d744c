/*
 * Uploads a recorded greeting file, read wholly into memory, as the value of a metadata entry.
 * SETMETADATA announces the byte count as a literal, and only when the server accepts that does
 * the second command send the audio followed by the closing parenthesis and line end. Success
 * reports event 6, a refusal or an unreadable file reports event 7, and a network error returns 3
 * with no event.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a recorded greeting as the value of its recording metadata entry: SETMETADATA with a
 * literal, whose bytes follow the server's continuation.
 */
public class SendGreetingOperation extends Operation {

	private static final String TAG = "SendGreetingOperation";

	private final String greetingVariable;
	private final String greetingFilePath;

	/**
	 * @param greetingType
	 *            the metadata path that holds the recording of the greeting
	 * @param greetingFilePath
	 *            the recorded file
	 */
	public SendGreetingOperation(Context context, String greetingType, String greetingFilePath) {
		super(context);
		type = OperationTypes.SEND_GREETING;
		this.greetingVariable = greetingType;
		this.greetingFilePath = greetingFilePath;
	}

	@Override
	public int execute() {
		byte[] audio;
		try {
			audio = readFile(new File(greetingFilePath));
		} catch (IOException e) {
			Log.e(TAG, "can't read " + greetingFilePath, e);
			EventsHelper.notifyImapResult(7);
			return 2;
		}
		// For example, a 5000-byte file announces {5000}, and the next command sends 5003 bytes,
		// the audio plus ")\r\n".
		String request = "ATT_VVM__ SETMETADATA INBOX (" + greetingVariable + " {" + audio.length + "}\r\n";
		ImapResponse response = executeIMAP4Command((byte) 10, request.getBytes());
		if (response.getResult() == 0) {
			byte[] data = new byte[audio.length + 3];
			System.arraycopy(audio, 0, data, 0, audio.length);
			System.arraycopy(")\r\n".getBytes(), 0, data, audio.length, 3);
			response = executeIMAP4Command((byte) 11, data);
		}
		// After a refused first command, response still holds that refusal, so the audio is never
		// sent and the refusal branch runs.
		if (response.getResult() == 0) {
			Log.d(TAG, "greeting uploaded to " + greetingVariable);
			EventsHelper.notifyImapResult(6);
			return 1;
		} else if (response.getResult() == 1) {
			Log.e(TAG, "greeting upload refused: " + response.getDescription());
			EventsHelper.notifyImapResult(7);
			return 2;
		}
		return 3;
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads until read returns no bytes; finally closes the stream even when a read
			// throws.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
