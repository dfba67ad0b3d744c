/*
 * Sends the app's HTTP requests and turns their responses into strings, files or accept/reject
 * decisions. The GET and POST helpers append a version query parameter and all go through
 * receiveHTTPResponse, which checks the network and a login freeze gate, then adds default
 * headers, caller headers, the saved SERVERID cookie and label cookies before picking an HTTP or
 * HTTPS client from PersistentHTTP. After each response it saves the SERVERID value from
 * Set-Cookie into MetaSwitchSettings under "ServerId", so the next request with cookies enabled
 * sends it back. A separate HIPRI path forces a mobile route for one request, always tears that
 * route down, and returns only responses that isResponseValid accepts. The YP helpers skip this
 * pipeline and run a caller-built GET directly.
 */
package com.att.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.android.mms.transaction.HttpUtils;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.networkperformance.NetworkPerformanceEnhancer;
import com.att.ui.data.UiConstants;
import com.att.ui.utils.MutableString;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class HTTPRequestHandler {

	private static final String TAG = "HTTPRequestHandler";
	private static final String SYNC_RESPONSE_FILE_NAME_PREFIX = "sync_response";
	public static final String BASE_URL_POSTFIX = "handset/";
	public static final String COOKIE_HEADER_NAME = "Cookie";
	public static final String COOKIE_SERVER_ID_NAME = "SERVERID";
	public static final String HEADER_NEW_URL_NAME = "Location";
	public static final String IS_NETWORK_PERFORMANCE_ENABLED = "isNetworkPerformanceEnabled";

	/**
	 * Values from UiConstants.TGUARD_COOKIES; isResponseValid accepts a 200 response when any
	 * header value starts with one of them.
	 */
	private static final HashSet<String> VALID_RESPONSE_HEADERS_PREFIX = new HashSet<String>();
	static {
		VALID_RESPONSE_HEADERS_PREFIX.addAll(Arrays.asList(UiConstants.TGUARD_COOKIES));
	}


	/**
	 * Returns null rather than throwing when the network is off, when a freeze blocks the request,
	 * or when executeRequest throws or returns null (the inner catch only logs). Any other
	 * exception, including a failed cast at the client step, is rethrown as
	 * EncoreHTTPRequestHandlerException. isForceHttps selects the HTTPS client unless the
	 * "forceHttpDisableHttps" setting overrides it; isRedirect false turns off automatic
	 * redirects.
	 */
	private static EncoreHttpResponseWrapper receiveHTTPResponse(
			boolean isForceHttps, HttpRequestBase httpRequest,
			List<Header> headers, boolean useCookies, boolean isRedirect)
			throws EncoreHTTPRequestHandlerException {
		DefaultHttpClient httpClient;
		
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				IS_NETWORK_PERFORMANCE_ENABLED, false)) {
			// The tag is set before any early return, so the finally block clears it on every path
			// out of the try, including the null returns.
			NetworkPerformanceEnhancer.setTagForNetworkPerformance();
		}
		
		EncoreHttpResponseWrapper httpResponse = null;
		
		try {
			Log.w(TAG, "receiveHTTPResponse(). start receiveHTTPResponse");
			Log.w(TAG, "receiveHTTPResponse().   request: " + httpRequest.toString());
			boolean networkOn = NetworkConnectivityManager.isNetworkOn();
			
			if (!networkOn) {
				Log.w(TAG, "receiveHTTPResponse() No connection to network");
				return null;
			}
			
			URI requestUri = httpRequest.getURI();
			// The gate applies only while frozen and logged in at the same time; in every other
			// state requests pass straight through.
			if ( LoginController.INSTANCE.isFreeze() &&
				 LoginController.INSTANCE.isExternalStatusLoginOk() ) { 
				 
				Log.i(TAG, "attempting request " + requestUri + " while logged-in and freeze");
				
				if ( !isRequestGrantedOnFreeze( httpRequest ) ) { 
					Log.i(TAG, "request - " + requestUri + " is aborted " +
								"while freeze and logged-in");
					return null;
				}
				
				Log.i(TAG, "request - " + requestUri + " permitted while freeze "+
						"and logged-in");
			}
			
			
			HttpUtils.addDefaultHeadersToHttpRequest(httpRequest);

			if(headers != null){
				for(Header header : headers){
					httpRequest.addHeader(header);
				}
			}
			// add cookie
			String cookie = null;
			// This is the value saveServerIdHeader stored from an earlier response, so a saved
			// "abc" goes out as the header "Cookie: SERVERID=abc".
			cookie = MetaSwitchSettings.INSTANCE.getStringFromSettings("ServerId", null);

			if( cookie != null && useCookies){
				httpRequest.addHeader(COOKIE_HEADER_NAME, new StringBuffer(COOKIE_SERVER_ID_NAME).append("=").append(cookie).toString());
				Log.w(TAG, "receiveHTTPResponse(). Get add cookie " +cookie );
			}

			MutableString url = new MutableString();
			// PersistentHTTP receives the URL as a MutableString and may rewrite it while choosing
			// a client; url.value is read back afterwards and becomes the request URI.
			url.value = requestUri.toString();
			
			boolean forceHttpDisableHttps = MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
					"forceHttpDisableHttps",
					false);
			
			if ( isForceHttps && !forceHttpDisableHttps) {
				httpClient = PersistentHTTP.getHttpsClient(url);
			} else {
				httpClient = PersistentHTTP.getHttpClient(url);
			}
			httpRequest.setURI(URI.create(url.value));
			Log.i(TAG, "@@@ After ssl decision url = "
					+ url.value);
			// Redirects stay enabled only when isRedirect is true, and a redirected POST also has
			// Expect: 100-continue turned off.
			if (! isRedirect) {
				HttpClientParams.setRedirecting(httpClient.getParams(), false);
			} else if (httpRequest instanceof HttpPost) {
				final boolean enable_expect_continue = false;
				httpClient.getParams().setParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE,
						enable_expect_continue);
			}
 			// add label cookies
			HttpUtils.addHeadersToHttpRequest(MetaSwitchSettings.INSTANCE.getCookiesAsHeaders(), httpRequest);

			// The cast requires PersistentHTTP to hand back an EncoreDefaultHttpClient; a
			// ClassCastException here reaches the outer catch and becomes
			// EncoreHTTPRequestHandlerException.
			EncoreDefaultHttpClient encoreHttpClient = (EncoreDefaultHttpClient) httpClient;
			encoreHttpClient.setForceHttps(isForceHttps);
			// Send HTTP Request and wait for response
			try {
				HttpResponse response = encoreHttpClient.executeRequest(httpRequest, 0);
				
				if( response != null){
					
					httpResponse = new EncoreHttpResponseWrapper(response);
					Log.i(TAG, " receiveHTTPResponse response is: "+response);
				}

			} catch (Exception e) {
				Log.e(TAG, "receiveHTTPResponse -> CONNECTION PROBLEM WITH SERVER SYNC MIGHT BE DELYAED", e);
			}
		
			if(httpResponse != null){
				/*
				 * Retrieve the response cookies
				 */
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				// Cookies come from the client's cookie store, so they may include cookies
				// gathered by earlier requests on the same persistent client, not just this
				// response.
				httpResponse.setResponseCookies(cookies);
				// save server id cookie
				saveServerIdHeader(httpResponse.getResponse());
			}else{
				Log.w(TAG, "receiveHTTPResponse -> httpResponse is null");
			}
		} catch (Exception ex) {
			Log.e(TAG, ex);
			throw new EncoreHTTPRequestHandlerException();
		} finally {
			if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
					IS_NETWORK_PERFORMANCE_ENABLED, false)) {
				NetworkPerformanceEnhancer.clearTagForNetworkPerformance();
			}
		}
		
		return httpResponse;
	}
	
	/**
	 * Only URLs that contain "ClassOfService" may go out while frozen and logged in.
	 */
	private static boolean isRequestGrantedOnFreeze(HttpRequestBase request) {
		return request.getURI().toString().contains("ClassOfService");
	}
	
	
	/**
	 * Save the new server Id cookie to android settings
	 * @param httpResponse
	 */
	public static void saveServerIdHeader(HttpResponse httpResponse){
		// Scans every Set-Cookie header holding SERVERID and stores the text after "SERVERID=";
		// with several such headers, the last one wins. Example: "SERVERID=s12; Path=/" gives
		// start 9 and end 12, so "s12" is stored.
		if(httpResponse != null) {
			Header[] allheader = httpResponse.getAllHeaders();
			if(allheader != null){
				for (int i=0; i<allheader.length; i++){
					if(allheader[i] != null && "Set-Cookie".equals(allheader[i].getName())){
						if(allheader[i].getValue().contains(COOKIE_SERVER_ID_NAME)){
							String str = allheader[i].getValue();
							int start = str.indexOf(COOKIE_SERVER_ID_NAME+"=")+(COOKIE_SERVER_ID_NAME+"=").length();
							int end = str.indexOf(";");
							// the cookie may come without attributes and thus without ';'
							if (end < start) {
								end = str.indexOf(";", start);
								if (end < 0) {
									end = str.length();
								}
							}
							String cookie = str.substring(start, end);
							MetaSwitchSettings.INSTANCE.saveInSettings("ServerId", cookie, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Do a http get request call to the url with the headers
	 * Return the response get from beyond
	 * @param url
	 * @return
	 * @throws EncoreHTTPRequestHandlerException 
	 */
	public static HttpResponse doGet(String url, List<Header> headers, boolean useCookies, boolean addDefaultVersion) throws EncoreHTTPRequestHandlerException {
		return doGet(url, headers, useCookies, addDefaultVersion, false);
	}
	
	/**
	 * addDefaultVersion adds only "version=..." for GET. Redirects are always allowed here.
	 * Returns the raw response, or null when receiveHTTPResponse gave up without throwing.
	 */
	public static HttpResponse doGet(String url, List<Header> headers, boolean useCookies, boolean addDefaultVersion, boolean isForceHttps) throws EncoreHTTPRequestHandlerException {
		List<Header> lStHeaders = headers;
		if(addDefaultVersion)
			url = addMetaSwitchVersion(url, true);

		Log.i(TAG, "@@@ doGet() after adding version to url  = " + url);
		EncoreHttpResponseWrapper httpResponse = null;
		
		HttpGet httpGetRequest = new HttpGet(url);

		httpResponse = receiveHTTPResponse(isForceHttps, httpGetRequest, lStHeaders, useCookies, true);

		return (httpResponse != null ? httpResponse.getResponse():null);
	}

	/**
	 * Do a http post request call to the url with the entity and headers if it exists
	 * Return the response get from beyond
	 * @param url
	 * @param entity optional
	 * @param headers optional
	 * @return
	 * @throws EncoreHTTPRequestHandlerException 
	 */
	public static HttpResponse doPost(String url, HttpEntity entity, ArrayList<Header> headers, boolean isFileUploading, boolean addDefaultVersion, boolean isForceHttps) throws EncoreHTTPRequestHandlerException {
		// With addDefaultVersion the POST URL also gets "&returnerrorsnow=true" after the version
		// parameter.
		if(addDefaultVersion)
			url = addMetaSwitchVersion(url, false);

		Log.i(TAG, "@@@ doPost() after adding version to url  = " + url);
		EncoreHttpResponseWrapper httpResponse = null;
		HttpPost httpPostRequest = new HttpPost(url);

		httpPostRequest.setEntity(entity);
		// Cookies and redirects are always enabled for POST; a null entity is passed to the
		// request unchanged.
		httpResponse = receiveHTTPResponse(isForceHttps, httpPostRequest, headers, true, true);
		
		if(httpResponse != null) {
			Log.i(TAG, "@@@ doPost(). HTTP response is : " + httpResponse.getResponse().getStatusLine().getStatusCode());
		}
		return (httpResponse != null ? httpResponse.getResponse():null);
	}

	/**
	 * Do a http post request call to the url with the headers, specially for tGuard
	 * Return the response get from beyond
	 * @param httpPostRequest
	 * @return
	 */
	public static EncoreHttpResponseWrapper doTGuardPost(HttpPost httpPostRequest) {
		// Always sends over HTTPS with redirects disabled and the request's own headers. Failures
		// are logged and turned into a null return instead of an exception.
		Log.i(TAG, "@@@ doTGuardPost() after adding version to url  = " + httpPostRequest.getURI().toString());
		EncoreHttpResponseWrapper httpResponse = null;

		Header[] headers = httpPostRequest.getAllHeaders();
		List<Header> lStHeaders = new ArrayList<Header>();
		for(Header header : headers){
			lStHeaders.add(header);
		}

		try {
			// Passing null adds no caller headers here; the headers already on httpPostRequest
			// travel with it.
			httpResponse = receiveHTTPResponse( true, httpPostRequest, null, true, false);
			if(httpResponse != null) {
				Log.i(TAG, "@@@ doTGuardPost(). HTTP response is : " + httpResponse.getResponse().getStatusLine().getStatusCode());
			}
		} catch (EncoreHTTPRequestHandlerException ex) {
			Log.e(TAG, "@@@ doTGuardPost(). failed", ex);
			return null;
		}
		return httpResponse;
	}

	/**
	 * convert http response entity to string
	 * @param httpResponse
	 * @return
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public static String getContentFromHTTP(HttpResponse httpResponse) throws EncoreHTTPRequestHandlerException {
		
		// Returns null for a null response or a response without an entity; otherwise returns the
		// whole body as a String.
		String ans = null;
		BufferedInputStream bis = null;
		if(httpResponse == null) {
			return null;
		}
		try {
			HttpEntity entity = httpResponse.getEntity();
	        if (entity != null) {
	          InputStream instream = entity.getContent();
	          bis = new BufferedInputStream(instream);
	          // 20 is only the starting capacity; the buffer grows as bytes are appended one at a
	          // time until read() returns -1.
	          ByteArrayBuffer baf = new ByteArrayBuffer(20);
	          int current = 0;
	          while(( current = bis.read()) != -1){
	             baf.append((byte)current);
	          }  
	          // Bytes become a String with the platform default charset, not a charset taken from
	          // the response headers.
	          ans = new String(baf.toByteArray());
	          Log.i(TAG, "@@@ HTTP Response body =  " + ans);
	        }
		} catch (Exception e) {
			Log.e(TAG, e);
			throw new EncoreHTTPRequestHandlerException();
		}	
		finally {
			// Closing the stream.

			if (bis != null) {
				// A failed close also throws EncoreHTTPRequestHandlerException, even after the
				// body was read.
				try {
					bis.close();
				} catch (IOException e) {
					Log.e(TAG, e);
					throw new EncoreHTTPRequestHandlerException();
				}
			}
		}

		return ans;
	}

	/**
	 * This method takes json response from server and import to temporary file
	 */
	public static String getHttpResponesFileName(
			HttpResponse httpResponse) throws EncoreHTTPRequestHandlerException {
		
		 // Writes the response body to a private app file and returns its name, which the caller
		 // then opens through the Context. A null response returns null and creates no file; a
		 // response without an entity still creates an empty file and returns its name.
		 String responseName = null;
		 InputStreamReader inputStreamReader = null;
		 OutputStreamWriter writer = null;
		 FileOutputStream fos = null;
		if(httpResponse == null) {
			return responseName;
		}
		try {
			Log.v(TAG, "getHttpResponesFileName start");

			// Named "sync_response" plus the current millisecond time, e.g.
			// "sync_response1700000000000".
			responseName = SYNC_RESPONSE_FILE_NAME_PREFIX+System.currentTimeMillis();
			fos = EncoreApplication.getContext().openFileOutput(responseName, Context.MODE_PRIVATE);

			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				
				InputStream instream = entity.getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// Only a Content-Encoding of exactly "gzip" (any case) is unzipped; other
				// encodings are written as received.
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					Log.v(TAG, "getHttpResponesFileName - got gziped response, unzip it");
					instream = new GZIPInputStream(instream);
				}

				inputStreamReader = new InputStreamReader(instream, "UTF-8");
				
			   
				writer = new OutputStreamWriter(fos);

				int chunkSize;
				char[] cbuf = new char[100];
				// Only the first chunkSize chars of cbuf are written; the rest of the buffer can
				// still hold chars from the previous read.
				while((chunkSize = inputStreamReader.read(cbuf)) > 0) {
				  String str= new String(cbuf);
				  Log.v(TAG, str);
				  writer.write(cbuf, 0, chunkSize);
				}
				fos.flush();
			}
		}
		catch (Exception ex) {
			Log.e(TAG, ex);
			throw new EncoreHTTPRequestHandlerException();

		}
		finally
		{
			if(inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException in getHttpResponesFileName ", e);
					throw new EncoreHTTPRequestHandlerException();
				}
			}
			// Closing the writer also closes fos under it, so fos is closed directly only when no
			// writer was created, for example when there was no entity.
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException in getHttpResponesFileName ", e);
					throw new EncoreHTTPRequestHandlerException();
				}
			} else if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException in getHttpResponesFileName ", e);
					throw new EncoreHTTPRequestHandlerException();
				}
			}
		}
		return responseName;
	}
	
	
	
	
	private static String addMetaSwitchVersion(String url, boolean isGet) {
		String versionStr = new StringBuilder("version=7.3.2enc").append(isGet?"":"&returnerrorsnow=true").toString();
		
		// add meta switch version to url
		if (!url.contains(versionStr)) {
			if(url.indexOf("?") > (-1)) {
				url += "&" + versionStr;
			} else {
				url += "?" + versionStr;
			}
		}
		return url;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Send HIPRI request using assigned <b>HttpRequestBase</b>.
	 *
	 * @param req - <b>HttpPost</b> or <b>HttpGet</b>
	 * @param urlStrWithoutHttpPrefix - The destination URI 
	 * @param proxyHost
	 *           - The address to route to (MMSC or proxy, could be <code>null</code>)
	 * @return <b>HttpResponse</b>
	 * @throws EncoreHTTPRequestHandlerException
	 */
	private static HttpResponse httpHipriConnection(HttpRequestBase req, String urlStrWithoutHttpPrefix, String proxyHost,
			boolean isForceHttps) throws EncoreHTTPRequestHandlerException {
		// Returns a response only when it targets the configured tGuard URL or passes
		// isResponseValid; any other response, a failed route setup or an exception all give null.
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				IS_NETWORK_PERFORMANCE_ENABLED, false)) {
			NetworkPerformanceEnhancer.setTagForNetworkPerformance();
		}
		
		// This check throws after the performance tag has been set and before the try, so that tag
		// is not cleared on this path.
		if (urlStrWithoutHttpPrefix == null) {
			throw new IllegalArgumentException("URL must not be null.");
		}

		boolean addVersion = true;
		// true is passed as isGet, so only "version=..." is added, whatever the request method.
		String  url = addMetaSwitchVersion(urlStrWithoutHttpPrefix,addVersion);
		NetworkConnectivityManager networkConnectivityManager;
		networkConnectivityManager = NetworkConnectivityManager.INSTANCE;

		try {
			// The mobile route toward proxyHost must come up first; when it doesn't, the finally
			// block still calls stopHipriRoute.
			if (!networkConnectivityManager.forceMobileConnectionForAddress(proxyHost)) {
				return null;
			}

			HttpResponse resp = null;
			DefaultHttpClient  httpClient;      
			MutableString mutableUrl = new MutableString(url);
			boolean forceHttpDisableHttps = MetaSwitchSettings
					.INSTANCE
					.getBooleanFromSettings(
							"forceHttpDisableHttps",
							false);
			if ( isForceHttps && !forceHttpDisableHttps) {
				httpClient = (EncoreDefaultHttpClient) PersistentHTTP.getHttpsClient(mutableUrl);
				Log.i(TAG, "httpsHiPriConnection url = " + mutableUrl.value);
			}
			else {
				// The non-HTTPS branch uses getMacroHttpClient rather than getHttpClient as
				// receiveHTTPResponse does.
				httpClient = (EncoreDefaultHttpClient) PersistentHTTP.getMacroHttpClient(mutableUrl);
				Log.i(TAG, "httpHiPriConnection url = " + mutableUrl.value);
			}
			EncoreDefaultHttpClient encoreHttpClient = (EncoreDefaultHttpClient)httpClient;
			encoreHttpClient.setForceHttps(isForceHttps);
			req.setURI(URI.create(mutableUrl.value));
			// add label cookies
			HttpUtils.addHeadersToHttpRequest(MetaSwitchSettings.INSTANCE.getCookiesAsHeaders(), req);

			resp = httpClient.execute(req);
			
			// The tGuard URL comes from the "tguardServerUrl" setting and falls back to the
			// R.string.tGuardUrlProd resource.
			String tgUrl = MetaSwitchSettings.INSTANCE.getStringFromSettings(
					"tguardServerUrl",
					EncoreApplication.getContext()
							.getString(R.string.tGuardUrlProd));
			
			// The request URI is checked by substring, so any URL containing the tGuard URL skips
			// validation.
			if (req.getURI().toString().contains(tgUrl)) {
				return resp;
			}
			
			// isResponseValid can also start the outage timer as a side effect when it rejects the
			// response.
			if ( isResponseValid(resp)) {
				return resp;
			}

		} catch (Exception e) {
			Log.e(TAG, "send HIPRI error : " + e);
			return null;
		} finally {
			// The mobile route is torn down on every path out of the try, so each call sets it up
			// and stops it once.
			networkConnectivityManager.stopHipriRoute(false);
			if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
					IS_NETWORK_PERFORMANCE_ENABLED, false)) {
				NetworkPerformanceEnhancer.clearTagForNetworkPerformance();
			}
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	
	public static MultipartEntity buildMultiPartEntity(String  name,String value){
		MultipartEntity multiPartEntity;
		// One UTF-8 string part wraps name and value, so a caller gets a single-field multipart
		// body.
		StringPart destHeader = new StringPart(name,  value, "UTF-8");
		multiPartEntity = new MultipartEntity( new Part[] { destHeader });
		return multiPartEntity;
    }
	
	public static MultipartEntity buildMultiPartEntity(String  name, File value, String mimeStr){
		MultipartEntity multiPartEntity = null;
		try {
			FilePart fileBody;
				// With a null mimeStr FilePart is built without a content type and applies its own
				// default.
				if ( mimeStr!= null ) {
					fileBody = new FilePart(name, value, mimeStr, null);
				}
				else {
					fileBody = new FilePart(name,  value);
				}
				multiPartEntity = new MultipartEntity( new Part[] { fileBody });

			
		} catch (java.lang.Exception e) {
			Log.e(TAG, "no good creating multipart ",e);
		}
		// Null when building the part throws, for example for a file that can't be read; callers
		// must check it.
		return multiPartEntity;
    }
	
	
	/**
	 * do YP GET request
	 * @param httpGetRequest
	 * @param headers
	 * @return
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public static HttpResponse doYPGet(HttpGet httpGetRequest,List<Header> headers
			) throws EncoreHTTPRequestHandlerException {
				
		// The request's host picks the client (the request itself is not rewritten); this path
		// skips the network, freeze and cookie handling of receiveHTTPResponse.
		DefaultHttpClient httpClient = PersistentHTTP.getHttpsClient(new MutableString(httpGetRequest.getURI().getHost()));

		// add headers
		if(headers != null){
			// Caller headers are appended to those already on the request; a header with the same
			// name is added again, not replaced.
			for(Header he : headers){
				httpGetRequest.addHeader(he);
			}
		}
		
		HttpUtils.addHeadersToHttpRequest(headers, httpGetRequest);
		HttpResponse response;
		 try {
			 // Protocol, unknown-host and other I/O failures each become
			 // EncoreHTTPRequestHandlerException; no null-return path exists here.
			 response = httpClient.execute(httpGetRequest);
		 } 
		 catch (ClientProtocolException e)  {
			 Log.e(TAG, "ClientProtocolException ", e);
			 throw new EncoreHTTPRequestHandlerException();
	     } catch (UnknownHostException e) {
			 Log.e(TAG, "UnknownHostException ", e);
			 throw new EncoreHTTPRequestHandlerException();
		 }
		 catch (IOException e) {
			 Log.e(TAG, "IOException ", e);
			 throw new EncoreHTTPRequestHandlerException();
	     }

		return response;
	}
	
	
	
	/** do YP GET request thru proxy
	 * @param httpGetRequest
	 * @param headers
	 * @return
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public static HttpResponse doYPGetThruWapAndProxy(HttpGet httpGetRequest,List<Header> headers
			) throws EncoreHTTPRequestHandlerException {
		// Picks the client by host like doYPGet, but sets force-HTTPS off and has
		// EncoreDefaultHttpClient send the request over its other network. No exception handling
		// is added here, and the response is returned as is.
		HttpResponse response = null;
				
		EncoreDefaultHttpClient httpClient = (EncoreDefaultHttpClient) PersistentHTTP.getHttpsClient(new MutableString(httpGetRequest.getURI().getHost()));
		httpClient.setForceHttps(false);
		// add headers
		if(headers != null){
			for(Header he : headers){
				httpGetRequest.addHeader(he);
			}
		}

		
		response = httpClient.resendUsingOtherNetwork(httpGetRequest);
		


		return response;
	}
	
	
	
	/**
	 * @return true if we are in Wi-Fi mode
	 */
	public static boolean isWifiConnection(){
		// Reports only whether the Wi-Fi network is connected, not whether any network is
		// available.
		Context context = EncoreApplication.getContext();
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi =  connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnection = mWifi.isConnected();
		Log.v(TAG, "is WiFi Connection=" + isWifiConnection);
		return isWifiConnection;
	}
	
	public static HttpResponse sendRequestOverHipri(HttpRequestBase request, String url, String hostAddress,
			boolean isForceHttps) {

		Log.v(TAG, "sendRequestOverHiPri start");
		// Wraps httpHipriConnection so that EncoreHTTPRequestHandlerException becomes a null
		// response; a null url still throws IllegalArgumentException.
		HttpResponse response = null;

		try {
			response = httpHipriConnection(request, url, hostAddress, isForceHttps);
		} catch (EncoreHTTPRequestHandlerException e) {
			response = null;
			Log.e(TAG, "sendRequestOverHiPri error for url = "
					+ url, e);
		} finally {
			Log.v(TAG, "sendRequestOverHiPri end");
		}
		return response;
	}
	
	
	/**
	 * Decides whether a response came from the expected server rather than from something in
	 * between. Example: a 500 reply with "text/html" fails every check, returns false and, while
	 * logged in, starts the outage timer.
	 */
	public static boolean isResponseValid(HttpResponse res) {
	    String JSON_CONTENT_TYPE = "application/json";
		if (null != res) {
			int resStatusCode = res.getStatusLine().getStatusCode();
			Header contentType = res.getFirstHeader(HTTP.CONTENT_TYPE);
			// These four statuses are accepted whatever the content type or body.
			if (resStatusCode == HttpStatus.SC_FORBIDDEN || resStatusCode == HttpStatus.SC_BAD_REQUEST || resStatusCode == HttpStatus.SC_NOT_FOUND || resStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				return true;
			}
			if (contentType != null) {

				String returnContentType = contentType.getValue();
				if (!TextUtils.isEmpty(returnContentType)) {
					// "application/json" is matched anywhere in Content-Type, so
					// "application/json; charset=utf-8" also passes.
					if (resStatusCode == HttpStatus.SC_OK && returnContentType.indexOf(JSON_CONTENT_TYPE) != -1) {
						return true;
					}else if (resStatusCode == HttpStatus.SC_BAD_REQUEST && returnContentType.indexOf(JSON_CONTENT_TYPE) != -1) {
						
						return true;
					}
				}
			}

			if (resStatusCode == HttpStatus.SC_OK) {
				Header[] allheader = res.getAllHeaders();
				if (allheader != null) {
					for (int i = 0; i < allheader.length; i++) {
						if (allheader[i] != null) {
							String headerValue = allheader[i].getValue();
							if (headerValue != null) {
								// A 200 response passes if any header value, under any header
								// name, starts with one of the TGUARD_COOKIES entries.
								for (String prefix : VALID_RESPONSE_HEADERS_PREFIX) {
									if (headerValue.startsWith(prefix)) {
										return true;
									}
								}
							}
						}
					}
				}				
			}
			
			// For a 200 response, the presence of the X-ATT-Prov header is enough, whatever its
			// value.
			if (resStatusCode == HttpStatus.SC_OK) {
				Header provHeader = res.getFirstHeader("X-ATT-Prov");
				if (null != provHeader) {
					Log.d(TAG, "Nimbus Provisioning X-ATT-Prov header is valid.");
					return true;
				}
			}
			
			// 504 is accepted without looking at headers or body.
			if (resStatusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {		
				return true;
			}
			try {
				// Reading the body here uses up the entity's content stream; read errors are only
				// logged and fall through to false.
				String sCode = getContentFromHTTP(res);			
				if (!TextUtils.isEmpty(sCode)) {
					if (resStatusCode == HttpStatus.SC_BAD_REQUEST && sCode.indexOf("sessionExpired") > 0) {	
						return true;
					}
				}
			} catch (EncoreHTTPRequestHandlerException e) {
				Log.e(TAG, e);
			}
		}	
		
		Log.v(TAG, "isResponseValid -> false");
		
		/* while logged in, an invalid response starts the outage timer */
		if (LoginController.INSTANCE.isLoginOk()) {
		    Log.v(TAG, "Outage: isResponseValid -> false");
		    LoginController.INSTANCE.setOutageTimer(EncoreApplication.getContext());
		}

	
		return false;
	}
	
}
