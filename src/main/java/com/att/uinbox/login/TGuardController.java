/*
 * Logs the user in against a TGuard server in two steps: a POST with TG_OP=TokenGen (user name and
 * password, or an SMS authorization code plus the verified phone number) obtains an ATS token,
 * then a POST with TG_OP=SessionGen trades that token for session cookies. Either response may be
 * a 302 redirect, which handleTguardRedirect follows. It saves the cookies when the Location
 * reaches the target url, and records the error code when it reaches the error url or the body
 * carries errorCode. The singleton keeps the server urls and ids that initEnvironmentStrings
 * loads, so that method must run before either request. Failures go to
 * LoginController.setLoginStatus, and the token and session outcome are kept in
 * MetaSwitchSettings.
 */
package com.att.uinbox.login;

import android.content.Context;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.EncoreHttpResponseWrapper;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.logger.Log;
import com.att.ui.data.UiConstants;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;
import com.att.uinbox.smsauthentication.SmsAuthenticator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpStatus;

/**
 * This class is in charge of the User's log-in
 *
 */
public enum TGuardController {

	/**
	 * The single enum constant holds every field below, so all callers share the same urls, token
	 * error state and return code.
	 */
	INSTANCE;
	private static final String TAG = "TGuardController";

	/**
	 * Set only when a token response carries errorCode, to the whole response body; it keeps the
	 * body of the last such failure.
	 */
	public String mFaultString = null;
	/**
	 * Holds the error number parsed from the last token error response, alongside mFaultString.
	 */
	private long returnCode;

	public long getReturnCode() {
		return returnCode;
	}

	/**
	 * These stay null until initEnvironmentStrings runs; the request methods concatenate and send
	 * them as they are.
	 */
	private String appIdStr = null;
	private String tGuardServerUrl = null;
	private String mAppJunctionDomainName = null;
	private String mRequestTGuardTokenPath = null;
	private String mRequestJunctionSessionPath = null;
	private String mTargetUrl = null;
	private String mErrorUrl = null;
	/**
	 * These are the names of the name-value pairs sent in the TGuard POST requests, not HTTP
	 * header names.
	 */
	private static final String TGUARD_HEADER_USER_ID = "userid";
	private static final String TGUARD_HEADER_AUTH_Z_CODE = "authZCode";
	private static final String TGUARD_HEADER_PASSWORD = "password";
	private static final String TGUARD_HEADER_REMEMBER_ID = "rememberID";
	private static final String TGUARD_HEADER_APP_ID = "appID";
	private static final String TGUARD_HEADER_CTN_ID = "ctnID";
	private static final String TGUARD_HEADER_STYLE = "style";
	private static final String TGUARD_HEADER_TG_OP = "TG_OP";
	private static final String TGUARD_HEADER_ATS_TOKEN = "atsToken";
	private static final String TGUARD_HEADER_RETURN_ERROR_CODE = "returnErrorCode";
	private static final String TGUARD_HEADER_TARGET_URL = "targetURL";
	private static final String TGUARD_HEADER_ERROR_URL = "errorURL";
	private static final String TGUARD_HEADER_TG_OP_SESSION_GEN_VALUE = "SessionGen";
	private static final String TGUARD_HEADER_TG_OP_TOKEN_GEN_VALUE = "TokenGen";
	
	
	/**
	 * Loads the TGuard and junction urls and ids from the settings and resources
	 * and clears the stored Nimbus session cookie.
	 */
	public void initEnvironmentStrings() {
		Context context = EncoreApplication.getContext();
		Log.v(TAG, "initEnvironmentStrings() Environment = "
				+ MetaSwitchSettings.INSTANCE.getAuthEnvironment());
		appIdStr = MetaSwitchSettings.INSTANCE.getStringFromSettings("appIdStr", 
				context.getString(R.string.appIdProd));
		tGuardServerUrl = (MetaSwitchSettings.INSTANCE.getStringFromSettings("tguardServerUrl",
				context.getString(R.string.tGuardUrlProd)));
		mAppJunctionDomainName = MetaSwitchSettings.INSTANCE.
				getStringFromSettings("nimbusUrl","junction.example");
		mTargetUrl = context.getResources().getString(R.string.targetUrl);
		mErrorUrl = context.getString(R.string.errUrl);
		mRequestJunctionSessionPath = context.getString(R.string.requestJunctionSessionPath);
		mRequestTGuardTokenPath = context.getString(R.string.requestTGuardTokenPath);
		// Clears the stored session cookie string, so a cookie left from an earlier session cannot
		// satisfy the cookie check at the end of requestNimbusSession.
		MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", null, true);
		Log.i(TAG, "initEnvironmentStrings() TGuard URL = " + tGuardServerUrl);
		Log.i(TAG, "initEnvironmentStrings() AppId = " + appIdStr);
		Log.i(TAG, "initEnvironmentStrings() Style = " + mAppJunctionDomainName);
		Log.i(TAG, "initEnvironmentStrings() Target URL = " + mTargetUrl);
		Log.i(TAG, "initEnvironmentStrings() Error URL = " + mErrorUrl);
		
	}

