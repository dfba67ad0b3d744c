/*
 * Stand-in for the platform's former hidden com.android.internal.http.multipart.FilePart: a file
 * sent with its file name, as application/octet-stream unless a content type is given.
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
		this(name, file, "application/octet-stream", null);
	}

	/**
	 * The platform class replaces a null content type or charset with application/octet-stream and
	 * ISO-8859-1; this stub keeps them null.
	 */
	public FilePart(String name, File file, String contentType, String charset) throws FileNotFoundException {
		super(name, contentType, charset);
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
