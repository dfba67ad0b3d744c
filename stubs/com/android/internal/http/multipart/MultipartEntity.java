/*
 * Stand-in for the platform's former hidden com.android.internal.http.multipart.MultipartEntity:
 * an HTTP entity that writes its parts as multipart/form-data.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class MultipartEntity extends AbstractHttpEntity {

	private static final char[] BOUNDARY_CHARS =
			"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Part[] mParts;
	private final byte[] mBoundary;

	/**
	 * Unlike the platform class, which throws IllegalArgumentException for a null parts array,
	 * this stub accepts it and fails later with NullPointerException.
	 */
	public MultipartEntity(Part[] parts) {
		mParts = parts;
		SecureRandom random = new SecureRandom();
		char[] boundary = new char[30 + random.nextInt(11)];
		for (int i = 0; i < boundary.length; i++) {
			boundary[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
		}
		mBoundary = new String(boundary).getBytes(StandardCharsets.US_ASCII);
		setContentType("multipart/form-data; boundary=" + new String(boundary));
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		long total = 0;
		for (Part part : mParts) {
			long length = part.length(mBoundary);
			if (length < 0) {
				return -1;
			}
			total += length;
		}
		return total + mBoundary.length + 6; // "--" boundary "--" CRLF
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (Part part : mParts) {
			part.send(out, mBoundary);
		}
		out.write("--".getBytes(StandardCharsets.US_ASCII));
		out.write(mBoundary);
		out.write("--\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