	/**
	 * interactive login with user name and password
	 * @param user
	 * @param pass
	 * @return true if a Nimbus session was established
	 */
	public boolean interactiveLogin(String user, String pass) {
		boolean result = false;
		Log.d(TAG, "interactiveLogin started");
		// Reloads the urls and ids first, because both requests below read them from the shared
		// fields.
		initEnvironmentStrings();
		try {
			// following 2 methods cannot be called by the UI main thread
			Log.d(TAG, "Calling requestTguredToken");
			// The stored sign-in preference becomes rememberID=on or off in the token request.
			boolean rememberID = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("SignInAut", false);
			String tGuardTtoken = requestTGuardToken(user, pass, rememberID);
			// A null token means the token step failed and has already set the login status, so no
			// session is requested.
			if (tGuardTtoken != null) {
				Log.d(TAG, "Calling requestSession");
				result = requestNimbusSession(tGuardTtoken, true);
			}
		} catch (Exception e) {
			// Any failure, including the ClientProtocolException that wraps token request errors,
			// ends with false rather than propagating.
			Log.e(TAG, e);
		}

		return result;
	}

	/**
	 * First phase of the interactive login: requests the TGuard token and stores it.
	 * @param user
	 * @param pass
	 * @return true if a token was received
	 */
	public boolean interactiveLoginFirstPhase(String user, String pass) {
		// Starts true and is cleared only when no token comes back or the request throws.
		boolean result = true;
		Log.d(TAG, "interactiveLoginFirstPhase  - loginFirstPhase ");
		Log.d(TAG, "Calling requestTguredToken");
		initEnvironmentStrings();
		boolean rememberID = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("SignInAut", false);
		try {
			String tGuardTtoken = requestTGuardToken(user, pass, rememberID);
			if (!TextUtils.isEmpty(tGuardTtoken)) {
				// Stores the token under the key that interactiveLoginSecondPhase reads, so this
				// phase must succeed before the second one is called.
				MetaSwitchSettings.INSTANCE.saveInSettings("authenticateMemberToken", tGuardTtoken, true);
			} else {
				result = false;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "interactiveLoginFirstPhase - " + e);
			result = false;
		}
		return result;
	}

