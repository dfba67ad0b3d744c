/*
 * Wraps the app's HTTP calls to the messaging server so that callers get back a body string, a
 * status code, a response file name or a raw stream, and never handle login themselves. Most
 * request methods read the session id from LoginController, put it between a URL prefix and
 * suffix, and return nothing when no session exists. When a reply reports an expired session, by
 * the "sessionExpired" marker in its body or file, or by a 403 on posts, they call
 * handleSessionExpiredOrNonExists, then handleLogin, and resend with the new session id. The
 * TGuard post path instead retries on status codes and socket timeouts, with counts the caller
 * gives, and the last helpers turn entities and form pairs into text.
 */
package com.att.http;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.mms.transaction.HttpUtils;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.MetaswitchUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Single-instance enum with no per-instance fields, so every caller shares INSTANCE and only the
 * two static strings below.
 */
public enum HttpController {
	INSTANCE;

	private static String TAG = "HTTPController";
	/**
	 * Marker text that every session-expiry check in this class searches for, in response bodies
	 * and in downloaded files.
	 */
	private static String sessionExpired = "sessionExpired";

	/**
	 * Pairs the status code with the body text. A code of -1 with null content means no status
	 * came back, for example when no session id exists.
	 */
	public static class HttpResponseReturnedParameters {
		int httpCode;
		String contentFromHTTP;

		public int getHttpCode() {
			return httpCode;
		}
		public String getContentFromHTTP() {
			return contentFromHTTP;
		}
		HttpResponseReturnedParameters(int httpCode, String contentFromHTTP) {
			this.httpCode = httpCode;
			this.contentFromHTTP = contentFromHTTP;
		}
	}

