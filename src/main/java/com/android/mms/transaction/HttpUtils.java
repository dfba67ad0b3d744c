/*
 * Builds a fresh HTTP client per call, sets its timeouts and optional proxy, and sends either a
 * POST carrying the PDU or a plain GET. It returns the response body when the status is 200. Every
 * request made here also gets the Accept header and, through addDefaultHeadersToHttpRequest, the
 * language and the user agent read from MmsConfig.
 */
package com.android.mms.transaction;

import com.android.mms.MmsConfig;
import com.att.logger.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * HTTP for MMS: PDUs posted to and fetched from the MMS centre, and the headers every request of
 * the app carries.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";

	public static final int HTTP_POST_METHOD = 1;
	public static final int HTTP_GET_METHOD = 2;

	private static final String HDR_VALUE_ACCEPT =
			"*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
	private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";
	/**
	 * Sixty seconds, used both to open the connection and as the wait for data on the socket.
	 */
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	public static void addHeadersToHttpRequest(List<Header> headers, HttpRequestBase request) {
		// A null list adds nothing; each header is appended, so one already on the request with
		// the same name is kept beside it.
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}
	}

	/** The headers of every request: the user's language and the app's user agent. */
	public static void addDefaultHeadersToHttpRequest(HttpRequestBase request) {
		Locale locale = Locale.getDefault();
		// An en_US locale yields en-US; a locale with no country yields only the language, such as
		// fr.
		request.addHeader("Accept-Language", locale.getLanguage()
				+ (locale.getCountry().length() > 0 ? "-" + locale.getCountry() : ""));
		request.addHeader("User-Agent", MmsConfig.getUserAgent());
	}

	/**
	 * Posts the PDU to the URL, or fetches the URL when the method is GET, through the proxy when
	 * one is set. Returns the response body; a status other than 200 is an IOException.
	 */
	static byte[] httpConnection(String url, byte[] pdu, int method, boolean isProxySet,
			String proxyHost, int proxyPort) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("URL must not be null.");
		}
		Log.v(TAG, "httpConnection " + (method == HTTP_POST_METHOD ? "POST " : "GET ") + url
				+ (isProxySet ? " via " + proxyHost + ":" + proxyPort : ""));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
			if (isProxySet) {
				ConnRouteParams.setDefaultProxy(params, new HttpHost(proxyHost, proxyPort));
			}
			HttpRequestBase request;
			// Any method value other than HTTP_POST_METHOD is sent as a GET, and then the pdu is
			// not used.
			if (method == HTTP_POST_METHOD) {
				HttpPost post = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(pdu);
				entity.setContentType(MMS_CONTENT_TYPE);
				post.setEntity(entity);
				request = post;
			} else {
				request = new HttpGet(url);
			}
			request.addHeader("Accept", HDR_VALUE_ACCEPT);
			addDefaultHeadersToHttpRequest(request);
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked, so on an error status it is read and
			// then dropped.
			byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP error: " + status.getReasonPhrase() + " (" + status.getStatusCode() + ")");
			}
			return body;
		} finally {
			// The connection manager is shut down on success and on any exception, as each call
			// owns its client.
			client.getConnectionManager().shutdown();
		}
	}
}