	/**
	 * Second phase of the interactive login: requests the Nimbus session
	 * with the token stored by the first phase.
	 * @return true if a Nimbus session was established
	 */
	public boolean interactiveLoginSecondPhase() {
		boolean result = false;
		Log.d(TAG, "interactiveLoginSecondPhase -  loginSecondPhase ");
		Log.d(TAG, "Calling requestSession");
		// Reads the token saved by interactiveLoginFirstPhase; the urls come from the
		// initEnvironmentStrings call made in that phase.
		String tGuardTtoken = MetaSwitchSettings.INSTANCE.getStringFromSettings("authenticateMemberToken", null);
		try {
			// Passing true skips the phone number lookup and sends no ctnID pair.
			result = requestNimbusSession(tGuardTtoken, true);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "interactiveLoginSecondPhase - " + e);
		} catch (IOException e) {
			Log.e(TAG, "interactiveLoginSecondPhase - " + e);
		} catch (EncoreHTTPRequestHandlerException e) {
			Log.e(TAG, "interactiveLoginSecondPhase - " + e);
		}
		return result;
	}

	/**
	 * SMS authentication
	 * 
	 * @param smsToken
	 *            - the SMS token received in the SMS sent to the "used phone"
	 * @param reqIdReceivedInSms
	 * 
	 */
	public String requestTGuardToken(String smsToken, String reqIdReceivedInSms) throws ClientProtocolException {
		String token = null;
		// The phone number must already be verified and stored; without it no request is sent and
		// the method returns null.
		String msisdnStr = MetaSwitchSettings.INSTANCE.
				getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(),null);
		boolean isMsisdnExist = !TextUtils.isEmpty(msisdnStr);
		if(! isMsisdnExist ){
			Log.w(TAG, "@@@ requestTGuardToken() No verefied Msisdn, return false");
		}else{
			Log.d(TAG, "requestTguredToken() with SMS token Started ");
			// Sets the SmsAuthenticator ignore flag before the token request is sent.
			SmsAuthenticator.INSTANCE.setIgnoreSms(true);
			// A null smsToken makes the pair builder throw NullPointerException.
			List<NameValuePair> pairs = getRequestTGuardTokenPostPairs(
					smsToken, msisdnStr);
			token = sendTGuardTokenRequest(pairs);
		}
		return token;
	}
	
	

	public String requestTGuardToken(String user, String pass,
			boolean remberID) throws ClientProtocolException {

		Log.d(TAG, "requestTguredToken() with user/password Started ");
		String token = null;
		// An empty user or password sends nothing and returns null, leaving the login status
		// unchanged.
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
			Log.e(TAG, "User or Password are empty");
		} else {
			List<NameValuePair> pairs = getRequestTGuardTokenPostPairs(user,
					pass, remberID);
			token = sendTGuardTokenRequest(pairs);
		}
		return token;
	}
	

	/**
	 * @param pairs
	 * @return the received TGuard token, or null on error
	 * @throws ClientProtocolException
	 */
	private String sendTGuardTokenRequest(List<NameValuePair> pairs)
			throws ClientProtocolException {
		String tGuardHostName = "";
		String tGuardToken  =null;
		try {
			tGuardHostName = tGuardServerUrl;
			// Clears any earlier ATS token before sending, so a failed request never leaves an old
			// token in settings.
			MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken",
					null, true);
			Log.v(TAG, "TIMING -  ATSToken request started");
			Log.w(TAG,
					"@@@ requestTguredToken() Send request for TGuard token to " 
							+ tGuardHostName +mRequestTGuardTokenPath);
			String tguredTokenReqUrl = tGuardHostName + mRequestTGuardTokenPath;
			EncoreHttpResponseWrapper responseWrapper = HttpController.INSTANCE
					.sendTGuardPostRequest(pairs, tguredTokenReqUrl, null);
			Log.v(TAG,
					"TIMING -  ATSToken request complete  (response received)");
			// A null wrapper means no response; the status is set to UNDEFINED.
			if (responseWrapper == null) {
				Log.v(TAG,
						"TIMING -  ATSToken request complete  ==> response NULL)");
				LoginController.INSTANCE
				.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
				return null;
			}
			// A 302 is followed through handleTguardRedirect, and the body below is read from
			// whatever response it returns.
			if (responseWrapper.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
			{
				responseWrapper = handleTguardRedirect(responseWrapper);
				if (responseWrapper == null) {
					Log.v(TAG,
							"TIMING -  ATSToken request complete  ==> response NULL)");
					LoginController.INSTANCE
							.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED
									.getErrorCode());
					return null;
				}
			}
			 
			HttpEntity entity = responseWrapper.getResponse().getEntity();
			String responseBody = HttpController.INSTANCE.getBodyStrFromEntity(entity);	
			Log.v(TAG,
					"TIMING -  ATSToken request complete response body received");

			// An error body returns null with the parsed code recorded in the status, returnCode
			// and mFaultString. For example, errorCode=202 sets all three to 202.
			if (responseBody.contains("errorCode")) {
				long error = extractTguardTokenError(responseBody);
				Log.v(TAG, "REAL TGUARD ERROR -  " + error);
				Log.v(TAG,
						"requestTguredToken got error response error number: "
								+ LoginConstants.toTguardTokenErrorString(error));
				LoginController.INSTANCE.setLoginStatus(error);
				returnCode = error;
				mFaultString = responseBody;
			} else if (UiConstants.getNIMBUS_SIMULATE_ERROR() != 0L ) {
				LoginController.INSTANCE.setLoginStatus(UiConstants.getNIMBUS_SIMULATE_ERROR());
				Log.v(TAG, "SIMULATE TGUARD ERROR -  " + UiConstants.getNIMBUS_SIMULATE_ERROR());
				return null;
			} else { // no error code present
				// The token is everything after the first nine characters. For example, the body
				// atsToken=abc123 yields abc123, and a body without atsToken= yields an empty
				// token, which is handled below.
				if (responseBody.indexOf("atsToken=") == -1) {
					tGuardToken = "";
				} else {
					tGuardToken = responseBody
							.substring("atsToken=".length());
				}

				if (TextUtils.isEmpty(tGuardToken)) {
					Log.e(TAG,
							"received TGuard token is empty or NULL");
					LoginController.INSTANCE
							.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED
									.getErrorCode());
					return null;
				}
				Log.d(TAG,
						"@@@ Received TGuard Token");
				// A successful token is also kept in settings under smsAuthAtsToken.
				MetaSwitchSettings.INSTANCE.saveInSettings(
						"smsAuthAtsToken", tGuardToken, true);
			}
		} 
		catch (Exception e) {
			Log.e(TAG, e);
			// Every exception, including a null response or entity inside the try, reaches the
			// caller as a ClientProtocolException.
			throw new ClientProtocolException(e);
		}
		return tGuardToken;
	}
	
	/**
	 * Finds the first errorCode= followed by digits, at most one run of dots and more digits, then
	 * strips the dots. For example, errorCode=206.306 gives 206306. Without a match it returns
	 * 900, and a digit run too long for a long makes parseLong throw NumberFormatException.
	 */
	public static Long extractTguardTokenError(String body){
		
		Long errorCode; 
		Pattern pattern = Pattern.compile("errorCode=(\\d+\\.*\\d*)");
	    Matcher matcher = pattern.matcher(body);
	    if (matcher.find()) {
	    	String err = matcher.group(1).replace(".","");
	    	errorCode = Long.parseLong(err);	    	
	    }
	    else{
	    	Log.e(TAG, "Fail to parse\\extract tguard error number out of response - return 900 by default");
	    	errorCode = 900L;
	    }
		
		return errorCode;
	}

	/*
	 * Pairs of the POST request to the TGuard token url asking for a token:
	 * 1) TG_OP=TokenGen 2) appID=xxxx 3) userid=xxxx 4) password=xxxxx
	 * 5) rememberID=on|off
	 * TGuard responds with the token.
	 */
	public List<NameValuePair> getRequestTGuardTokenPostPairs(String user, String pass,
			boolean remberID) {
		// Five pairs in fixed order, starting with TG_OP=TokenGen and the app id loaded by
		// initEnvironmentStrings.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String appIdStr = this.appIdStr;
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_TG_OP,
				TGUARD_HEADER_TG_OP_TOKEN_GEN_VALUE));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_APP_ID, appIdStr));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_USER_ID, user));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_PASSWORD, pass));
		// The boolean becomes the text value on or off.
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_REMEMBER_ID, remberID ? "on"
				: "off"));
		return pairs;
	}
	
	/**
	 * SMS authentication
	 * pairs to add to request to TGuard asking for authentication token 
	 * 
	 * @param smsAuthAuthCode
	 *            - authorization code of the SMS authentication
	 * 
	 * @param msisdnStr
	 *            - phone number to which the SMS was sent.
	 * @return the list of requested pairs  
	 */
	public  List<NameValuePair> getRequestTGuardTokenPostPairs(
			String smsAuthAuthCode, String msisdnStr) {
		
		// Only a null authorization code is rejected; a null msisdnStr is sent as a null pair
		// value.
		if (smsAuthAuthCode == null) {
			throw new NullPointerException(
					"The given SMS authentication z-code string is NULL");
		}
		// Same TokenGen request as the password form, but with ctnID and authZCode in place of
		// user id, password and rememberID.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_TG_OP,
				TGUARD_HEADER_TG_OP_TOKEN_GEN_VALUE));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_APP_ID, appIdStr));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_CTN_ID, msisdnStr));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_AUTH_Z_CODE,
				smsAuthAuthCode));
		return pairs;
	}

	
	/* 
	 * The Nimbus session is requested from the TGuard / App Junction url with
	 * the following name-value pairs: 1) TG_OP=SessionGen 2) appID=xxxxx
	 * 3) atsToken=xxxxx 4) style 5) returnErrorCode=true 6) targetURL = URL
	 * 7) errorURL = URL
	 * TGuard responds with the session cookies and a 302 redirect to the
	 * target url, or with an error code. Error codes may contain dots,
	 * e.g. 206.306.232.
	 */

	/**
	 * Requests a Nimbus session with the given ATS token.
	 * 
	 * @return true if the session was established and its cookie is stored
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws EncoreHTTPRequestHandlerException
	 */
	public boolean requestNimbusSession(String tguredToken , boolean isInteractiveLogin)
			throws ClientProtocolException, IOException,
			EncoreHTTPRequestHandlerException {
		Log.w(TAG,"@@@ requestNimbusSession() Started");
		String msisdnStr= null;
		// Only the non-interactive path needs the phone number; without one it clears the stored
		// ATS token and sends no request.
		if( ! isInteractiveLogin ){
			msisdnStr = PlatformUtils.getCTNforAuthZ();	
			Log.v(TAG,"@@@ requestNimbusSession() usingMSISDN = "  +msisdnStr);
			if(TextUtils.isEmpty(msisdnStr)){
				Log.w(TAG, "@@@ requestNimbusSession() No verefied Msisdn, reset ATS TOKEN and return false");
				MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken",null, true);
				return false;
			}
		}
		String tGuardHostName = tGuardServerUrl;
		Log.w(TAG,"@@@ requestNimbusSession() Send request for Session to " 
						+ tGuardHostName + mRequestJunctionSessionPath);
		// The session request goes to the same TGuard host as the token request, with the junction
		// session path appended.
		String requestSessionUrl = tGuardHostName+mRequestJunctionSessionPath;
		String style = mAppJunctionDomainName;
		String targetUrl = mTargetUrl;
		
		List<NameValuePair> postPairs = getRequestJunctionSessionPostPairs(
				tguredToken, style , targetUrl  , mErrorUrl , msisdnStr);
		Log.w(TAG,"TIMING \u0096 EDAM Session request started");
		EncoreHttpResponseWrapper responseWrapper = HttpController.INSTANCE
				.sendTGuardPostRequest(postPairs, requestSessionUrl ,null);

		if (responseWrapper == null) {
			Log.w(TAG,"TIMING \u0096 EDAM Session response = NULL");
			LoginController.INSTANCE.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
			return false;
		}
		int statusCode = responseWrapper.getResponse().getStatusLine().getStatusCode();
		Log.v(TAG,"@@@ requestNimbusSession() response statusCode =  "  +statusCode);
		// When this test flag is set, the session fails and the cookie string is cleared before
		// any redirect is examined, so the real response is ignored.
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				"simulateNimbusSessionGenerationFailure", false)) {
			LoginController.INSTANCE
					.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED
							.getErrorCode());
			MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie",
					null, true);
			return false;
		}

		// A 302 is resolved by handleTguardRedirect; on reaching the target url it rewrites the
		// status to 200, and the status is re-read below.
		if( statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
		{
			responseWrapper = handleTguardRedirect(responseWrapper);
			if (responseWrapper == null) {
				Log.w(TAG,"TIMING \u0096 EDAM Session response = NULL");
				LoginController.INSTANCE
						.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED
								.getErrorCode());
				return false;
			}
			statusCode = responseWrapper.getResponse().getStatusLine().getStatusCode();
		}		
		String cookiesStr = MetaSwitchSettings.INSTANCE
				.getStringFromSettings("nimbusSessionCoockie", null);
		// Success needs both a final 200 and a stored cookie string. A redirect with no Location
		// header stays at 302 and gives false, as does an error redirect.
		return (statusCode == HttpStatus.SC_OK) && (cookiesStr != null);
	}

	/**
	 * Follows the TGuard redirect, storing the cookies when the target url is reached
	 * and reporting the TGuard error when the error url is reached.
	 * @param httpResponseWrapper
	 */
	private EncoreHttpResponseWrapper handleTguardRedirect(EncoreHttpResponseWrapper httpResponseWrapper ) {
		// Returns the response it was given, a later redirect response, or null only when given
		// null.
		if (httpResponseWrapper == null)
			return null;
		try {
			HttpResponse response = httpResponseWrapper.getResponse();
			List<Cookie> responseCookies = httpResponseWrapper.getResponseCookies();

			List<Header> cookieHeaders = new ArrayList<Header>();
			List<Cookie> cookies = new ArrayList<Cookie>();//used only for the last cookies
			// Every cookie goes into the list that is saved on success, but only cookies with a
			// value become Cookie headers for the next hop.
			for (Cookie cookie : responseCookies) {
				cookies.add(cookie);
				String cookieVal = cookie.getValue();
				if (cookieVal == null)
					continue;
				Header cookieHeader = new BasicHeader("Cookie", cookie.getName()
						+ "=" + cookieVal);
				cookieHeaders.add(cookieHeader);
				Log.v(TAG,"sendTGuardPostRequest() Add cookie to the redirect request. " + " cookie Name = "
						+ cookie.getName());

			}
			// Called before any branch, so it runs on every redirect response handled here.
			HTTPRequestHandler.saveServerIdHeader(response);
			// report status if needed
			int status = (int) MetaSwitchSettings.INSTANCE
					.getLongFromSettings("nimbusStatusToReport", -1L);
			// A value of -1 means no status is waiting; after reporting, it is reset to -1 so the
			// status is sent only once.
			if (status != -1) {
				Log.i(TAG , "Got tGaurd cookies, report status "
						+ NimbusProvisioningUtils
								.getApplicationInstallStatusFor(status)
						+ " to NIMBUS");
				EncoreApplication.reportToNimbus(
						EncoreApplication.getContext(), status, false);
				MetaSwitchSettings.INSTANCE.saveInSettings(
						"nimbusStatusToReport", -1L, true);
			}
			Header[] headerLocation = response.getHeaders("Location");
			if (headerLocation != null && headerLocation.length != 0) {
				Log.v(TAG,"sendTGuardPostRequest() header  "
						+ headerLocation[0].getName() + " = " + headerLocation[0].getValue());
				// check if redirect url contains error
				String redirectUrl = headerLocation[headerLocation.length - 1]
						.getValue();
				// The error url is checked first, so an error redirect clears the saved cookies
				// and returns without reading the body. Code 202 also clears the stored ATS token,
				// so the next login needs a new one.
				if (redirectUrl.contains(mErrorUrl)) {
					Log.v(TAG,"sendTGuardPostRequest() REDIRECT URL contains the Error-url. Error code received = "
									+ redirectUrl);
					long errValueInt = extractTguardTokenError(redirectUrl);
					LoginController.INSTANCE.setLoginStatus(errValueInt);
					Log.v(TAG , "sendTGuardPostRequest() clearing nimbus cookies becuase of error");
					MetaSwitchSettings.INSTANCE.saveCookies(null);
					if( errValueInt  == LoginConstants.TGuardTokenErrorCodes.TOKEN_CORRUPTED_EXPIRED_202.getErrorCode() ){
						Log.v(TAG,"sendTGuardPostRequest() clear ATS token for it is corrupted ");
						MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken",null, true);
					}
					Log.v(TAG, "sendTGuardPostRequest() REAL TGUARD ERROR -  " + errValueInt);
					return httpResponseWrapper;// return the orig response
				}
				
				// The body of the redirect response itself may carry errorCode, and that is
				// checked before the target url.
				String responseBody = HTTPRequestHandler.getContentFromHTTP(response);
				// report error returned in TGuard response
				if (responseBody.contains("errorCode")) {
					long error = extractTguardTokenError(responseBody);	
					LoginController.INSTANCE.setLoginStatus(error);
					Log.v(TAG,"sendTGuardPostRequest() clearing nimbus cookies becuase of error");
					MetaSwitchSettings.INSTANCE.saveCookies(null);
					if( error  == LoginConstants.TGuardTokenErrorCodes.TOKEN_CORRUPTED_EXPIRED_202.getErrorCode() ){
						Log.v(TAG,"sendTGuardPostRequest() clear ATS token for it is corrupted ");
						MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken",null, true);
					}

					Log.v(TAG, "sendTGuardPostRequest() REAL TGUARD ERROR -  " + error);
					return httpResponseWrapper;// return the orig response
				}
				else if (redirectUrl.contains(mTargetUrl)) {
					Log.v(TAG,"sendTGuardPostRequest() REDIRECT URL contains the Target-url: "
									+ mTargetUrl + " Redirect Url: " + redirectUrl);
					// Saves the cookies gathered above and marks the response as 200 for
					// requestNimbusSession's status check.
					MetaSwitchSettings.INSTANCE.saveCookies(cookies);
					response.setStatusCode(HttpStatus.SC_OK);
					return httpResponseWrapper;
				}
				
				// Any other Location is fetched with no pairs and with the Cookie headers built
				// from this response.
				httpResponseWrapper = HttpController.INSTANCE.sendTGuardPostRequest(null,
																				redirectUrl ,	cookieHeaders);
				// Another 302 is handled by the same method in turn; any other status, or a null
				// response, is returned as it is.
				if( httpResponseWrapper != null &&  httpResponseWrapper.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
					// handle nested redirect
					return handleTguardRedirect(httpResponseWrapper);
				}
			}
		} catch (Exception e) {
			// An exception is logged and the current wrapper is returned, which still carries its
			// 302 if the failure came before a new request.
			Log.e(TAG, "handleTguardRedirect", e);
		}
		Log.d(TAG,"handleTguardRedirect ended, return original response");
		return httpResponseWrapper;
	}
	
	/**
	 * Seven pairs in fixed order, starting with TG_OP=SessionGen and returnErrorCode=true.
	 */
	public  List<NameValuePair> getRequestJunctionSessionPostPairs(
			String atsToken , String style , String targetURL ,String errURL , String msisdnStr) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String appIdStr = this.appIdStr;
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_TG_OP,
				TGUARD_HEADER_TG_OP_SESSION_GEN_VALUE));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_APP_ID, appIdStr));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_ATS_TOKEN, atsToken));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_STYLE, style));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_RETURN_ERROR_CODE,
				"true"));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_TARGET_URL, targetURL));
		pairs.add(new BasicNameValuePair(TGUARD_HEADER_ERROR_URL, errURL));
		// Only the non-interactive path passes a phone number, which adds ctnID and a second style
		// pair holding the same domain name as the first.
		if(msisdnStr != null){
			pairs.add(new BasicNameValuePair(TGUARD_HEADER_CTN_ID, msisdnStr));
			pairs.add(new BasicNameValuePair(TGUARD_HEADER_STYLE, mAppJunctionDomainName));
		}
		return pairs;
	}
}