	/**
	 * Used to make a GET request to server
	 *
	 * @param prefixURI
	 * @param suffixURi
	 * @return response from server
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public String handleGet(String prefixURI, String suffixURi, List<Header> headers) throws EncoreHTTPRequestHandlerException {
		Log.i(TAG, "handleGet()");
		String response = null;
		// forceHttps is passed as false and only the body is kept, so a missing session, no
		// response and a non-200 status all come back as null.
		HttpResponseReturnedParameters httpResponse = handleGetWithResponseParameters(prefixURI, suffixURi, headers, false);
		if (httpResponse != null) {
			response = httpResponse.getContentFromHTTP();
		}
		return response;
	}

	/**
	 * Used to make a GET request to server
	 *
	 * @param prefixURI
	 * @param suffixURi
	 * @param headers
	 * @param forceHttps
	 * @return HttpResponseReturnedParameters with response , code.
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public HttpResponseReturnedParameters handleGetWithResponseParameters(String prefixURI, String suffixURi, List<Header> headers, boolean forceHttps) throws EncoreHTTPRequestHandlerException {
		HttpResponse response = null;
		String content = null;
		// -1 is the returned code when there is no session or no status line. Otherwise it holds
		// the first request's status.
		int httpStatusCode = -1;
		String sessionId = LoginController.INSTANCE.getSessionId();
		if (sessionId != null) {
			response = HTTPRequestHandler.doGet(prefixURI + sessionId + suffixURi, headers, true, true, forceHttps);
			if (response != null && response.getStatusLine() != null) {
				httpStatusCode = response.getStatusLine().getStatusCode();
				Log.e(TAG, "handleGetWithResponseParameters() HTTP status code: " + httpStatusCode);
				if (httpStatusCode == HttpStatus.SC_OK) {
					httpStatusCode = response.getStatusLine().getStatusCode();
					content = HTTPRequestHandler.getContentFromHTTP(response);
					// Only a 200 body is checked for the marker. After a relogin, the same prefix
					// and suffix are resent with the fresh session id, and the retry's body
					// replaces content, while httpStatusCode keeps the first request's 200.
					if (content != null && content.indexOf(sessionExpired) > 0) {
						Log.i(TAG, "handleGetWithResponseParameters() **** SESSION IS EXPIRED ****");
						// The stale session is dropped first, then handleLogin runs. If login
						// returns false, content is set to null so that a body carrying the marker
						// is not handed back.
						LoginController.INSTANCE.handleSessionExpiredOrNonExists();
						try {
							if (LoginController.INSTANCE.handleLogin()) {
								response = HTTPRequestHandler.doGet(prefixURI + LoginController.INSTANCE.getSessionId() + suffixURi, headers, true, true, forceHttps);
								if (response != null) {
									content = HTTPRequestHandler.getContentFromHTTP(response);
								}
							} else {
								content = null;
							}
						} catch (ClientProtocolException e) {
							throw new EncoreHTTPRequestHandlerException(e.toString());
						} catch (IOException e) {
							throw new EncoreHTTPRequestHandlerException(e.toString());
						}
					}
				} else {
					Log.e(TAG, "handleGetWithResponseParameters() Bad response, HTTP status code: " + httpStatusCode);
				}
			} else {
				Log.e(TAG, "handleGetWithResponseParameters() No response error, returning HTTP status code: " + httpStatusCode);
			}
		}
		return new HttpResponseReturnedParameters(httpStatusCode, content);
	}

	/**
	 * Runs a GET whose body ends up in a file that the app opens with openFileInput, and returns
	 * that file's name. It returns null when there is no session, no response, a non-200 status,
	 * or a relogin that fails.
	 */
	public String getHttpResponesFileName(String prefixURI, String suffixURi, List<Header> headers) throws EncoreHTTPRequestHandlerException {
		HttpResponse response = null;
		String fileName = null;
		String sessionId = LoginController.INSTANCE.getSessionId();
		if (sessionId != null) {
			response = HTTPRequestHandler.doGet(prefixURI + sessionId + suffixURi, headers, true, true);
			if (null != response && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				fileName = HTTPRequestHandler.getHttpResponesFileName(response);
				if (fileName != null && isHttpSessionExpired(fileName)) {
					// The expired reply's file is deleted before the relogin, so it is not left in
					// app storage. The retry's file name then replaces it, or null is returned if
					// login fails.
					EncoreApplication.getContext().deleteFile(fileName);
					Log.i(TAG, "getHttpResponesFileName() **** SESSION IS EXPIRED ****");
					LoginController.INSTANCE.handleSessionExpiredOrNonExists();
					try {
						if (LoginController.INSTANCE.handleLogin()) {
							response = HTTPRequestHandler.doGet(prefixURI + LoginController.INSTANCE.getSessionId() + suffixURi, headers, true, true);
							if (null != response) {
								fileName = HTTPRequestHandler.getHttpResponesFileName(response);
							}
						} else {
							fileName = null;
						}
					} catch (ClientProtocolException e) {
						throw new EncoreHTTPRequestHandlerException(e.toString());
					} catch (IOException e) {
						throw new EncoreHTTPRequestHandlerException(e.toString());
					}
				}
			} else {
				if (response != null && response.getStatusLine() != null) {
					Log.e(TAG, "getHttpResponesFileName() Bad HTTP code: " + response.getStatusLine().getStatusCode());
				}
				fileName = null;
			}
		}
		return fileName;
	}

