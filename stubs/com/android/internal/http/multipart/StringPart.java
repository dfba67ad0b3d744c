/*
 * Stand-in for the platform's former hidden com.android.internal.http.multipart.StringPart: a
 * text/plain form field.
 */
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringPart extends Part {

	private final byte[] mContent;

	/**
	 * Unlike the platform class, this stub does not reject values holding NUL characters.
	 */
	public StringPart(String name, String value, String charset) {
		super(name, "text/plain", charset == null ? "US-ASCII" : charset);
		try {
			mContent = value.getBytes(charset == null ? "US-ASCII" : charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unsupported charset " + charset, e);
		}
	}

	@Override
	long dataLength() {
		return mContent.length;
	}

	@Override
	void writeData(OutputStream out) throws IOException {
		out.write(mContent);
	}
}
