package com.att.uinbox.protocol.alu.utils.file;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the downloaded audio of a voicemail to its file chunk by chunk (FileWriterTask); the
 * audio parts of one message are joined into that one file, the repeated AMR header of each part
 * after the first dropped. FileCloserTask then records the file as the message's attachment.
 */
public class MessageFileWriter {

	private static final String TAG = "MessageFileWriter";

	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

	/**
	 * The first chunk of the first part starts the file anew; every other chunk is appended.
	 */
	public void write(FileWriterTask task) throws IOException {
		File file = new File(task.folderPath, task.fileName);
		boolean append = !(task.messageFileIndex == 1 && task.chunkNumber == 1);
		int offset = task.skipHeader && startsWith(task.data, AMR_HEADER) ? AMR_HEADER.length : 0;
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(task.data, offset, task.data.length - offset);
		} finally {
			out.close();
		}
	}

	/**
	 * @return the full path of the attachment, or null when the file is missing or empty or the
	 *         attachment could not be added
	 */
	public String close(FileCloserTask task) {
		File file = new File(task.folderPath, task.fileName);
		if (!file.isFile() || file.length() == 0) {
			Log.e(TAG, "close() no audio written to " + file);
			return null;
		}
		Log.d(TAG, "close() " + file + " from " + task.messageFilesSize + " part(s), " + file.length() + " bytes");
		return MBox.getInstance().getALUMessagesDB().setMessageFileName(task.messageDo.getMessageId(),
				task.storageType, task.folderPath, task.fileName);
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