	/**
	 * Posts a multipart sync request and returns the name of the file holding the reply, with the
	 * same expiry handling as getHttpResponesFileName. isAddSessionId decides whether the session
	 * id goes between prefix and suffix. Even when the id is left out, a session must exist or
	 * null is returned.
	 */
	public String postSyncDownload(String prefixURI, String suffixURi,
			boolean isAddSessionId, boolean isAddVersion)
			throws EncoreHTTPRequestHandlerException {
		String fileName = null;
		// -------Sending - Sync Download - HTTP POST request-------
		HttpResponse response = null;
		String sessionId = LoginController.INSTANCE.getSessionId();
		// The multipart body has one part named "data", filled from
		// MetaswitchUtils.getSubscriberMessageSync(). It is built before the session check, so it
		// is built even when the method returns null.
		MultipartEntity entity = HTTPRequestHandler.buildMultiPartEntity(
				"data", MetaswitchUtils.getSubscriberMessageSync());
		Log.v(TAG, "Adding header for GZIP in sync download");
		ArrayList<Header> headers = new ArrayList<Header>();
		// Asks the server for a gzip-compressed reply. The same list is sent again unchanged on
		// the retry.
		headers.add(new BasicHeader("Accept-Encoding", "gzip"));
		if (sessionId != null) {
			Log.v(TAG, prefixURI + (isAddSessionId ? sessionId : ""));
			Log.v(TAG, "Sending post request for sync download");
			response = HTTPRequestHandler.doPost(prefixURI
					+ (isAddSessionId ? sessionId : "") + suffixURi, entity,
					headers, true, isAddVersion, false);
			if (null != response
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				fileName = HTTPRequestHandler.getHttpResponesFileName(response);
				if (fileName != null && isHttpSessionExpired(fileName)) {
					EncoreApplication.getContext().deleteFile(fileName);
					Log.i(TAG,
							"getHttpResponesFileName() **** SESSION IS EXPIRED ****");
					LoginController.INSTANCE.handleSessionExpiredOrNonExists();
					try {
						if (LoginController.INSTANCE.handleLogin()) {
							// The same entity and headers are posted again. The URL gets the new
							// session id only when isAddSessionId is true; otherwise the retry URL
							// equals the first one.
							response = HTTPRequestHandler.doPost(
									prefixURI
											+ (isAddSessionId ? LoginController.INSTANCE.getSessionId() : "")
											+ suffixURi, entity, headers,
									true, isAddVersion, false);
							if (null != response) {
								fileName = HTTPRequestHandler
										.getHttpResponesFileName(response);
							}
						} else {
							fileName = null;
						}
					} catch (ClientProtocolException e) {
						throw new EncoreHTTPRequestHandlerException(e
								.toString());
					} catch (IOException e) {
						throw new EncoreHTTPRequestHandlerException(e
								.toString());
					}
				}
			} else {
				if (response != null && response.getStatusLine() != null) {
					Log.e(TAG, "getHttpResponesFileName() Bad HTTP code: "
							+ response.getStatusLine().getStatusCode());
				}
				fileName = null;
			}
		}
		return fileName;
	}

