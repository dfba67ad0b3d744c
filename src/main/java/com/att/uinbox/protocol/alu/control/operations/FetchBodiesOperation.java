/*
 * Downloads voicemail content in two passes over the open IMAP connection: the audio of each
 * message the table lists as lacking it, then the text part of each message still without text,
 * skipping messages pending deletion. Each message's BODYSTRUCTURE is read by fetchParts, then
 * each wanted part by fetchPart, which leaves the decoded bytes in lastBody for the caller to read
 * at once. Only a run in which every message returned 1 clears the sync-in-process flag.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.model.ImapMessageDo;
import com.att.uinbox.protocol.alu.protocol.BodyStructure;
import com.att.uinbox.protocol.alu.protocol.response.FetchBodiesStructureResponse;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.utils.file.FileCloserTask;
import com.att.uinbox.protocol.alu.utils.file.FileWriterTask;
import com.att.uinbox.protocol.alu.utils.file.MessageFileWriter;
import com.att.uinbox.protocol.alu.watson.WatsonHandler;
import com.att.uinbox.syncmanager.EventsHelper;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the audio of every voicemail that has no attachment yet into a file of its own, then
 * the text part (the transcription) of every voicemail whose text is still blank, and ends the
 * voicemail sync.
 */
public class FetchBodiesOperation extends Operation {

	private static final String TAG = "FetchBodiesOperation";

	private static final int STORAGE_TYPE_INTERNAL = 1;
	/**
	 * For example, 40000 bytes of audio go as chunks 1, 2 and 3 of 16384, 16384 and 7232 bytes.
	 */
	private static final int CHUNK_SIZE = 16 * 1024;

	private final MessageFileWriter fileWriter = new MessageFileWriter();
	// the decoded content of the part fetchPart fetched last
	private byte[] lastBody;

	public FetchBodiesOperation(Context context) {
		super(context);
		type = OperationTypes.FETCH_BODIES;
	}

