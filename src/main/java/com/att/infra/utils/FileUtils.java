package com.att.infra.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File helpers of the infrastructure: paths, stream copies and objects kept in the
 * application's internal files.
 */
public final class FileUtils {

	private static final String TAG = "FileUtils";
	private static final int BUFFER_SIZE = 8192;

	private FileUtils() {
	}

	/**
	 * Creates the missing parent directories of the file.
	 */
	public static void createPathToFile(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create directory " + parent);
		}
	}

	/**
	 * Copies the whole input to the output; neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * @return the object serialized in the internal file
	 * @throws Exception when the file is missing or holds no object
	 */
	public static Object loadSerializable(Context context, String internalFileName) throws Exception {
		InputStream fileIn = context.openFileInput(internalFileName);
		try {
			ObjectInputStream in = new ObjectInputStream(fileIn);
			return in.readObject();
		} finally {
			fileIn.close();
		}
	}

	/**
	 * Serializes the object into the internal file, replacing what it held.
	 *
	 * @return true when the object was written
	 */
	public static boolean saveSerializable(Context context, Object serializable, String internalFileName) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(internalFileName, Context.MODE_PRIVATE));
			out.writeObject(serializable);
			return true;
		} catch (IOException e) {
			LogWrapper.e(TAG, "saveSerializable " + internalFileName, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogWrapper.e(TAG, "saveSerializable close " + internalFileName, e);
				}
			}
		}
	}

	/**
	 * @return true when the internal file was deleted
	 */
	public static boolean deleteInternalFile(Context context, String internalFileName) {
		return context.deleteFile(internalFileName);
	}
}