	/**
	 * Checks whether the downloaded response file reports an expired session.
	 * A missing stream or a read error is treated as expired.
	 */
	private boolean isHttpSessionExpired(String filename) {
		Log.v(TAG, "isHttpSessionExpired() filename=" + filename);
		FileInputStream fis;
		InputStreamReader fileReader = null;
		try {
			// A missing file makes openFileInput throw FileNotFoundException, which is an
			// IOException, so it also lands in the catch below and counts as expired.
			fis = EncoreApplication.getContext()
					.openFileInput(filename);
			if (fis != null) {
				fileReader = new InputStreamReader(fis);
			} else {
				return true;
			}
			// The file is read in chunks of up to 100 chars. Each chunk is searched together with
			// the last chars of the text before it, so a marker across two chunks is found too.
			char[] buff = new char[100];
			// After each chunk the builder is cut to its last 14 chars, the marker's length. For
			// example, a first chunk of 100 chars leaves 14, and the next chunk of 100 gives 114
			// chars to search, so no more than 114 are held at once.
			StringBuilder readText = new StringBuilder();
			int count;
			while ((count = fileReader.read(buff)) > 0) {
				String s = new String(buff, 0, count);
				// Each chunk is logged in full, so the whole file content reaches the verbose log.
				Log.v(TAG, s);
				readText.append(s);
				if (readText.indexOf(sessionExpired) > 0) {
					return true;
				}
				if (readText.length() > sessionExpired.length()) {
					readText.delete(0, readText.length() - sessionExpired.length());
				}
			}
		} catch (IOException e) {
			Log.e(TAG,
					"getHttpResponesFileName() " + e.getMessage(), e);
			return true;
		} finally {
			// The reader wraps fis, so closing it also closes the file stream. When opening
			// failed, nothing was opened and there is nothing to close.
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					Log.e(TAG, "getHttpResponesFileName() "
							+ e.getMessage(), e);
				}
			}
		}
		// Reached only when the whole file, including an empty one, was read without finding the
		// marker.
		return false;
	}

	/**
	 * Used to make a GET request to server
	 *
	 * @param prefixURI
	 * @param suffixURi
	 * @return response from server
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public HttpResponse handleGetAsResponse(String prefixURI, String suffixURi)
			throws EncoreHTTPRequestHandlerException {
		HttpResponse response = null;
		String sessionId = LoginController.INSTANCE.getSessionId();
		if (sessionId != null) {
			// The raw response is returned with no status or expiry-marker check, or null when no
			// session exists. Consuming its entity is left to the caller.
			response = HTTPRequestHandler.doGet(prefixURI + sessionId + suffixURi, null, true, true);
		}
		return response;
	}

	/**
	 * Used to make a GET binary request to server
	 *
	 * @param prefixURI
	 * @param suffixURi
	 * @return response from server
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public InputStream handleBinaryGet(String prefixURI, String suffixURi)
			throws EncoreHTTPRequestHandlerException {
		InputStream response = null;
		try {
			HttpResponse httpResponse = null;
			String sessionId = LoginController.INSTANCE.getSessionId();
			if (sessionId != null) {
				httpResponse = HTTPRequestHandler.doGet(prefixURI + sessionId + suffixURi, null,
						true, true);
			}

			// Only a 200 yields a stream; other codes and a missing session give null. The stream
			// is the entity's content, so the caller must read and close it.
			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				response = entity.getContent();
			}
		} catch (Exception e) {
			// Any failure, including a null entity, is rethrown without its cause or message.
			throw new EncoreHTTPRequestHandlerException();
		}
		return response;
	}

	/**
	 * Used to make a POST request to server
	 *
	 * @param probeUri
	 * @param fullPath
	 * @param params
	 * @param headers
	 * @param fileUploading
	 * @return response string from server
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public String[] handlePost(String probeUri, String fullPath,
			HttpEntity params, ArrayList<Header> headers,
			boolean fileUploading) throws EncoreHTTPRequestHandlerException {
		// Defaults are getAnyAnswer false, isAddVersion true, forceHttps false and isAddSessionID
		// true. So the session id is added to the URL and only 200 or 400 replies come back.
		return handlePost(probeUri, fullPath, params, headers,
				fileUploading, false, true, false, true);
	}

	/**
	 * Used to make a POST request to server
	 *
	 * @param probeUri
	 * @param fullPath
	 * @param entity
	 * @param headers
	 * @param fileUploading
	 * @param getAnyAnswer
	 * @param isAddVersion
	 * @param forceHttps
	 * @param isAddSessionID
	 *            add session to url or not
	 * @return response string from server
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public String[] handlePost(String probeUri, String fullPath,
			HttpEntity entity, ArrayList<Header> headers,
			boolean fileUploading, boolean getAnyAnswer, boolean isAddVersion,
			boolean forceHttps, boolean isAddSessionID)
			throws EncoreHTTPRequestHandlerException {
		// The result is {body, status code as text}. It is null when no session exists, doPost
		// returns null, a relogin fails, or the final code is not 200 or 400 while getAnyAnswer is
		// false.
		String[] val = null;
		HttpResponse response = null;
		String sessionId = LoginController.INSTANCE.getSessionId();
		if (sessionId != null) {
			if (isAddSessionID) {
				response = HTTPRequestHandler.doPost(probeUri + sessionId
						+ fullPath, entity, headers, fileUploading,
						isAddVersion, forceHttps);
			} else {
				response = HTTPRequestHandler.doPost(probeUri + fullPath,
						entity, headers, fileUploading, isAddVersion,
						forceHttps);
			}
			if (response != null) {
				val = new String[2];
				val[0] = HTTPRequestHandler.getContentFromHTTP(response);
				val[1] = String.valueOf(response.getStatusLine().getStatusCode());
				try {
					// A 403 is taken as an invalid session. The session is reset, login is redone,
					// and the post is resent with the new id between probeUri and fullPath.
					// responseCode then holds the retry's code, so the checks below judge the
					// retry.
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == HttpStatus.SC_FORBIDDEN) {
						Log.e(TAG, "handlePost() HTTP Post returned Session invalid " + responseCode + ", perform handleLogin");
						LoginController.INSTANCE.handleSessionExpiredOrNonExists();
						if (LoginController.INSTANCE.handleLogin()) {
							sessionId = LoginController.INSTANCE.getSessionId();
							response = HTTPRequestHandler.doPost(probeUri
									+ sessionId + fullPath, entity, headers,
									fileUploading, isAddVersion, forceHttps);
							if (response != null) {
								val[0] = HTTPRequestHandler
										.getContentFromHTTP(response);
								val[1] = String.valueOf(response.getStatusLine().getStatusCode());
								Log.i(TAG, "handlePost ()after handle login second request val[0]="+val[0]);
								responseCode = response.getStatusLine().getStatusCode();
							}

						} else {
							Log.e(TAG, "handlePost() Session could not renewed");
							val = null;
						}
					}
					// A 400 is let through like a 200, so its body reaches the caller. For
					// example, a 500 reply gives null when getAnyAnswer is false, but {body,
					// "500"} when it is true.
					if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_BAD_REQUEST) {
						if (!getAnyAnswer) {
							Log.e(TAG, "handlePost() resposne code is: " + responseCode);
							val = null;
						}
					} else {
						Log.i(TAG, "handlePost() resposne code is: " + responseCode );
						// A 200 or 400 body containing the marker triggers another relogin and
						// resend, so one call can log in twice: once after a 403, and again if the
						// retried body carries the marker. Unlike the 403 path, a null resend
						// response here drops the whole result.
						if (val[0] != null && val[0].indexOf(sessionExpired) > 0) {
							Log.e(TAG, "handlePost() returned Session expired");
							LoginController.INSTANCE.handleSessionExpiredOrNonExists();
							if (LoginController.INSTANCE.handleLogin()) {
								response = HTTPRequestHandler
										.doPost(probeUri
												+ LoginController.INSTANCE
														.getSessionId()
												+ fullPath, entity, headers,
												fileUploading, isAddVersion,
												forceHttps);
								if (response != null) {
									val[0] = HTTPRequestHandler.getContentFromHTTP(response);
									val[1] = String.valueOf(response.getStatusLine().getStatusCode());
								} else {
									val = null;
								}
							} else {
								Log.e(TAG, "handlePost() Session could not renewed");
								val = null;
							}
						}
					}
				} catch (ClientProtocolException e) {
					throw new EncoreHTTPRequestHandlerException(e.toString());
				} catch (IOException e) {
					throw new EncoreHTTPRequestHandlerException(e.toString());
				}
			}
		}
		return val;
	}

	/**
	 * Shorthand with no status filter, no status retries and no timeout retries, so only one
	 * attempt is made.
	 */
	public EncoreHttpResponseWrapper sendTGuardPostRequest(List<NameValuePair> postPairs, String postUrl, List<Header> headers) throws ClientProtocolException, IOException, EncoreHTTPRequestHandlerException {
		return sendTGuardPostRequest(postPairs, postUrl, headers, null, 0, 0);
	}
	
	/**
	 * Posts URL-encoded pairs to postUrl as given, with no session id added, and returns the
	 * wrapped response. A 403 at any point, or a null response, records a login status in
	 * LoginController and returns null.
	 */
	public EncoreHttpResponseWrapper sendTGuardPostRequest(List<NameValuePair> postPairs, String postUrl, List<Header> headers,
			List<Integer> httpStatusList, int httpNumberOfRetries, int timeoutRetries) throws ClientProtocolException, IOException, EncoreHTTPRequestHandlerException {
		HttpPost httpPost = new HttpPost(postUrl);
		httpPost.setURI(URI.create(postUrl));
		HttpUtils.addHeadersToHttpRequest(headers, httpPost);

		Log.d(TAG, "sendTGuardPostRequest() SENDING HTTP POST REQUEST TO :  " + postUrl);
		if (postPairs != null) {
			Log.d(TAG, "\nThe parameters of the request: \n" + convertPairsListToString(postPairs));
			// Without pairs, no entity is set and the POST goes out with an empty body.
			httpPost.setEntity(new UrlEncodedFormEntity(postPairs));
		}

		EncoreHttpResponseWrapper response = clientExcuteWithTimoutHandling(httpPost, timeoutRetries);
		// The fixed status 10004 is recorded when no response came back, and the caller gets null.
		if (response == null) {
			Log.v(TAG, "sendTGuardPostRequest() The response of tguard post request in null");
			LoginController.INSTANCE.setLoginStatus(10004L);
			return null;
		} else {
			// The "simulate500error" setting makes every code, the first and each retried one,
			// count as 500 whatever the real reply. The status retries then run until the count is
			// used up, as long as the list allows 500.
			boolean simulate500 = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulate500error", false);
			int responseCode;
			if (simulate500) {
				responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
			} else {
				responseCode = response.getResponse().getStatusLine().getStatusCode();
			}
			Log.v(TAG, "sendTGuardPostRequest() response statusCode =  "  + responseCode);
			if (responseCode == HttpStatus.SC_FORBIDDEN) {
				Log.v(TAG, "sendTGuardPostRequest() status code HttpStatus.SC_FORBIDDEN stop login process");
				// A 403 ends the request at once, with no retries, and records the UNDEFINED token
				// error code.
				LoginController.INSTANCE.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
				return null;
			} else {
				// Retries while the count remains, the code is not 200, and the list is null,
				// empty or contains the code. For example, with 2 retries, list [503] and replies
				// 503, 503, 503, the request is resent twice and the third 503 is returned. A
				// first reply of 502 is returned at once.
				while (httpNumberOfRetries > 0 && responseCode != HttpStatus.SC_OK
						&& (httpStatusList == null || httpStatusList.contains(responseCode) || httpStatusList.size() == 0)) {
					Log.d(TAG, "sendTGuardPostRequest() status code is not HttpStatus.SC_OK sending retry ... ");
					response = clientExcuteWithTimoutHandling(httpPost, timeoutRetries);
					if (response == null) {
						Log.v(TAG, "sendTGuardPostRequest() The response of tguard post request in null");
						LoginController.INSTANCE.setLoginStatus(10004L);
						return null;
					} else {
						if (simulate500) {
							responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						} else {
							responseCode = response.getResponse().getStatusLine().getStatusCode();
						}
						if (responseCode == HttpStatus.SC_FORBIDDEN) {
							Log.v(TAG, "sendTGuardPostRequest() status code is HttpStatus.SC_FORBIDDEN stoping log in process");
							LoginController.INSTANCE.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
							return null;
						}
					}
					
					httpNumberOfRetries--;
				}
			}
			// Reached with the last response whatever its code. The server id header is saved from
			// it before it is returned.
			HTTPRequestHandler.saveServerIdHeader(response.getResponse());
			return response;
		}
	}
	
	/**
	 * On a first SocketTimeoutException, the post runs again up to timeoutRetries times and
	 * returns the first reply. If all of them time out, the result is null. Any other exception on
	 * the first try is logged and becomes null, but a non-timeout exception during a retry leaves
	 * the method, because a catch clause does not cover code inside a sibling catch. For example,
	 * timeoutRetries 0 with a timeout gives null at once.
	 */
	private EncoreHttpResponseWrapper clientExcuteWithTimoutHandling(HttpPost httpPost, int timeoutRetries) throws ClientProtocolException, IOException {
		EncoreHttpResponseWrapper response = null;
		// The "simulateTimeOutException" setting makes every attempt throw a timeout, so the
		// result is null once the retries are used up.
		boolean simulateTimeoutError = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulateTimeOutException", false);

		try {
			if (simulateTimeoutError) {
				throw new SocketTimeoutException();
			}
			response = HTTPRequestHandler.doTGuardPost(httpPost);
		} catch (SocketTimeoutException e) {
			while (timeoutRetries > 0) {
				Log.v(TAG, "clientExcuteWithTimoutHandling() Got socket timeout exception - retry execute");
				try {
					if (simulateTimeoutError) {
						throw new SocketTimeoutException();
					}
					response = HTTPRequestHandler.doTGuardPost(httpPost);
					return response;
				} catch (SocketTimeoutException innerException) {
					timeoutRetries--;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Got exception while trying to excute post request", e);
			return null;
		}
		return response;
	}

	/**
	 * Builds a listing for the log, one "\t[name=value]" line per pair. A pair named password, in
	 * any letter case, has its value replaced by asterisks. A null list gives null and an empty
	 * one gives "".
	 */
	public String convertPairsListToString(List<NameValuePair> namePairList) {
		if (namePairList == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (NameValuePair pair: namePairList) {
			if (pair.getName().equalsIgnoreCase("password")) {
				builder.append("\t[" + pair.getName() + "=******]"+ "\n");
			} else {
				builder.append("\t[" + pair.getName() + "=" + pair.getValue() + "]"+ "\n");
			}
		}
		return builder.toString();
	}
	
	/**
	 * Reads the whole entity body as text. It throws NullPointerException for a missing entity or
	 * stream, and for a declared length above Integer.MAX_VALUE. An unknown length of -1 passes.
	 */
	public String getBodyStrFromEntity(HttpEntity entity) throws IllegalStateException, IOException  {
		if (entity == null) {
			throw new NullPointerException("The entity of the HTTP response is NULL");
		}

		InputStream inStream = entity.getContent();
		if (inStream == null) {
			throw new NullPointerException("The input stream from the entity of HTTP is NULL");
		}

		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new NullPointerException("The HTTP response entity is too large");
		}

		// ISO-8859-1 is used only when Content-Type has no charset parameter. A missing
		// Content-Type header makes getEntityCharSet throw, so no text is read at all.
		String charSet = getEntityCharSet(entity);
		if (charSet == null) {
			charSet = HTTP.ISO_8859_1;
		}
		Reader reader = new InputStreamReader(inStream, charSet);
		StringBuilder buffer = new StringBuilder();

		try {
			// Reads 1024-char chunks until read returns -1. The finally closes the reader, and
			// with it the entity stream, even if decoding fails.
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}
	
	/**
	 * Takes the charset parameter of the first Content-Type element, so "text/plain;
	 * charset=UTF-8" gives "UTF-8" and "text/plain" gives null. A missing Content-Type header, or
	 * one with no elements, throws NullPointerException.
	 */
	private String getEntityCharSet(HttpEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("The entity of the HTTP response is NULL");
		}
		Header contentType = entity.getContentType();
		if (contentType != null) {
			HeaderElement[] headerElementsArr = contentType.getElements();
			if (headerElementsArr.length > 0) {
				NameValuePair charSetPair = headerElementsArr[0].getParameterByName("charset");
				return (charSetPair != null) ? charSetPair.getValue() : null;
			} else {
				throw new NullPointerException("There are no headers in the HTTP response entity");
			}
		} else {
			throw new NullPointerException("The content type from HTTP response entity is NULL");
		}
	}

}
