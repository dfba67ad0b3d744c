/*
 * Stand-in for the platform's former hidden com.android.internal.http.multipart.Part (gone from
 * the platform with its Apache HTTP classes): one part of a multipart/form-data body.
 */
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Part {

	private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

	private final String mName;
	private final String mContentType;
	private final String mCharset;

	Part(String name, String contentType, String charset) {
		mName = name;
		mContentType = contentType;
		mCharset = charset;
	}

	/** The Content-Disposition parameters after the part's name (a file name for a file). */
	String dispositionExtra() {
		return "";
	}

	abstract long dataLength();

	abstract void writeData(OutputStream out) throws IOException;

	/** Writes the boundary line, the part's headers and its data. */
	void send(OutputStream out, byte[] boundary) throws IOException {
		out.write(headers(boundary));
		writeData(out);
		out.write(CRLF);
	}

	long length(byte[] boundary) {
		long data = dataLength();
		return data < 0 ? -1 : headers(boundary).length + data + CRLF.length;
	}

	private byte[] headers(byte[] boundary) {
		StringBuilder sb = new StringBuilder("--").append(new String(boundary, StandardCharsets.US_ASCII)).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(mName).append('"').append(dispositionExtra()).append("\r\n");
		sb.append("Content-Type: ").append(mContentType);
		if (mCharset != null) {
			sb.append("; charset=").append(mCharset);
		}
		sb.append("\r\n");
		sb.append("Content-Transfer-Encoding: ").append(mCharset != null ? "8bit" : "binary").append("\r\n\r\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
