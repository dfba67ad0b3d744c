/*
 * Performs the login that fetches a session token from the provisioning server, records the
 * outcome in the shared settings store, and turns failures into retry, wait or give-up statuses.
 * login() calls nimbusLogin(), which gets a body either from a GET sent with the stored cookies
 * or, when the simulate setting is on, from canned SimulateVariables responses. The body is
 * scanned for msToken and redirectDomain, or parsed as a JSON error, and handleErrors maps the
 * error code and HTTP status to a NimbusLoginStatus. Static retry counters persist across calls
 * and are reset only on final success, final failure or account reset, so repeated login() calls
 * share one retry budget.
 */
package com.att.uinbox.provisioning;

import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.logger.Log;
import com.att.ui.data.UiConstants;
import com.att.uinbox.db.MBox;
import com.att.uinbox.login.LoginConstants.NimbusLoginStatus;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.smsauthentication.SmsAuthenticator;
import com.att.uinbox.syncmanager.CometManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class NimbusLogin 
{
	/**
	 * 17000 ms equals 17 seconds; unlike the limits below it is public, so code outside this class
	 * can read it.
	 */
	public final static long NIMBUS_LOGIN_ACCOUNT_NOT_READY_YET_WAIT_MILLIS = 17000;
	/**
	 * Attempt limit for the account-not-provisioned case; handleErrors compares
	 * numOfTriesProvisionAccountNotReady against it, so results 1 through 19 ask for another
	 * attempt and the 20th gives up.
	 */
	private final static long NIMBUS_LOGIN_ACCOUNT_NOT_READY_YET_TRIES = 20;
	/**
	 * Attempt limit shared by retryable error codes, HTTP 503 and HTTP 302/403: with the counter
	 * starting at 1, attempts 1 and 2 return FAILED_NEED_TO_RETRY and attempt 3 returns FAILED and
	 * resets the counter.
	 */
	private final static long NIMBUS_LOGIN_ERROR_TRIES = 3;
	/**
	 * Static and kept across login() calls; it advances only inside handleErrors and goes back to
	 * 1 through clearExecutionVariables or when the 20 tries run out.
	 */
	private static long numOfTriesProvisionAccountNotReady = 1;
	/**
	 * One budget for all three retryable failure kinds, so a 503 followed by a retryable error
	 * code counts as two of the same three attempts.
	 */
	private static long numOfRetryErrorCode = 1;
	/**
	 * Count of simulated responses served so far; it is separate from
	 * SimulateVariables.actionCount, which is the scenario's limit, and shouldExecuteSimulateCode
	 * and nimbusLogin compare the two.
	 */
	private static long actionCount = 1;
	private static String TAG = NimbusLogin.class.getSimpleName();
	
	/*
	 * Simulated Nimbus login scenarios
	 */	
	public enum SimulateNimbusLoginScenario
	{
		/**
		 * Ordinal positions matter: initNimbusProvisioningSimulateVariables selects a constant by
		 * using the stored scenario code as an index into values(), so reordering or inserting
		 * constants changes which scenario a stored code picks; valid codes are 0 through 14.
		 */
		Error6014_1Fail,
		Error6014_AllFail,
		Error6011_1Fail,
		Error6011_AllFail,
		Error6012_1Fail,
		Error6012_AllFail,
		Error6009_Fail,
		Error6000_Fail,
		Error6001_1Fail,
		Error6001_AllFail,
		Error9999_1Fail,
		Error9999_AllFail,
		Http503_1Fail,
		Http503_4Fail,
		Http302
	}
	
	/**
	 * True only when the simulate setting is on and either no scenario is loaded yet, fewer
	 * responses have been served than the scenario's count, or the scenario never hands the last
	 * transaction to the server. Example: Error6011_1Fail has count 2 and
	 * lastTransactionGoToServer true, so after one simulated response actionCount is 2 and the
	 * next login goes to the real server.
	 */
	static public boolean shouldExecuteSimulateCode()
	{
		boolean isNimbusLoginSimulate = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusLoginSimulateIsSimulate",false);
		if (isNimbusLoginSimulate &&
				(simulateVariables == null || 
				actionCount < simulateVariables.getActionCount() || 
				!simulateVariables.shouldLastTransactionGoToServer() ))
		{
			return true;
		}
		return false;
	}
	/**
	 * Canned responses for one scenario: getRequest and httpCode are served while the static
	 * actionCount is below this actionCount, and retryGetResquest and retryGetHttpCode are served
	 * on every later call.
	 */
	private static class SimulateVariables
	{
		String getRequest;
		int httpCode;
		String retryGetResquest;
		int retryGetHttpCode;
		/**
		 * Scenarios that don't set it leave it false, which keeps every later call simulated.
		 */
		boolean lastTransactionGoToServer;
		long actionCount;
		public String getRequest()
		{
			return getRequest;
		}
		public int getHttpCode()
		{
			return httpCode;
		}
		public String getRetryResquest()
		{
			return retryGetResquest;
		}
		public int getRetryHttpCode()
		{
			return retryGetHttpCode;
		}
		public long getActionCount()
		{
			return actionCount;
		}
		public boolean shouldLastTransactionGoToServer()
		{
			return lastTransactionGoToServer;
		}
		/**
		 * Fields that a case does not assign keep Java defaults: null strings, 0 codes and false.
		 */
		public SimulateVariables(SimulateNimbusLoginScenario simulateScenario)
		{
			getSimulateHttpContentString(simulateScenario);
		}
		
		private void getSimulateHttpContentString(SimulateNimbusLoginScenario simulateScenario)
		{
			// In nimbusLogin only the Code value of a JSON error body and the presence of an
			// msToken attribute affect the outcome; the rest of the text is not read.
			switch (simulateScenario)
			{
				case Error6014_1Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6014','Description':'ERR_ENCORE_METASWITCH_ACCOUNT_NOT_PROVISIONED','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6014','Description':'ERR_ENCORE_METASWITCH_ACCOUNT_NOT_PROVISIONED','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
					
				// With lastTransactionGoToServer false and count 1, every call serves the retry
				// body, so AccountNotProvisioned repeats until handleErrors gives up or reports a
				// deleted account.
				case Error6014_AllFail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6014','Description':'ERR_ENCORE_METASWITCH_ACCOUNT_NOT_PROVISIONED','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6014','Description':'ERR_ENCORE_METASWITCH_ACCOUNT_NOT_PROVISIONED','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 1;
					break;
					
				case Error6011_1Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6011','Description':'ERR_ENCORE_METASWITCH_CONNECTTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
				// Count 4 would serve the first body three times, but the shared three-attempt
				// budget already returns FAILED on the third call.
				case Error6011_AllFail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6011','Description':'ERR_ENCORE_METASWITCH_CONNECTTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6011','Description':'ERR_ENCORE_METASWITCH_CONNECTTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 4;
					break;
				
				case Error6012_1Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6012','Description':'ERR_ENCORE_METASWITCH_READTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
				case Error6012_AllFail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6012','Description':'ERR_ENCORE_METASWITCH_READTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6012','Description':'ERR_ENCORE_METASWITCH_READTIMEOUT_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 4;
					break;
				
				// No retry body is set; if the retry branch is reached it yields null content,
				// which nimbusLogin handles as HTTP 503.
				case Error6009_Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6009','Description':'ERR_ENCORE_METASWITCH_AUTH_FAILED','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 2;
					break;					
				case Error6000_Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6000','Description':'ERR_ENCORE_INVALID_ARGS','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 2;
					break;
					
				case Error6001_1Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6001','Description':'ERR_ENCORE_METASWITCH_IO_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
				case Error6001_AllFail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6001','Description':'ERR_ENCORE_METASWITCH_IO_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-6001','Description':'ERR_ENCORE_METASWITCH_IO_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 2;
					break;
					
				case Error9999_1Fail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-9999','Description':'ERR_ENCORE_UNHANDLED_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
				case Error9999_AllFail:
					getRequest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-9999','Description':'ERR_ENCORE_UNHANDLED_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					httpCode = HttpStatus.SC_OK;
					retryGetResquest = "{'ERROR':[{'Code':'ENCOREESB.SECURITY-9999','Description':'ERR_ENCORE_UNHANDLED_EXCEPTION','Location':'com.att.encore.security.identity.MSTokenServlet.getMetaswitchSession(EncoreCmdInputDO encoreCmdInputDO)','Trace':''}]} ";
					retryGetHttpCode = HttpStatus.SC_OK;
					actionCount = 2;
					break;

				// No first body is set, so the first call gets null content, which nimbusLogin
				// handles as 503 and counts as one attempt; once actionCount reaches 2, the next
				// call goes to the real server.
				case Http503_1Fail:
					httpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK;
					lastTransactionGoToServer = true;
					actionCount = 2;
					break;
				// Call 1 moves the counter from 1 to 2 and asks for a retry, call 2 moves it to 3
				// and retries, and call 3 returns FAILED; through login() that FAILED resets
				// actionCount to 1, before the count of 5 is reached.
				case Http503_4Fail:
					httpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
					retryGetResquest = "<CommPortal directoryNumber='5550100000' msToken='ms-token-placeholder' redirectDomain='redirect.example' serverID='713744838.20480.0000' cometRedirectDomain='comet.example' />";
					retryGetHttpCode = HttpStatus.SC_OK; 
					actionCount = 5;
					break;
				// getValueFromResponse returns null for an empty body, so handleErrors(null, 302)
				// clears the stored session cookie and counts an attempt; once the count is
				// reached, the unset retry body gives null content and is handled as 503.
				case Http302:
					getRequest = "";
					httpCode = HttpStatus.SC_MOVED_TEMPORARILY;
					actionCount = 5;
					break;
			} 
		}
	}
	
	/**
	 * Resets only the served-response count; the loaded scenario stays in simulateVariables.
	 */
	public static void cleanSimulateExecutionVariables()
	{
		actionCount = 1;
	}
	/**
	 * Null until the first simulated login; shouldExecuteSimulateCode treats null as needing
	 * simulation, and nimbusLogin rebuilds it from settings on each simulated call.
	 */
	static SimulateVariables simulateVariables = null;
	
	/**
	 * Reads the flag persisted by setIsLoggedIn; it is false if the flag was never saved.
	 */
	public static boolean isLoggedIn()
	{
		return MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNimbusLoginSucceeded", false);
	}
	
	/**
	 * True once a nonzero provisioning timestamp is stored; a missing key reads as 0 and gives
	 * false.
	 */
	public static boolean wasProvisioned()
	{
		return (0L != MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusProvisionTimeStamp", 0L));
	}
	public static void setIsLoggedIn(boolean isLoggedIn)
	{
		MetaSwitchSettings.INSTANCE.saveInSettings("isNimbusLoginSucceeded", isLoggedIn, true);
	}	
	
	static void setAccountDeletedTimeStamp(long accountDeletedTimeStamp)
	{
		MetaSwitchSettings.INSTANCE.saveInSettings("recoveryFromTimeStamp", accountDeletedTimeStamp, true);
	}	
	
	/**
	 * A missing key reads as Long.MAX_VALUE, so an absent value compares as no earlier than any
	 * stored timestamp.
	 */
	static long getAccountDeletedTimeStamp()
	{
		return MetaSwitchSettings.INSTANCE.getLongFromSettings("recoveryFromTimeStamp", Long.MAX_VALUE);
	}	
	
	static void setIsToRecoverAfterProvisioning(boolean isToRecoverAfterProvisioning)
	{
		MetaSwitchSettings.INSTANCE.saveInSettings("isRecoverAfterProvisioning", isToRecoverAfterProvisioning, true);
	}
	
	static boolean isToRecoverAfterProvisioning()
	{
		return MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isRecoverAfterProvisioning", false);
	}
	
	/**
	 * Runs one attempt and applies its status. Success and final failure set the login state and
	 * clear both retry counters and the simulation count, while FAILED_NEED_TO_RETRY and
	 * FAILED_ACCOUNT_NOT_PROVISIONED_YET keep the counters, so the next call continues the same
	 * budget. Returns true only for SUCCESS.
	 */
	public static boolean login() throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException
	{
		NimbusLoginStatus nimbusLoginStatus = nimbusLogin();
		switch (nimbusLoginStatus)
		{
			case SUCCESS:
			{
				Log.d(TAG, "login() - Nimbus Login Succeeded");
				setIsLoggedIn(true);
				// 200 and 4007 are passed to LoginController for success and final failure; the
				// retry cases pass the enum's own status value instead.
				LoginController.INSTANCE.setLoginStatus(200);
				NimbusProvisioningUtils.setIsInProvisioningFlow(false);
				AluUtils.setIsToDeleteMsgFromALU(true);
				EncoreApplication.getInstance().setAppServicesEnabledSetting(true);
				// clean important variables
				clearExecutionVariables();
				cleanSimulateExecutionVariables();
				return true;
			}
			case FAILED:
			{
				Log.d(TAG, "login() - Nimbus Login failed");
				setIsLoggedIn(false);
				LoginController.INSTANCE.setLoginStatus(4007);
				// clean important variables
				clearExecutionVariables();
				cleanSimulateExecutionVariables();
				return false;
				
			}
			// Counters are left as handleErrors set them; clearing them here would restart the
			// three-attempt budget on every call.
			case FAILED_NEED_TO_RETRY:
			{
				Log.d(TAG, "login() - Nimbus Login failed " + nimbusLoginStatus);
				setIsLoggedIn(false);
				LoginController.INSTANCE.setLoginStatus(NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus());
				return false;
			}
			case FAILED_ACCOUNT_NOT_PROVISIONED_YET:
			{
				Log.d(TAG, "login() - Nimbus Login failed " + nimbusLoginStatus);
				setIsLoggedIn(false);
				LoginController.INSTANCE.setLoginStatus(NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus());
				return false;
				
			}
			case FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE:
			{ 
				Log.d(TAG, "login() - Account deleted while in steady state - preparing DB for recovery");
				// The Comet thread is stopped before the settings reset; the status is forced
				// after the reset and committed with forceCommit before the database is prepared.
				CometManager.stopThread();
				resetLoginRelatedParameters();
				LoginController.INSTANCE.forceLoginStatus(nimbusLoginStatus.getStatus());
				MetaSwitchSettings.INSTANCE.forceCommit();
				MBox.getInstance().prepareDBForRecoveryAfterAccountDeleted();
				// break leaves the switch, and the method returns false.
				break;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Wipes all settings, then restores current_version and re-initializes the SMS-auth, TGuard
	 * and SmsAuthenticator environment strings; these steps must follow clearSettings or they
	 * would be wiped too, and forceCommit persists the result.
	 */
	private static void resetLoginRelatedParameters()
	{
		Log.i(TAG, "resetting login related parameters");
		clearExecutionVariables();
		cleanSimulateExecutionVariables();
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.saveInSettings("current_version", MetaSwitchSettings.getVersionCode(), false);
		MetaSwitchSettings.INSTANCE.initSMSAuthEnviroment();
		TGuardController.INSTANCE.initEnvironmentStrings();
		SmsAuthenticator.INSTANCE.initEnvironmentStrings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}
	
	/**
	 * Obtains a body and status code from the server or the simulation, treats a 200 with a
	 * non-empty msToken as SUCCESS, and routes every other result through handleErrors. Null
	 * content and an unparseable 200 body are both handled as HTTP 503, so they spend the shared
	 * retry budget.
	 */
	private static NimbusLoginStatus nimbusLogin() throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException
	{
		String contentFromHTTP = null;
		HttpResponse response = null; 
		int httpResponseStatusCode = 0; 
		NimbusLoginStatus nimbusLoginStatus = NimbusLoginStatus.FAILED;
		// Evaluated once, so the request branch and the later status lookup agree; response is set
		// only in the non-simulated branch.
		boolean shouldExecuteSimulateCode = shouldExecuteSimulateCode();
		
		Log.d(TAG, "Nimbus Login: nimbusLogin(). executing simulation code? =  " + shouldExecuteSimulateCode);
		if (!shouldExecuteSimulateCode)
		{
			List<Header> cookieHeaders = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
			// Returns FAILED without touching the retry counters, so missing cookies are a final
			// failure, not a retry.
			if (cookieHeaders.isEmpty())
			{
				Log.e(TAG, "Nimbus Login: nimbusLogin() error - cookies cannot be empty");
				return NimbusLoginStatus.FAILED;
			}
			cookieHeaders.add(new BasicHeader("Accept", "application/json"));
			String url = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + "/encore/security/GetHUIMSToken" + UiConstants.NIMBUS_LOGIN_REQUEST_PARAMS;
			Log.d(TAG, "Nimbus Login: nimbusLogin() - url = " + url);
			// The status code is read from response further down, only after the content is known
			// to be non-null.
			response = HTTPRequestHandler.doGet(url, cookieHeaders, false, false, true);
			contentFromHTTP = HTTPRequestHandler.getContentFromHTTP(response);
		}
		else
		{
			Log.d(TAG, "Nimbus Login: nimbusLogin()Simulate Nimbus login transactions ");
			initNimbusProvisioningSimulateVariables();
			// Below the scenario's limit, the first body is served and the count advances; at or
			// above it, the retry body is served and the count stays where it is.
			if (actionCount < simulateVariables.getActionCount()) 
			{
				contentFromHTTP = simulateVariables.getRequest();
				httpResponseStatusCode = simulateVariables.getHttpCode();
				actionCount++;
			}
			else 
			{
				contentFromHTTP = simulateVariables.getRetryResquest();
				httpResponseStatusCode = simulateVariables.getRetryHttpCode();
			}
			
		}
		
		if (contentFromHTTP != null)
		{
			// the response carries the session token, so only its length is logged
			Log.d(TAG, "Nimbus Login: nimbusLogin() http response contentFromHTTP length = " + contentFromHTTP.length());
			// Both values come from a text search, so a JSON error body gives a null msToken and
			// falls to the error branch.
			String msSessionId = getValueFromResponse(contentFromHTTP, "msToken");
			String redirectDomain = getValueFromResponse(contentFromHTTP, "redirectDomain");
			
			if (!shouldExecuteSimulateCode)
			{
				// Only the real request path has a response object; the simulated path already set
				// the status code above.
				httpResponseStatusCode = response.getStatusLine().getStatusCode();
			}
			
			// A 200 without an msToken is treated as an error body, and a non-200 response is
			// never a success even if it carries a token.
			if ((httpResponseStatusCode == HttpStatus.SC_OK) && (!TextUtils.isEmpty(msSessionId)))
			{
				Log.d(TAG, "Nimbus Login: nimbusLogin() epToken received, redirectDomain = " + redirectDomain);	
				// Session info is stored and Comet renewed before the status is set; a failure
				// while fetching the EP PAT is logged and leaves SUCCESS unchanged.
				updateMetaSwitchSettingWithSessionInfo(msSessionId, redirectDomain);
				renewCometInstance();
				nimbusLoginStatus = NimbusLoginStatus.SUCCESS;

				try{
					LoginController.INSTANCE.getEpPAT(msSessionId);
				}
				catch(Exception e)
				{
					Log.e(TAG, e);
					Log.d(TAG, "Nimbus Login: nimbusLogin() get EP PAT failed, login still sccuess");
				}
			}
			else
			{
				try
				{
					// Only 200 bodies are parsed as JSON; the first element of the ERROR array
					// supplies the code, and an unknown code maps to null, which handleErrors
					// turns into FAILED.
					if (httpResponseStatusCode == HttpStatus.SC_OK)
					{
						JSONObject json = new JSONObject(contentFromHTTP);
						String errorCodeString = json.getJSONArray("ERROR").getJSONObject(0).getString("Code");
						Log.d(TAG, "Nimbus Login: nimbusLogin() - error code = " + errorCodeString);	
						NimbusLoginErrorCode errorCode = NimbusLoginErrorCode.getErrorCodeFromString(errorCodeString);
						nimbusLoginStatus = handleErrors(errorCode, httpResponseStatusCode);
					}
					else
					{
						
						nimbusLoginStatus = handleErrors(null, httpResponseStatusCode);
					}
				}
				catch (JSONException e) { 
					Log.e(TAG, e);
					Log.d(TAG, "Nimbus Login: nimbusLogin() jason error going to retry as SC_SERVICE_UNAVAILABLE");
					nimbusLoginStatus = handleErrors(null, HttpStatus.SC_SERVICE_UNAVAILABLE);
				} 
			}
		}
		else
		{
			Log.d(TAG, "Nimbus Login: nimbusLogin() no content from http going to retry as SC_SERVICE_UNAVAILABLE");
			nimbusLoginStatus = handleErrors(null, HttpStatus.SC_SERVICE_UNAVAILABLE);
		}
		return nimbusLoginStatus;
	}
	
	/**
	 * A running Comet thread is stopped before getInstance is called for the new session; the
	 * getInstance result is discarded, and the call is made only for its effect.
	 */
	private static void renewCometInstance()
	{
		Log.d(TAG, "Nimbus Login: renewCommentInstace() ");
		if (CometManager.isCometAlive())
		{
			/*
			 * stop the running comet instance before creating the new one.
			 */
			CometManager.stopThread();
		}		
		CometManager.getInstance();
	}
	
	/**
	 * Uri is written only when a redirect domain arrived, otherwise the previous Uri stays; the
	 * session id, the current time in milliseconds and wasEverProvisioned are always written
	 * before finish().
	 */
	private static void updateMetaSwitchSettingWithSessionInfo(String msSessionId, String redirectDomain)
	{
		Log.d(TAG, "Nimbus Login: updateMetaSwitchSettingWithSessionInfo() ");
		if (!TextUtils.isEmpty(redirectDomain))
		{
			MetaSwitchSettings.INSTANCE.saveInSettings("Uri", redirectDomain + "/handset/", false);
		}
		MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", msSessionId , false);
		MetaSwitchSettings.INSTANCE.saveInSettings("SessionTime", new Date().getTime(), false );
			
		MetaSwitchSettings.INSTANCE.saveInSettings("wasEverProvisioned", true, false);
		MetaSwitchSettings.INSTANCE.finish();
	}
	
	/**
	 * A 200 branches on the error code, 503 and 302/403 spend the shared three-attempt budget, and
	 * any other status is a final FAILED. Example with repeated 503s: at counter 1 it retries and
	 * moves to 2, at 2 it retries and moves to 3, and at 3 it returns FAILED and resets to 1.
	 */
	private static NimbusLoginStatus handleErrors(NimbusLoginErrorCode errorCode, int httpResponseStatusCode) throws ClientProtocolException, IOException, EncoreHTTPRequestHandlerException
	{
		Log.d(TAG, "Nimbus Login: handleErrors() - error code = " + errorCode + " httpResponseStatusCode = " + httpResponseStatusCode);
		if (httpResponseStatusCode == HttpStatus.SC_OK)
		{
			
			if (errorCode == null)
			{
				return NimbusLoginStatus.FAILED;
			}
			else if (errorCode.shouldRetry())
			{
				if (numOfRetryErrorCode < NIMBUS_LOGIN_ERROR_TRIES)
				{
					// The pre-increment inside the log string is what advances the counter;
					// removing this log line would stop the counting.
					Log.d(TAG, "Nimbus Login: handleErrors() " + errorCode.getCode() +" try number " + numOfRetryErrorCode +  " ended, going to rety get ms session try number " + ++numOfRetryErrorCode);
					return NimbusLoginStatus.FAILED_NEED_TO_RETRY;
				}
				else
				{
					Log.d(TAG, "Nimbus Login: handleErrors() " + errorCode.getCode() +" no more retries, going to customer care after retry");
					numOfRetryErrorCode = 1;
					return NimbusLoginStatus.FAILED;
				}
			}
			
			else if (errorCode == NimbusLoginErrorCode.AccountNotProvisioned)
			{
				// AccountNotProvisioned outside the provisioning flow, while the external login
				// status is OK, is read as deletion of an existing account and does not use the
				// try count.
				if (!NimbusProvisioningUtils.isInProvisioningFlow() && (LoginController.INSTANCE.isExternalStatusLoginOk()))
				{					
					return NimbusLoginStatus.FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE;
				}
				else if (numOfTriesProvisionAccountNotReady < NIMBUS_LOGIN_ACCOUNT_NOT_READY_YET_TRIES)
				{
					Log.d(TAG, "Nimbus Login: handleErrors() AccountNotProvisioned, try number " + numOfTriesProvisionAccountNotReady + " ended,  going to relogin, try number " + ++numOfTriesProvisionAccountNotReady);
					return NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET;
				}
				else
				{
					Log.d(TAG, "Nimbus Login: handleErrors() AccountNotProvisioned, no more retries, going to customer care screen");
					numOfTriesProvisionAccountNotReady = 1;
					// Running out of the 20 tries also clears the provisioned flag before FAILED
					// is returned.
					NimbusProvisioningUtils.setIsProvisioned(false);
					return NimbusLoginStatus.FAILED;
				}
			}
			else if (errorCode == NimbusLoginErrorCode.InvalidArgs || errorCode == NimbusLoginErrorCode.AuthFailed)
			{
				// InvalidArgs and AuthFailed fail at once, the same as any other code that is not
				// retryable.
				Log.d(TAG, "Nimbus Login: handleErrors() going to customer care");
				return NimbusLoginStatus.FAILED;
			}
			else
			{
				Log.d(TAG, "Nimbus Login: handleErrors() going to customer care");
				return NimbusLoginStatus.FAILED;
			}
		}
		else if (httpResponseStatusCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
		{
			if (numOfRetryErrorCode < NIMBUS_LOGIN_ERROR_TRIES)
			{
				Log.d(TAG, "Nimbus Login: handleErrors() service unavailable, try number " + numOfRetryErrorCode + "ended,  going to try get ms session. try number " + ++numOfRetryErrorCode);
				return NimbusLoginStatus.FAILED_NEED_TO_RETRY;
			}
			else
			{
				Log.d(TAG, "Nimbus Login: handleErrors() service unavailable, no more retries, going to customer care.");
				numOfRetryErrorCode = 1;
				return NimbusLoginStatus.FAILED;
			}
		}
		else if (httpResponseStatusCode == HttpStatus.SC_MOVED_TEMPORARILY || httpResponseStatusCode == HttpStatus.SC_FORBIDDEN)
		{
			Log.d(TAG, "Nimbus Login: handleErrors() http error tGuard session expired.");
			// The stored session cookie is cleared on every 302 or 403, even when the budget is
			// already used up.
			MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", null , true); 
			if (numOfRetryErrorCode < NIMBUS_LOGIN_ERROR_TRIES)
			{
				Log.d(TAG, "Nimbus Login: handleErrors() http error tGuard session expired. try number " + numOfRetryErrorCode +" ended, going to try number "+ ++numOfRetryErrorCode);
				return NimbusLoginStatus.FAILED_NEED_TO_RETRY;
			}
			else
			{
				Log.d(TAG, "Nimbus Login: handleErrors() http error tGuard session expired, no more retries, going to customer care.");
				numOfRetryErrorCode = 1;
				return NimbusLoginStatus.FAILED;
			}
			
		}
		else
		{
			Log.d(TAG, "Nimbus Login: handleErrors() going to customer care");
			return NimbusLoginStatus.FAILED;
		}
		
	}
	
	
	/**
	 * Extracts the value of an attribute written as name='value' by text search: it finds the
	 * first case-sensitive occurrence of the name, skips the name plus two characters, and stops
	 * one character before the next space. Example: in "a msToken='xy' b" the name starts at 2,
	 * initLocation is 2+7+2=11, the next space is at 14, so the result is substring(11,13), which
	 * is "xy". Empty input or a missing name gives null.
	 */
	private static String getValueFromResponse(String responseString, String headerName) 
	{
		String retVal = null;
		if (!TextUtils.isEmpty(responseString))
		{
			try
			{
				int sessionIndex = responseString.indexOf(headerName);
				if (sessionIndex < 0) 
					return retVal;
				
	            // skip the attribute name plus "='" and drop the closing quote
	            int initLocation = headerName.length() + sessionIndex + 2;
	            int finalLocation = responseString.indexOf(" ", initLocation ) -1 ;
	            // With no later space, indexOf returns -1 and finalLocation becomes -2, so the
	            // rest of the string is taken, closing quote included.
	            if (finalLocation < 0 || finalLocation <initLocation)
	            {
	            	retVal = responseString.substring(initLocation);
	            }
	            else
	            {
	            	retVal = responseString.substring(initLocation, finalLocation);
	            }
	        }
			catch (Exception ex)
			{
				// A runtime error such as an out-of-range substring is only logged, and the method
				// returns null.
				Log.e(TAG, "Nimbus Login: getValueFromResponse() there is a problem with the session", ex);
			}
		}
		return retVal;
    }
	
	
	/**
	 * Rebuilds simulateVariables on every call from the stored scenario code, used as an ordinal
	 * into SimulateNimbusLoginScenario.values(); a code outside 0 to 14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void initNimbusProvisioningSimulateVariables()
	{
		long nimbusLoginScenario = MetaSwitchSettings.INSTANCE.getLongFromSettings("NimbusLoginSimulateScenarioCode");
		simulateVariables = new SimulateVariables(SimulateNimbusLoginScenario.values()[(int)nimbusLoginScenario]);
	}
	
	/**
	 * Resets both retry counters to their starting value of 1; the simulation count is reset
	 * separately by cleanSimulateExecutionVariables.
	 */
	private static void clearExecutionVariables()
	{
		numOfRetryErrorCode = 1;
		numOfTriesProvisionAccountNotReady = 1;
	}
	
	
	/**
	 * Server error codes paired with whether handleErrors should retry them: 6011, 6012, 6001 and
	 * 9999 retry, while 6014, 6009 and 6000 don't.
	 */
	public enum NimbusLoginErrorCode
	{
		AccountNotProvisioned("ENCOREESB.SECURITY-6014", false),
		ConnetTimeoutException("ENCOREESB.SECURITY-6011", true),
		ReadTimeoutException("ENCOREESB.SECURITY-6012", true),
		AuthFailed("ENCOREESB.SECURITY-6009", false),
		InvalidArgs("ENCOREESB.SECURITY-6000", false),
		IOException("ENCOREESB.SECURITY-6001",  true),
		UnhandledException("ENCOREESB.SECURITY-9999", true);
		
		private String code;
		private boolean retry;
		/**
		 * Filled in the static block once all constants exist, so lookup by code string works from
		 * first use; a string not in the map returns null.
		 */
		private static Map<String, NimbusLoginErrorCode> errorCodes = new HashMap<String, NimbusLoginErrorCode>();
		static {
			errorCodes.put(AccountNotProvisioned.getCode(), AccountNotProvisioned);
			errorCodes.put(ConnetTimeoutException.getCode(), ConnetTimeoutException);
			errorCodes.put(ReadTimeoutException.getCode(), ReadTimeoutException);
			errorCodes.put(AuthFailed.getCode(), AuthFailed);
			errorCodes.put(InvalidArgs.getCode(), InvalidArgs);
			errorCodes.put(IOException.getCode(), IOException);
			errorCodes.put(UnhandledException.getCode(), UnhandledException);
		}
		
		private NimbusLoginErrorCode(String code, boolean retry)
		{
			this.code = code;
			this.retry = retry;
		}
		
		public String getCode()
		{
			return code;
		}
		
		public boolean shouldRetry()
		{
			return retry;
		}
		
		public static NimbusLoginErrorCode getErrorCodeFromString(String s)
		{
			return errorCodes.get(s);
		}
	}

}
