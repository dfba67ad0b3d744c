/*
 * Stand-in for the platform's former hidden com.android.internal.http.multipart.FilePart: a file
 * sent as application/octet-stream with its file name.
 */
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends Part {

	private final File mFile;

	public FilePart(String name, File file) throws FileNotFoundException {
		super(name, "application/octet-stream", null);
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException("cannot read " + file);
		}
		mFile = file;
	}

	@Override
	String dispositionExtra() {
		return "; filename=\"" + mFile.getName() + "\"";
	}

	@Override
	long dataLength() {
		return mFile.length();
	}

	@Override
	void writeData(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(mFile);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
