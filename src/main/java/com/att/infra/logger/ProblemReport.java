package com.att.infra.logger;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.att.infra.utils.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class ProblemReport.
 */
public class ProblemReport {

	/** The Constant ZIP_CHUNK. */
	static final int ZIP_CHUNK = 2048;

	/** The Constant MULTIPART_BOUNDARY. */
	// Will be used as multipart report boundary
	static final String MULTIPART_BOUNDARY = "------------------563i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	/** The Constant EOL. */
	static final String EOL = "\r\n";

	/** The Constant REQUEST_METHOD. */
	static final String REQUEST_METHOD = "POST";

	/** The Constant LOG_HASH_PARAM. */
	static final String LOG_HASH_PARAM = "?LogHash=";

	/** The Constant REPORT_COMPRESSED_FILE_NAME. */
	static final String REPORT_COMPRESSED_FILE_NAME = "report.zip";

	/** The Constant HEADER_CONTENT_TYPE. */
	static final String HEADER_CONTENT_TYPE = "Content-Type";

	/** The Constant HEADER_CONTENT_TYPE_VALUE. */
	static final String HEADER_CONTENT_TYPE_VALUE = "multipart/form-data;boundary=";

	/** The Constant HEADER_CONNECTION. */
	static final String HEADER_CONNECTION = "Connection";

	/** The Constant HEADER_CONNECTION_VALUE. */
	static final String HEADER_CONNECTION_VALUE = "Keep-Alive";

	/** The Constant CONTENT_PARAMS. */
	static final String CONTENT_PARAMS = "Content-Disposition:form-data;name=\"UploadedFile\";filename=\"%s\""
			+ EOL + "Content-Type: application/x-zip-compressed" + EOL + EOL;

	/** The Constant RESPONSE_DELIMITER. */
	static final String RESPONSE_DELIMITER = ";";

	/**
	 * Compress log.
	 * 
	 * @param aLogFiles
	 *            the a log files
	 * @param aOutputStream
	 *            the a output stream
	 */
	static void compressLog(Vector<File> aLogFiles, OutputStream aOutputStream) {
		/*
		 * Compress all files to the one and send to the server it's done by chunks to minimize memory consumption
		 */
		// Compressed and finish stream object
		ZipOutputStream zipStream = new ZipOutputStream(aOutputStream);
		ZipEntry currentEntry;
		InputStream currentInput = null;
		try {
			if (zipStream != null) {
				byte buffer[] = new byte[ZIP_CHUNK];
				int dataLen;

				for (File log : aLogFiles) {
					currentInput = new BufferedInputStream(new FileInputStream(log));
					// Entries are named by file name only. A duplicate name makes putNextEntry
					// throw a ZipException, which is logged and ends the archive at that point.
					currentEntry = new ZipEntry(log.getName());
					zipStream.putNextEntry(currentEntry);

					// For an empty file read() returns -1, so nothing is written and the entry
					// stays empty.
					do {
						dataLen = currentInput.read(buffer);
						if (dataLen > 0) {
							zipStream.write(buffer, 0, dataLen);
						}
					} while (currentInput.available() > 0);
					zipStream.closeEntry();
					currentInput.close();
				}
			}
		} catch (IOException e) {
			LogWrapper.e(TAG, "sendCompressedLogFileToServer exception", e);

		} finally {
			if (currentInput != null) {
				try {
					currentInput.close();
				} catch (IOException e) {
				}
			}
			try {
				if (zipStream != null) {
					// finish() writes the zip trailer without closing the underlying stream,
					// because the caller still has to append the closing multipart boundary.
					zipStream.finish();
					zipStream.flush();
				}

			} catch (Exception e) {
				LogWrapper.e(TAG, "sendCompressedLogFileToServer exception", e);
			}
		}
	}

	// Optional params in report
	/** The Constant PARAMS_OPTIONAL. */
	static final String[] PARAMS_OPTIONAL = { "Description", "EventID", "VaccID", "UserName" };

	/** The Constant PARAM_UID. */
	// Required params / default params in report
	static final String PARAM_UID = "UID";