	@Override
	public int execute() {
		ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
		ImapMessageDo[] withoutAudio = table.getMessagesToDownload(false);
		if (withoutAudio != null) {
			for (ImapMessageDo message : withoutAudio) {
				if (table.isMessagePendingForDelete(message.getUid())) {
					continue;
				}
				int result = downloadAudio(message);
				// Any result other than 1 ends the run with that result, skipping the remaining
				// messages and the end-of-sync steps.
				if (result != 1) {
					return result;
				}
			}
		}
		ImapMessageDo[] withoutText = table.getMessagesToDownload(true);
		if (withoutText != null) {
			for (ImapMessageDo message : withoutText) {
				if (table.isMessagePendingForDelete(message.getUid())) {
					continue;
				}
				int result = downloadTranscription(table, message);
				if (result != 1) {
					return result;
				}
			}
		}
		ImapOperationsQueue.setIsAluSyncInProcess(false);
		// The first-use setting defaults to true, so the first-sync event is reported once, on the
		// first complete run.
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("aluIsFirstUse", true)) {
			MetaSwitchSettings.INSTANCE.saveInSettings("aluIsFirstUse", false, true);
			EventsHelper.reportFirstALUSyncCompleted(context);
		}
		return 1;
	}

	/**
	 * Joins the audio parts of the message into one file and adds it as the message's attachment.
	 */
	private int downloadAudio(ImapMessageDo message) {
		List<BodyStructure> parts = new ArrayList<BodyStructure>();
		int result = fetchParts(message.getUid(), "audio", parts);
		// A message with no audio part returns 1 and is passed over.
		if (result != 1 || parts.isEmpty()) {
			return result;
		}
		String folder = context.getFilesDir().getAbsolutePath();
		// All audio parts share one file named by the uid and the first part's suffix, e.g.
		// vm_42.wav.
		String fileName = "vm_" + message.getUid() + "." + suffixOf(parts.get(0));
		try {
			for (int i = 0; i < parts.size(); i++) {
				result = fetchPart(message.getUid(), parts.get(i), (byte) 4);
				if (result != 1) {
					return result;
				}
				byte[] audio = lastBody;
				int chunkNumber = 1;
				// The second condition makes an empty part still write one empty chunk numbered 1;
				// numbering restarts for each part.
				for (int offset = 0; offset < audio.length || chunkNumber == 1; offset += CHUNK_SIZE) {
					byte[] chunk = Arrays.copyOfRange(audio, offset, Math.min(audio.length, offset + CHUNK_SIZE));
					fileWriter.write(new FileWriterTask(message, i + 1, STORAGE_TYPE_INTERNAL, folder, fileName,
							parts.size(), chunk, chunkNumber++));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "could not write " + fileName, e);
			return 2;
		}
		String path = fileWriter.close(new FileCloserTask(message, STORAGE_TYPE_INTERNAL, folder, fileName, parts.size()));
		Log.d(TAG, "message " + message.getMessageId() + " audio in " + path);
		// A null path skips the read-status sync, but the message still counts as done.
		if (path != null) {
			MBox.getInstance().getALUMessagesDB().syncIUMessageReadStatus(message.isRead(), message.getMessageId());
		}
		return 1;
	}

	/**
	 * Stores the text part as the message text; a message without one goes to the speech to text
	 * service when transcription is on.
	 */
	private int downloadTranscription(ALUMessagesTable table, ImapMessageDo message) {
		List<BodyStructure> parts = new ArrayList<BodyStructure>();
		int result = fetchParts(message.getUid(), "text", parts);
		if (result != 1) {
			return result;
		}
		if (parts.isEmpty()) {
			// Either way a message without a text part counts as done; the speech to text request
			// goes out only when one is needed and the table's Watson status is 0.
			if (WatsonHandler.needRequestWatson(message.getMessageId())
					&& table.getMessageWatsonStatus(message.getMessageId()) == 0) {
				WatsonHandler.callGetTranscription(context, message.getMessageId(),
						context.getFilesDir().getAbsolutePath() + "/" + message.getFileName());
			}
			return 1;
		}
		result = fetchPart(message.getUid(), parts.get(0), (byte) 17);
		if (result == 1) {
			table.setMessageDetailsFromBodyText(context, message.getMessageId(),
					new String(lastBody, StandardCharsets.UTF_8));
		}
		return result;
	}

	/**
	 * Adds the parts of the given MIME type of the message to the list.
	 */
	private int fetchParts(long uid, String mimeType, List<BodyStructure> parts) {
		String command = "ATT_VVM__ UID FETCH " + uid + " (BODYSTRUCTURE)\r\n";
		ImapResponse response = executeIMAP4Command((byte) 18, command.getBytes());
		// Response result 1 is a refusal and maps to 2; any other non-zero result maps to 3, the
		// network error.
		if (response.getResult() == 1) {
			Log.e(TAG, "body structure of " + uid + " failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		for (BodyStructure part : ((FetchBodiesStructureResponse) response).getBodyStructureList()) {
			// Matching is exact and case-sensitive; parts keep server order, so parts.get(0) is
			// the first match.
			if (mimeType.equals(part.getType())) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) {
			Log.w(TAG, "message " + uid + " has no " + mimeType + " part");
		}
		return 1;
	}

	/**
	 * Fetches one part and keeps its decoded content in lastBody.
	 */
	private int fetchPart(long uid, BodyStructure part, byte transaction) {
		// BODY.PEEK leaves the \Seen flag unset, so downloading does not mark the voicemail read
		// on the server.
		String command = "ATT_VVM__ UID FETCH " + uid + " (BODY.PEEK[" + part.getPart() + "])\r\n";
		ImapResponse response = executeIMAP4Command(transaction, command.getBytes());
		if (response.getResult() == 1) {
			Log.e(TAG, "part " + part + " failed: " + response.getDescription());
			return 2;
		} else if (response.getResult() != 0) {
			return 3;
		}
		byte[] body = null;
		for (List<Object> line : response.getUntaggedResponses()) {
			// Index 2 of an untagged line is the keyword and index 3 the list of alternating item
			// names and values, walked two at a time.
			if (line.size() >= 4 && "FETCH".equalsIgnoreCase(String.valueOf(line.get(2))) && line.get(3) instanceof List) {
				List<?> items = (List<?>) line.get(3);
				for (int i = 0; i + 1 < items.size(); i += 2) {
					if (String.valueOf(items.get(i)).toUpperCase(Locale.US).startsWith("BODY[")) {
						Object value = items.get(i + 1);
						// A literal arrives as bytes and a quoted string as text; any other value
						// gives an empty body, and a later BODY[ item replaces an earlier one.
						body = value instanceof byte[] ? (byte[]) value
								: value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : new byte[0];
					}
				}
			}
		}
		if (body == null) {
			Log.e(TAG, "no content for " + part);
			return 2;
		}
		try {
			lastBody = decode(body, part.getEncoding());
		} catch (IllegalArgumentException | DecoderException e) {
			Log.e(TAG, "bad " + part.getEncoding() + " content in " + part, e);
			return 2;
		}
		return 1;
	}

	private static byte[] decode(byte[] body, String encoding) throws DecoderException {
		// Names are compared exactly, so only lowercase base64 and quoted-printable are decoded
		// and anything else passes through; bad content throws, and fetchPart turns that into 2.
		if ("base64".equals(encoding)) {
			return Base64.getMimeDecoder().decode(body);
		} else if ("quoted-printable".equals(encoding)) {
			return QuotedPrintableCodec.decodeQuotedPrintable(body);
		}
		return body;
	}

	private static String suffixOf(BodyStructure part) {
		String name = part.getFileName();
		// The file name's extension wins, lowercased, e.g. "Msg.WAV" gives wav; a name with no dot
		// past the first character falls back to the subtype.
		if (name != null && name.lastIndexOf('.') > 0) {
			return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		}
		return "wav".equals(part.getSubtype()) || "x-wav".equals(part.getSubtype()) ? "wav" : "amr";
	}
}