	// The server reply is split on ';' and its second field is returned
	/**
	 * Creates the log server record.
	 * 
	 * @param aServerUrl
	 *            the a server url
	 * @param aReportId
	 *            the a report id
	 * @param aBundle
	 *            the a bundle
	 * @return the string
	 */
	public static String createLogServerRecord(String aServerUrl, String aReportId, Bundle aBundle) {
		String aLogHash = null;
		// Connects to the server and post on URL inberited request with params
		java.net.HttpURLConnection myConnection = null;

		OutputStream requestStream = null;
		DataInputStream responseStream = null;
		StringBuilder request;
		try {
			myConnection = (HttpURLConnection) (new URL(aServerUrl)).openConnection();
			myConnection.setRequestMethod(REQUEST_METHOD);

			request = new StringBuilder();
			// The body is form-encoded: UID comes first, then the optional fields in
			// PARAMS_OPTIONAL order, skipping keys absent from aBundle. Only the optional values
			// are URL-encoded, and aBundle must not be null.
			request.append(PARAM_UID).append("=").append(aReportId);

			for (String elem : PARAMS_OPTIONAL) {
				if (aBundle.containsKey(elem)) {
					request.append("&").append(elem).append("=")
							.append(URLEncoder.encode(aBundle.getString(elem)));
				}
			}

			myConnection.setDoOutput(true);
			myConnection.setDoInput(true);
			myConnection.connect();
			requestStream = new BufferedOutputStream(myConnection.getOutputStream());
			if (requestStream != null) {
				requestStream.write(request.toString().getBytes());
				requestStream.flush();
				requestStream.close();
				// Cleared so the finally block does not close it a second time.
				requestStream = null;
			}
			// check the response status
			int res = myConnection.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				responseStream = new DataInputStream(myConnection.getInputStream());
				if (responseStream != null) {
					String response = responseStream.readLine();
					String responseArray[];
					// A reply line such as "OK;abc" returns "abc". Fewer than two fields, a
					// non-200 status or any logged exception leave the result null.
					responseArray = response == null ? null : response.split(RESPONSE_DELIMITER);
					if (responseArray != null && responseArray.length > 1) {
						aLogHash = responseArray[ 1 ];
					}
					responseStream.close();
				}

			}

		} catch (MalformedURLException e) {
			LogWrapper.e(TAG, "Exception: ", e);
		} catch (IOException e) {
			LogWrapper.e(TAG, "Exception: ", e);
		} finally {
			if (requestStream != null) {
				try {
					requestStream.close();
				} catch (IOException e) {
				}
			}
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
				}
			}
			if (myConnection != null) {
				myConnection.disconnect();
			}
		}
		return aLogHash;
	}

	/**
	 * Gets the report id.
	 * 
	 * @param aContext
	 *            the a context
	 * @return the report id
	 */
	public static String getReportId(Context aContext) {
		TelephonyManager telephonyManager = ((TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE));
		String sreportId = telephonyManager.getDeviceId();
		// With fewer than eight characters the substrings below would throw, so the current time
		// in milliseconds is used instead, which has at least eight digits.
		if (sreportId == null || sreportId.length() < 8) {
			sreportId = (new Long(System.currentTimeMillis())).toString();
		}

		// Keeps the last eight characters as "xxxx-xxxx". For example, device id 356938035643809
		// gives "3564-3809", and the fallback time 1234567890123 gives "6789-0123".
		String reportId = sreportId.substring(sreportId.length() - 8, sreportId.length() - 4)
				+ "-"
				+ sreportId.substring(sreportId.length() - 4);
		return reportId;
	}

	/**
	 * Send compressed log file to server.
	 * 
	 * @param aServerUrl
	 *            the a server url
	 * @param aLogHash
	 *            the a log hash
	 * @param aLogFiles
	 *            the a log files
	 * @return the string
	 */
	public static String sendCompressedLogFileToServer(String aServerUrl, String aLogHash, Vector<File> aLogFiles) {
		String responseHash = null;

		// Connects to the server and post on URL inberited request with params
		HttpURLConnection myConnection = null;

		OutputStream requestStream = null;
		DataInputStream responseStream = null;

		try {
			// aLogHash is appended without encoding, so it must already be URL-safe.
			String fileFormedUrl = new StringBuilder(aServerUrl).append(LOG_HASH_PARAM).append(aLogHash).toString();
			myConnection = (HttpURLConnection) (new URL(fileFormedUrl)).openConnection();

			myConnection.setRequestMethod(REQUEST_METHOD);
			myConnection.setRequestProperty(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE + MULTIPART_BOUNDARY);
			myConnection.setDoOutput(true);
			myConnection.setDoInput(true);
			myConnection.setRequestProperty(HEADER_CONNECTION, HEADER_CONNECTION_VALUE);
			myConnection.connect();
			requestStream = new BufferedOutputStream(myConnection.getOutputStream());

			if (requestStream != null) {
				requestStream.write(("--" + MULTIPART_BOUNDARY +"\r\n").getBytes());
				requestStream.write(String.format(CONTENT_PARAMS, REPORT_COMPRESSED_FILE_NAME).getBytes());

				// The zip bytes go straight into the request body, between the part header and the
				// closing boundary. compressLog logs its own IOExceptions, so the closing boundary
				// is still written if zipping stops early.
				compressLog(aLogFiles, requestStream);

				// The leading EOL ends the part data, and the trailing "--" marks this as the last
				// part.
				requestStream.write((EOL + "--" + MULTIPART_BOUNDARY + "--" + EOL + EOL).getBytes());
				requestStream.flush();
				requestStream.close();
				requestStream = null;
			}
			// check the response status
			int res = myConnection.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				responseStream = new DataInputStream(myConnection.getInputStream());
				if (responseStream != null) {
					String response = responseStream.readLine();
					String responseArray[];
					// The reply is handled as in createLogServerRecord: the second ';'-separated
					// field is returned, otherwise null.
					responseArray = response.split(RESPONSE_DELIMITER);
					if (responseArray != null && responseArray.length > 1) {
						responseHash = responseArray[1];
					}
					responseStream.close();
				}

			}

		} catch (MalformedURLException e) {
			LogWrapper.e(TAG, "sendCompressedLogFileToServer exception", e);
		} catch (IOException e) {
			LogWrapper.e(TAG, "sendCompressedLogFileToServer exception", e);
		} catch (Exception e) {
			LogWrapper.e(TAG, "sendCompressedLogFileToServer exception", e);
		} finally {
			if (requestStream != null) {
				try {
					requestStream.close();
				} catch (IOException e) {
				}
			}
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
				}
			}
			if (myConnection != null) {
				myConnection.disconnect();
			}
		}
		return responseHash;
	}

	private static final String TAG = LogWrapper.getTag(ProblemReport.class);

}
