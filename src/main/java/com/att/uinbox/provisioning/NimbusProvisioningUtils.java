/*
 * Drives account provisioning against a Nimbus server over HTTP and reports install and activity
 * statuses to it, keeping results and flags in MetaSwitchSettings. queryNimbusProvisioning is the
 * entry point: it calls handleNimbusProvisioning, which sends a GET on the account resource, reads
 * the AMG and NCY flags, and when they call for it POSTs a provisioning request through
 * requestProvisioning. Error bodies and HTTP codes go through handleStatusCode, which may call
 * requestProvisioning again or start a relogin. getAccountState sends the same GET without
 * provisioning and maps the reply to an AccountState, renewing cookies at most once. The static
 * counters numOfRetryErrorCode and actionCount persist between calls and are reset only when a
 * query ends in SUCCESS or FAILED, and a settings-driven simulation mode replaces server replies
 * with canned JSON bodies from SimulateVariables.
 */
package com.att.uinbox.provisioning;

import android.text.TextUtils;

import com.android.mms.transaction.HttpUtils;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.EncoreHttpResponseWrapper;
import com.att.http.HTTPRequestHandler;
import com.att.logger.Log;
import com.att.ui.data.UiConstants;
import com.att.ui.utils.Utils;
import com.att.uinbox.login.LoginConstants.NimbusProvisioningStatus;
import com.att.uinbox.login.LoginConstants.NimbusProvisioningStatus.AccountState;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.HttpStatus;

/**
 * All members are static and the class keeps its state in static fields and in MetaSwitchSettings,
 * so every caller in the process shares the same retry count, simulation step counter and
 * simulation scenario.
 */
public class NimbusProvisioningUtils {
    private static final String TAG = NimbusProvisioningUtils.class.getName();
    /**
     * Worked value: 1000 * 15 = 15000 ms, that is 15 seconds; it is public so code outside this
     * class can read it.
     */
    public static final long NIMBUS_PROVISIONING_WAIT_BEFORE_RETRY_MILLIS = 1000 * 15;
    /**
     * Compared against numOfRetryErrorCode, which starts at 1: the first two retryable outcomes
     * see 1 < 3 and 2 < 3 and return FAILED_NEED_TO_RETRY, the third sees 3 < 3 false and returns
     * FAILED, so a run makes at most three attempts.
     */
    private static final long MAX_TRIES = 3;
    /**
     * Shared by every retry branch in handleStatusCode, each of which increments it before
     * returning FAILED_NEED_TO_RETRY; only clearExecutionVariables sets it back to 1, and
     * getAccountState never changes it.
     */
    private static long numOfRetryErrorCode = 1;
    /**
     * Appended to the provisioning server URL, followed by the common request parameters and a
     * status query, for both the install-status and the active-user reports.
     */
    public static final String NIMBUS_STATISTICS_REQUEST = "/nimbus/services/messages/v0/userstatus";
    /**
     * Sent as the status value by sendUserActiveStatusToNimbus, together with
     * reportType=ActiveUser.
     */
    private static final String KEEP_ALIVE = "KeepAlive";
    /**
     * UPGRADE through REJECT are the install states 1 to 4 that getApplicationInstallStatusFor
     * turns into the status text sent by sendApplicationInstallStatusToNimbus and stored in
     * nimbusStatusToReport.
     */
    public static final int UPGRADE = 1;
    public static final int FRESH = 2;
    public static final int ACCEPT = 3;
    public static final int REJECT = 4;

    /**
     * Null until the first simulated GET; handleNimbusProvisioning rebuilds it from the stored
     * scenario code on every simulated GET, and requestProvisioning reads it for simulated POSTs,
     * so a simulated POST relies on a simulated GET having run first.
     */
    static SimulateVariables simulateVariables = null;
    /**
     * Counts simulated steps, GET and POST together, starting from 1; each step taken while it is
     * below the scenario's actionCount uses the first-round body and increments it, later steps
     * use the retry bodies and leave it unchanged.
     */
    private static long actionCount = 1;

    /**
     * Reads the persisted outcome of the last completed provisioning query; false when it was
     * never saved.
     */
    public static boolean isProvisioned() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNimbusProvisioningSucceeded", false);
    }

    /**
     * Persisted so that isProvisioned survives restarts; queryNimbusProvisioning writes true on
     * SUCCESS and false on FAILED and leaves it alone for retryable outcomes.
     */
    public static void setIsProvisioned(boolean succeeded) {
        MetaSwitchSettings.INSTANCE.saveInSettings("isNimbusProvisioningSucceeded", succeeded, true);
    }

    /**
     * this method handle provisioning via nimbus layer and stores the result.
     * in case of a retryable error the login status is set so that the request can be sent again.
     */
    public static boolean queryNimbusProvisioning() {
        // The delay setting is read and cleared in one step, so a stored delay is applied to the
        // next query only and later queries run at once.
        long minuteToDelayFor = shouldExecuteSimulateDelayCode();
        if (minuteToDelayFor > 0) {
            try {
                Log.i(TAG, "simulate delay before provision request " + minuteToDelayFor + " min");
                // Converts minutes to milliseconds, for example 3 minutes gives 3 * 1000 * 60 =
                // 180000 ms; an interrupt ends the sleep early and is swallowed, so the request
                // still goes out.
                Thread.sleep(minuteToDelayFor * 1000 * 60);
            } catch (InterruptedException e) {
            }
        }
        boolean processedSucceeded = false;
        // All network work, simulation and status decisions happen inside
        // handleNimbusProvisioning; this method only turns its result into persisted state and a
        // boolean.
        NimbusProvisioningStatus publicAPIStatus = handleNimbusProvisioning();
        switch (publicAPIStatus) {
            // A retryable outcome only updates the login status; the retry counter and simulation
            // step counter are kept so the next call continues counting towards MAX_TRIES.
            case FAILED_NEED_TO_RETRY:
                Log.d(TAG, "DISP: queryNimbusProvisioning() Failed FAILED_NEED_TO_RETRY " + publicAPIStatus);
                LoginController.INSTANCE.setLoginStatus(NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus());
                processedSucceeded = false;
                break;
            // Set when a 200 reply carries the X-ATT-Prov header with value Unavailable; neither
            // isProvisioned nor the counters change, so a later call resumes from the same state.
            case PROVISIONING_UNAVAILABLE:
                Log.d(TAG, "DISP: queryNimbusProvisioning() Failed PROVISIONING_UNAVAILABLE " + publicAPIStatus);
                LoginController.INSTANCE.setLoginStatus(NimbusProvisioningStatus.PROVISIONING_UNAVAILABLE.getStatus());
                processedSucceeded = false;
                break;

            // A final failure clears the provisioned flag, sets login status 4007L, the same value
            // handleStatusCode forces for an unhandled BPM raw error, and resets both counters so
            // the next query starts a fresh round of up to three attempts.
            case FAILED:
                Log.d(TAG, "DISP: queryNimbusProvisioning() Failed");
                setIsProvisioned(false);
                LoginController.INSTANCE.setLoginStatus(4007L);
                processedSucceeded = false;
                clearExecutionVariables();
                cleanSimulateExecutionVariables();
                break;

            // A final success marks the account provisioned, records the time below and resets
            // both counters just as the FAILED branch does.
            case SUCCESS:
                Log.d(TAG, "DISP: queryNimbusProvisioning() Succeeded");
                setIsProvisioned(true);
                // Mark timeStamp.
                long timeStamp = System.currentTimeMillis();
                // Saved as epoch milliseconds from System.currentTimeMillis under
                // nimbusProvisionTimeStamp.
                MetaSwitchSettings.INSTANCE.saveInSettings("nimbusProvisionTimeStamp", timeStamp, true);
                processedSucceeded = true;
                clearExecutionVariables();
                cleanSimulateExecutionVariables();
                break;
        }
        // Only the SUCCESS branch sets true; any status not matched by the switch leaves false and
        // changes no state.
        return processedSucceeded;
    }

    /**
     * @return time to wait in minutes before executing the http request or 0 if shouldn't delay
     */
    public static long shouldExecuteSimulateDelayCode() {
        // Returns the stored minute count and overwrites it with 0, so calling it twice in a row
        // yields the value and then 0; with nothing stored it returns the default 0 and no delay
        // happens.
        long ret = MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusAfterErrorDelay", 0);
        MetaSwitchSettings.INSTANCE.saveInSettings("nimbusAfterErrorDelay", 0L, true);
        return ret;
    }

    /**
     * Decides per GET whether to use canned replies: false when the simulation setting is off,
     * otherwise true except once a scenario that sends its last transaction to the server has used
     * up its simulated steps.
     */
    private static boolean shouldExecuteSimulateCode() {
        boolean ret;
        ret = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusProvisioningSimulateIsSimulate", false);
        if (ret) {
            // Example: in a scenario with actionCount 2 and lastTransactionGoToServer true, after
            // one simulated step the static counter is 2, 2 >= 2 holds, and the next GET goes to
            // the real server; before the first simulated GET simulateVariables is null and the
            // result is true.
            if ((simulateVariables != null) && (actionCount >= simulateVariables.getActionCount()) &&
                    simulateVariables.shouldLastTransactionGoToServer()) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * this method try to query nimbus provisioning and tells whether a retry is needed in case of failure.
     *
     * @return the result of the nimbus provisioning query.
     */
    private static NimbusProvisioningStatus handleNimbusProvisioning() {
        Log.d(TAG, "DISP: handleNimbusProvisioning() Nimbus provisioning started");

        // FAILED is the default result, so any path that returns early without assigning, such as
        // an X-ATT-Prov header with a value other than Unavailable, reports FAILED.
        NimbusProvisioningStatus ret = NimbusProvisioningStatus.FAILED;
        try {
            String contentFromHTTP = null;
            HttpResponse response = null;
            long httpCode = 0;

            // Decided once per call; the POST in requestProvisioning checks the simulation setting
            // on its own.
            boolean shouldSimulateProvisioning = shouldExecuteSimulateCode();
            Log.d(TAG, "DISP: handleNimbusProvisioning(). executing simulation code? =  " + shouldSimulateProvisioning);
            if (!shouldSimulateProvisioning) {
                // No stored cookies means no authenticated request can be made, so the method ends
                // with FAILED before any network call.
                List<Header> httpHeaders = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
                if (httpHeaders.isEmpty()) {
                    Log.d(TAG, "DISP: handleNimbusProvisioning() Provisioning error - cookies cannot be empty. going to customer care.");
                    ret = NimbusProvisioningStatus.FAILED;
                    return ret;
                }

                // The Accept header is added to the same list that carries the cookie headers, and
                // that list is sent with the GET.
                httpHeaders.add(new BasicHeader("Accept", "application/json"));
                // Built from the configured server URL, the account path and the common request
                // parameters; getAccountState builds the identical URL.
                String url = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + "/nimbus/services/messages/1/account" +
                        UiConstants.NIMBUS_PROVISIONING_REQUEST_PARAMS;
                Log.d(TAG, "DISP: handleNimbusProvisioning() Nimbus provisioning - url = " + url);
                response = HTTPRequestHandler.doGet(url, httpHeaders, false, false, true);

                // A null response leaves content null and httpCode 0, which takes the non-200
                // branch below; handleStatusCode then treats it as a missing status code and
                // counts it as a retryable failure.
                if (response != null) {
                    //Parse the response
                    contentFromHTTP = HTTPRequestHandler.getContentFromHTTP(response);
                    httpCode = response.getStatusLine().getStatusCode();
                }

            } else {
                Log.d(TAG, "DISP: handleNimbusProvisioning() Simulate Provisioning transactions ");

                // The scenario is rebuilt from settings on every simulated call, but the step
                // counter is static, so progress through the scenario survives the rebuild.
                initNimbusProvisioningSimulateVariables();
                // Example with scenario actionCount 3: the first simulated step sees 1 < 3, uses
                // getRequest and moves the counter to 2; once the counter reaches 3 every GET uses
                // the retry body and code.
                if (actionCount < simulateVariables.getActionCount()) {
                    contentFromHTTP = simulateVariables.getRequest();
                    httpCode = simulateVariables.getHttpCode();
                    actionCount++;
                } else {
                    contentFromHTTP = simulateVariables.getRetryResquest();
                    httpCode = simulateVariables.getRetryHttpCode();

                }
            }
            Log.d(TAG, "DISP: http response contentFromHTTP = " + contentFromHTTP + " And httpCode = " + httpCode);

            // Only HTTP 200 reaches body and header inspection; every other code, including 0 from
            // a missing response, is classified by handleStatusCode without a body.
            if (httpCode == HttpStatus.SC_OK) {
                Log.d(TAG, "Nimbus Provisioning trying to fetch X-ATT-Prov header.");
                // simulated transactions have no http response
                Header provHeader = response != null ? response.getFirstHeader("X-ATT-Prov") : null;
                if (provHeader != null) {
                    String provHeaderValue = provHeader.getValue();
                    Log.d(TAG, "Nimbus Provisioning X-ATT-Prov header with value = " + provHeaderValue );
                    // The comparison ignores case, so unavailable or UNAVAILABLE also yields
                    // PROVISIONING_UNAVAILABLE; any other value returns the default FAILED without
                    // reading the body.
                    if ("Unavailable".equalsIgnoreCase(provHeaderValue)) {
                        Log.d(TAG, "Nimbus Provisioning X-ATT-Prov header value = Unavailable thus return PROVISIONING_UNAVAILABLE error");
                        ret = NimbusProvisioningStatus.PROVISIONING_UNAVAILABLE;
                    }
                    return ret;
                } else {
                    Log.d(TAG, "Nimbus Provisioning fetch JSon content.");

                    // A body that is not valid JSON also drops the stored cookies before the
                    // JSONException reaches the catch below and produces FAILED.
                    JSONObject rootJsonObj = parseJsonOrClearCookies(contentFromHTTP);
                    // getJSONObject throws JSONException when AccountResponse or ResponseStatus is
                    // missing, so a 200 reply of another shape ends as FAILED through the catch.
                    JSONObject accountResponseObj = rootJsonObj.getJSONObject("AccountResponse");
                    JSONObject responseStatusJsonObj = accountResponseObj.getJSONObject("ResponseStatus");
                    AccountResponse responseInfo = new AccountResponse();
                    ResponseStatus responseStatus = new ResponseStatus();
                    // The numeric statusCode from the body is mapped to the StatusCode enum;
                    // handleStatusCode decides everything except the success case handled here.
                    responseStatus.setStatusCode(StatusCode.getCodeFromNumber(responseStatusJsonObj.getInt("statusCode")));

                    responseInfo.setResponseStatus(responseStatus);

                    // A success status means the account record is present, so its Messages flags
                    // decide whether a POST is needed.
                    if (responseStatus.getStatusCode() == StatusCode.success) {
                        Log.d(TAG, "DISP: handleNimbusProvisioning() Nimbus provisioning - status code is " + StatusCode.success);
                        JSONObject provStatusJsonObj = accountResponseObj.getJSONObject("ProvStatus");
                        JSONObject featureInfoJsonObj = provStatusJsonObj.getJSONObject("FeatureInfo");
                        JSONObject messagesJsonObj = featureInfoJsonObj.getJSONObject("Messages");
                        // getBoolean and getString throw JSONException when AMG or NCY is absent,
                        // which ends the call as FAILED through the catch.
                        boolean amg = messagesJsonObj.getBoolean("AMG");
                        String ncy = messagesJsonObj.getString("NCY");

                        Log.d(TAG, "DISP: handleNimbusProvisioning()   amg is " + amg + " ncy is " + ncy);

                        // Example: AMG true and NCY 1 gives SUCCESS without a POST; the canned
                        // bodies store NCY as the number 1, which getString returns as the text 1.
                        if (amg && ncy.equals("1")) {
                            //already provisioned
                            Log.d(TAG, "DISP: handleNimbusProvisioning() Nimbus provisioning - already done");
                            ret = NimbusProvisioningStatus.SUCCESS;
                            return ret;
                        } else if (!TextUtils.isEmpty(ncy) && !ncy.equals("null") && amg) {
                            ret = NimbusProvisioningStatus.FAILED;
                            return ret;
                        } else {
                            // Reached when AMG is false or NCY is empty or null; for example AMG
                            // false with NCY 1 fails both conditions above and POSTs with conflict
                            // checking on and no terms consent.
                            Log.d(TAG, "DISP: handleNimbusProvisioning() - not provisioned or should upgrade the account - going to post request");
                            ret = requestProvisioning(true, false);
                            return ret;
                        }
                    } else {
                        // Non-success statuses in a 200 body carry the parsed AccountResponse so
                        // handleStatusCode can read its Detail section.
                        ret = handleStatusCode(responseStatus.getStatusCode(), accountResponseObj, httpCode);
                        return ret;
                    }
                }
            } else {
                // Passing null status and body makes handleStatusCode decide from the HTTP code
                // alone: 503 and 404 and any other code count as retryable, 302 triggers a
                // relogin.
                ret = handleStatusCode(null, null, httpCode);
                return ret;
            }
        } catch (EncoreHTTPRequestHandlerException e) {
            Log.e(TAG, e);
        } catch (JSONException e) {
            Log.e(TAG, e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, e);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        // Reached only after one of the caught exceptions, since every other path returns inside
        // the try block.
        Log.d(TAG, "DISP: handleNimbusProvisioning() going to customer care.");
        ret = NimbusProvisioningStatus.FAILED;
        return ret;

    }

    /**
     * Parses the body and, when it is not valid JSON, drops the stored cookies before rethrowing
     * so the caller's catch still sees the JSONException.
     */
    private static JSONObject parseJsonOrClearCookies(String contentFromHTTP) throws JSONException {
        JSONObject rootJsonObj;
        try {
            rootJsonObj = new JSONObject(contentFromHTTP);
        } catch (JSONException e) {
            Log.d(TAG,"Failed parsing JSON from http content. Clearing cookies...");
            // Passing null to saveCookies discards the stored cookies; the next request then reads
            // cookies again through getCookiesAsHeaders.
            MetaSwitchSettings.INSTANCE.saveCookies(null);
            throw e;
        }
        return rootJsonObj;
    }


    /**
     * Public entry that allows one cookie renewal; the private overload calls itself with false so
     * renewal cannot repeat.
     */
    public static AccountState getAccountState() {
        return getAccountState(true);
    }

    /**
     * Sends the same account GET as handleNimbusProvisioning but only classifies the reply; it
     * never POSTs, never changes the retry counter and never saves provisioning results.
     */
    private static AccountState getAccountState(boolean mayRenewCookies) {

        Log.d(TAG, "DISP: getAccountState() started");
        // UNKNOWN is the fallback for every path that cannot tell the state, including empty
        // cookies and caught exceptions.
        AccountState ret = AccountState.UNKNOWN;

        try {
            String contentFromHTTP = null;
            long httpCode = 0;
            String contentType;

            // Unlike the cookie-failure path below, an empty cookie list returns UNKNOWN without
            // trying to renew cookies.
            List<Header> httpHeaders = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
            if (httpHeaders.isEmpty()) {
                Log.d(TAG, "DISP: getAccountState() - cookies cannot be empty. returning unknown.");
                ret = AccountState.UNKNOWN;
                return ret;
            }

            httpHeaders.add(new BasicHeader("Accept", "application/json"));
            String url = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + "/nimbus/services/messages/1/account" +
                    UiConstants.NIMBUS_PROVISIONING_REQUEST_PARAMS;
            Log.d(TAG, "DISP: getAccountState() -  url = " + url);
            HttpResponse response = HTTPRequestHandler.doGet(url, httpHeaders, false, false, true);
            // Starts empty so the lowercase comparison below never meets null when there is no
            // response or no Content-Type header.
            contentType = "";
            if (response != null) {
                //Parse the response
                contentFromHTTP = HTTPRequestHandler.getContentFromHTTP(response);
                httpCode = response.getStatusLine().getStatusCode();
                // The header's value is kept as sent; a missing header leaves the empty string,
                // which isInvalidCookiesResponse treats as not a cookie failure.
                Header contentTypeHeader = response.getFirstHeader("Content-Type");
                if (contentTypeHeader != null) {
                    contentType = contentTypeHeader.getValue();
                    if (contentType == null) {
                        Log.d(TAG, "getAccountState() - content type header no value!");
                        contentType = "";
                    }
                }

                Log.d(TAG, "getAccountState() - content type header = " + contentType);
            }

            Log.d(TAG, "DISP: getAccountState() - http response contentFromHTTP = " + contentFromHTTP + " And httpCode = " + httpCode);

            // The whole header value must equal application/json ignoring case; for example
            // application/json;charset=UTF-8 fails the test and takes the else branch.
            if ((httpCode == HttpStatus.SC_OK) &&
                    contentType.toLowerCase().equals("application/json")) {
                // As in handleNimbusProvisioning, a body that is not valid JSON drops the stored
                // cookies; here the JSONException ends in UNKNOWN.
                JSONObject rootJsonObj = parseJsonOrClearCookies(contentFromHTTP);
                JSONObject accountResponseObj = rootJsonObj.getJSONObject("AccountResponse");
                JSONObject responseStatusJsonObj = accountResponseObj.getJSONObject("ResponseStatus");
                AccountResponse responseInfo = new AccountResponse();
                ResponseStatus responseStatus = new ResponseStatus();
                responseStatus.setStatusCode(StatusCode.getCodeFromNumber(responseStatusJsonObj.getInt("statusCode")));

                responseInfo.setResponseStatus(responseStatus);
                StatusCode statusCode = responseStatus.getStatusCode();
                Log.d(TAG, "DISP: getAccountState() -  status code = " + statusCode);
                // Same AMG and NCY rules as in handleNimbusProvisioning, mapped to account states
                // instead of provisioning results.
                if (statusCode == StatusCode.success) {
                    Log.d(TAG, "DISP: getAccountState() Nimbus provisioning - status code is " + StatusCode.success);
                    JSONObject provStatusJsonObj = accountResponseObj.getJSONObject("ProvStatus");
                    JSONObject featureInfoJsonObj = provStatusJsonObj.getJSONObject("FeatureInfo");
                    JSONObject messagesJsonObj = featureInfoJsonObj.getJSONObject("Messages");
                    boolean amg = messagesJsonObj.getBoolean("AMG");
                    String ncy = messagesJsonObj.getString("NCY");

                    Log.d(TAG, "DISP: getAccountState()   amg is " + amg + " ncy is " + ncy);

                    // AMG true with NCY 1 is PROVISIONED; AMG true with another non-empty NCY is
                    // UNKNOWN; everything else, such as AMG false, is NOT_PROVISIONED.
                    if (amg && ncy.equals("1")) {
                        //already provisioned
                        Log.d(TAG, "DISP: getAccountState() - account provisioned");
                        ret = AccountState.PROVISIONED;
                        return ret;
                    } else if (!TextUtils.isEmpty(ncy) && !ncy.equals("null") && amg) {
                        Log.d(TAG, "DISP: getAccountState() - returning unknown");
                        ret = AccountState.UNKNOWN;
                        return ret;
                    } else {
                        Log.d(TAG, "DISP: getAccountState() - account NOT provisioned");
                        ret = AccountState.NOT_PROVISIONED;
                        return ret;
                    }
                } else {
                    // Non-success statuses in a JSON body are classified from the status code and
                    // Detail section.
                    ret = extractAccountStateFromStatusCode(statusCode, accountResponseObj, httpCode, contentType);
                }
            } else {
                Log.d(TAG, "Handling unsupported HTTP response code " + httpCode +
                        " or unsupported content type " + contentFromHTTP);

                // Example: HTTP 200 with Content-Type text/html gives INVALID_COOKIES; HTTP 200
                // with no Content-Type gives UNKNOWN, because the empty value fails
                // isInvalidCookiesResponse and the null status code maps to UNKNOWN.
                ret = extractAccountStateFromStatusCode(null, null, httpCode, contentType);
                // cookies are renewed only once, the nested query reports invalid cookies back
                if (ret == AccountState.INVALID_COOKIES && mayRenewCookies) {
                    Log.d(TAG, "trying to renew cookies");
                    // The stored ATS token is the only input renewCookies needs to request a new
                    // session.
                    String atsToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);
                    if (atsToken != null) {
                        Log.d(TAG, "got invalid cookies renewing...");
                        // The returned header list is not used here; the nested call reads the
                        // renewed cookies from settings itself.
                        renewCookies(atsToken);
                        // Repeats the full query once with the renewed cookies; its result
                        // replaces the earlier INVALID_COOKIES.
                        ret = getAccountState(false);
                        Log.d(TAG, "got result " + ret + " after renewing cookies");
                        // INVALID_COOKIES is never returned from the outer call after a renewal
                        // attempt; it becomes UNKNOWN.
                        if (ret == AccountState.INVALID_COOKIES) {
                            Log.d(TAG, "still invalid cookies, return account state UNKNOWN");
                            ret = AccountState.UNKNOWN;
                        }
                    } else {
                        // Without a stored token there is no way to renew, so the cookie failure
                        // is reported as UNKNOWN.
                        Log.d(TAG, "no ATS token - cannot renew cookies, returning account state UNKNOWN");
                        ret = AccountState.UNKNOWN;
                    }
                }
            }
            // Reached by every path that does not return inside the success branch, including the
            // classified non-success statuses and the cookie handling.
            Log.d(TAG, "DISP: getAccountState() - returning " + ret);
            return ret;

        } catch (EncoreHTTPRequestHandlerException e) {
            Log.e(TAG, e);
        } catch (JSONException e) {
            Log.e(TAG, e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, e);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        Log.d(TAG, "DISP: getAccountState() - returning unknown");
        ret = AccountState.UNKNOWN;
        return ret;

    }

    /**
     * this method try to request provisioning in the nimbus server.
     *
     * @return the result of the request
     */
    private static NimbusProvisioningStatus requestProvisioning(boolean askForConflictsChecking, boolean acceptTaC) throws ClientProtocolException, IOException, JSONException {
        // Sends the provisioning POST, or its simulated reply, and classifies the answer through
        // handleStatusCode. askForConflictsChecking sets socConflictIndicator, and acceptTaC adds
        // a terms consent with a UTC timestamp.
        HttpResponse response = null;
        long httpCode = 0;
        String contentFromHTTP = null;
        // This branch checks only the simulation setting and not shouldExecuteSimulateCode, so
        // once simulation is on the POST is simulated even when the preceding GET went to the real
        // server.
        boolean shouldExecuteSimulation = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusProvisioningSimulateIsSimulate", false);
        NimbusProvisioningStatus ret = NimbusProvisioningStatus.FAILED;
        try {
            if (!shouldExecuteSimulation) {

                // The query string starts from the shared request parameters and is joined to the
                // server URL and account path further down.
                StringBuilder url = new StringBuilder(UiConstants.NIMBUS_PROVISIONING_REQUEST_PARAMS);
                long timeStamp;
                Date date;
                // socConflictIndicator is true on the first POST from handleNimbusProvisioning and
                // on the terms resend, and false on the resend triggered by raw error code 127.
                if (askForConflictsChecking) {
                    url.append("&serviceType=AMG&socConflictIndicator=true");
                } else {
                    url.append("&serviceType=AMG&socConflictIndicator=false");
                }

                // A terms consent is added only on the resends from handleStatusCode; the first
                // POST never carries it.
                if (acceptTaC) {
                    timeStamp = System.currentTimeMillis();
                    date = new Date(timeStamp);
                    // The pattern writes T and Z as literal characters, and setting the UTC zone
                    // makes the time match that literal Z; a new formatter per call is used since
                    // SimpleDateFormat is not thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    url.append("&tc-consent=Accept&tc-consentTimeStamp=" + sdf.format(date));
                }

                // Empty cookies end the POST with FAILED before any request; no renewal is tried
                // here.
                ArrayList<Header> httpHeaders = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
                if (httpHeaders.isEmpty()) {
                    Log.d(TAG, "DISP: requestProvisioning() Provisioning error - cookies cannot be empty. going to customer care");
                    ret = NimbusProvisioningStatus.FAILED;
                    return ret;
                }
                httpHeaders.add(new BasicHeader("Accept", "application/json"));
                // A second Cookie header carries SERVERID built from the stored ServerId setting,
                // next to the cookie headers read from settings.
                httpHeaders.add(new BasicHeader("Cookie", "SERVERID=" + MetaSwitchSettings.INSTANCE.getStringFromSettings("ServerId", null)));

                String urlParams = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + "/nimbus/services/messages/1/account" + url;

                Log.d(TAG, "DISP: requestProvisioning() - url for request provisioning = " + urlParams);
                // A POST with a null body; all request data travels in the query string built
                // above.
                response = HTTPRequestHandler.doPost(urlParams, null, httpHeaders, false, false, true);
                // The status code is read before the content, and both come from the same
                // response.
                if (response != null) {
                    httpCode = response.getStatusLine().getStatusCode();
                    //Parse the response
                    contentFromHTTP = HTTPRequestHandler.getContentFromHTTP(response);
                } else {
                    // A null response is final here: FAILED without touching the retry counter,
                    // unlike a null response to the GET.
                    Log.d(TAG, "DISP: requestProvisioning() Provisioning error - got null response");
                    ret = NimbusProvisioningStatus.FAILED;
                    return ret;
                }

            } else {
                // Shares the static step counter with the simulated GET, so a scenario's
                // actionCount covers GET and POST steps together.
                if (actionCount < simulateVariables.getActionCount()) {
                    contentFromHTTP = simulateVariables.getPostRequest();
                    httpCode = simulateVariables.getPostHttpCode();
                    actionCount++;
                } else {
                    contentFromHTTP = simulateVariables.getRetryPostRequest();
                    httpCode = simulateVariables.getRetryPostHttpCode();
                }

            }

            Log.d(TAG, "DISP: requestProvisioning() http response contentFromHTTP = " + contentFromHTTP + " And httpCode = " + httpCode);

            // Any non-200 code skips body parsing and is classified by HTTP code alone in
            // handleStatusCode.
            if (httpCode == HttpStatus.SC_OK) { // Success response

                // Set before parsing, so the flag stays true even if the body below fails to
                // parse; within this class only this line sets it, and only to true.
                setIsInProvisioningFlow(true);

                // Parsed directly rather than through parseJsonOrClearCookies, so a bad body keeps
                // the stored cookies and the JSONException propagates to handleNimbusProvisioning,
                // which returns FAILED.
                JSONObject rootJsonObj = new JSONObject(contentFromHTTP);

                JSONObject accountResponseObj = rootJsonObj.getJSONObject("AccountResponse");
                JSONObject responseStatusJsonObj = accountResponseObj.getJSONObject("ResponseStatus");
                AccountResponse responseInfo = new AccountResponse();
                ResponseStatus responseStatus = new ResponseStatus();
                responseStatus.setStatusCode(StatusCode.getCodeFromNumber(responseStatusJsonObj.getInt("statusCode")));

                responseInfo.setResponseStatus(responseStatus);
                // handleStatusCode may call back into this method, for example on a terms-required
                // status, so one POST can lead to another before this returns.
                ret = handleStatusCode(responseStatus.getStatusCode(), accountResponseObj, httpCode);
            } else {
                // Null status and body make handleStatusCode decide from the HTTP code alone; a
                // 302 here starts a relogin.
                ret = handleStatusCode(null, null, httpCode);
                return ret;
            }
        } catch (EncoreHTTPRequestHandlerException e) {
            Log.e(TAG, e);
            Log.d(TAG, "DISP: requestProvisioning() - going to cutomer care");
            ret = NimbusProvisioningStatus.FAILED;
        }
        return ret;
    }

    /**
     * True only for HTTP 200 with a non-empty Content-Type other than application/json; for
     * example 200 with text/html is true, 200 with an empty type is false, 200 with
     * APPLICATION/JSON is false after lowercasing.
     */
    private static boolean isInvalidCookiesResponse(long httpResponseStatusCode, String contentType) {
        return httpResponseStatusCode == HttpStatus.SC_OK &&
                (!TextUtils.isEmpty(contentType)) &&
                !contentType.toLowerCase().equals("application/json");
    }

    /**
     * this method check the http return code and the error code and decide weather to retry or fail the provisioning request.
     *
     * @return the result of the provisioning request.
     */
    private static NimbusProvisioningStatus handleStatusCode(StatusCode statusCode, JSONObject accountResponseObj, long httpCode)
            throws JSONException, ClientProtocolException, IOException, EncoreHTTPRequestHandlerException {
        // Maps HTTP codes and body status codes to a provisioning result. The checks run in a
        // fixed order, HTTP 503 or 404, HTTP 302, missing status, details with Detail,
        // shouldRetry, success, terms required, and the first match decides; anything unmatched
        // stays FAILED.
        Log.d(TAG, "DISP: handleStatusCode - Status code is " + statusCode);
        NimbusProvisioningStatus ret = NimbusProvisioningStatus.FAILED;
        // HTTP codes are tested first, so a 503 or 404 is retried by count whatever status code or
        // body was passed.
        if ((httpCode == HttpStatus.SC_SERVICE_UNAVAILABLE) ||
                (httpCode == HttpStatus.SC_NOT_FOUND)) {
            // Example: starting at 1, the first call logs try 1, moves to 2 and returns
            // FAILED_NEED_TO_RETRY; the second moves to 3 and retries; the third sees 3 < 3 false
            // and returns FAILED.
            if (numOfRetryErrorCode < MAX_TRIES) {
                Log.d(TAG, "DISP: handleStatusCode() - try " + numOfRetryErrorCode + " ended, going to try number " + (numOfRetryErrorCode + 1));
                numOfRetryErrorCode++;
                ret = NimbusProvisioningStatus.FAILED_NEED_TO_RETRY;
            } else {
                Log.d(TAG, "DISP: handleStatusCode() no more retries, going to cutomer care");
                ret = NimbusProvisioningStatus.FAILED;
            }
        } else if (httpCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            // A 302 is logged as an expired session; the retry counter is not touched.
            Log.d(TAG, "DISP: handleStatusCode() - http error tGuard session expired.");
            // Clears the stored session value before logging in again.
            MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", null, true);
            //get session again and resend request provisioning
            boolean succeeded = LoginController.INSTANCE.handleLogin();
            if (succeeded) {
                ret = NimbusProvisioningStatus.SUCCESS;
            } else {
                ret = NimbusProvisioningStatus.FAILED;
            }
        } else if (statusCode == null) {
            // A missing status code means the reply was not a 200 JSON body, for example HTTP 500
            // or no response (code 0); it is retried under the same three-attempt limit.
            if (numOfRetryErrorCode < MAX_TRIES) {
                Log.d(TAG, "DISP: handleStatusCode() - try " + numOfRetryErrorCode + " ended, going to try number " + (numOfRetryErrorCode + 1));
                numOfRetryErrorCode++;
                ret = NimbusProvisioningStatus.FAILED_NEED_TO_RETRY;
            } else {
                Log.d(TAG, "DISP: handleStatusCode() no more retries, going to cutomer care");
                ret = NimbusProvisioningStatus.FAILED;
            }
        } else if (statusCode == StatusCode.details && accountResponseObj.has("Detail")) {
            // The Detail path is read with getJSONObject and getInt, so a missing level throws
            // JSONException to the caller instead of falling through.
            JSONObject detailObj = accountResponseObj.getJSONObject("Detail");
            JSONObject csiExceptionObj = detailObj.getJSONObject("CSIApplicationException");
            JSONObject responseObj = csiExceptionObj.getJSONObject("Response");
            int responseCode = responseObj.getInt("code");

            Log.d(TAG, "DISP: handleStatusCode() - responseCode from detail is " + responseCode);

            // These three response codes end in FAILED at once without using a retry.
            if ((responseCode == StatusCode.ResponseCode.insufficientPremission.getResponseCode()) ||
                    (responseCode == StatusCode.ResponseCode.schemeError.getResponseCode()) ||
                    (responseCode == StatusCode.ResponseCode.requestOutOfSequence.getResponseCode())) {
                Log.d(TAG, "DISP: handleStatusCode() - going to cutomer care according to response code");
                ret = NimbusProvisioningStatus.FAILED;
            } else if (responseCode == StatusCode.ResponseCode.dataError.getResponseCode()) {
                // For data errors the decision comes from the reporting entity and its raw error
                // code.
                JSONObject serviceProviderEntityObj = csiExceptionObj.getJSONObject("ServiceProviderEntity");
                String reportingServiceEntity = serviceProviderEntityObj.getString("reportingServiceEntity");
                JSONObject serviceProviderRawErrorObj = serviceProviderEntityObj.getJSONObject("ServiceProviderRawError");
                int serviceProviderRawErrorCode = serviceProviderRawErrorObj.getInt("code");
                Log.d(TAG, "DISP: handleStatusCode() - serviceProviderRawErrorCode is " + serviceProviderRawErrorCode + " reportingServiceEntity is " + reportingServiceEntity);

                // Only the entity BPM is matched, case-sensitively; any other entity is treated as
                // retryable.
                if (reportingServiceEntity.equals("BPM")) {
                    switch (serviceProviderRawErrorCode) {
                        // Raw error code 107 is treated as SUCCESS without another request.
                        case 107:
                            ret = NimbusProvisioningStatus.SUCCESS;
                            break;
                        // Raw error code 127 resends the POST with conflict checking off and terms
                        // consent on, and the result of that POST becomes this result.
                        case 127:
                            ret = requestProvisioning(false, true);
                            break;
                        default:
                            // Every other BPM raw error code forces login status 4007L and fails;
                            // queryNimbusProvisioning then sets the same status again in its
                            // FAILED branch.
                            Log.d(TAG, "DISP: handleStatusCode()  the subscriber account has SOC conflicts that don\u0092t allow the provisioning request - serviceProviderRawErrorCode = " + serviceProviderRawErrorCode);
                            LoginController.INSTANCE.forceLoginStatus(4007L);
                            ret = NimbusProvisioningStatus.FAILED;
                            break;
                    }

                } else { // Unknown reporting service entity
                    // A non-BPM entity shares the counter with every other retry branch, so it
                    // adds to the same three-attempt limit.
                    if (numOfRetryErrorCode < MAX_TRIES) {
                        Log.d(TAG, "DISP: handleStatusCode() - try " + numOfRetryErrorCode + " ended, going to try number " + (numOfRetryErrorCode + 1));
                        numOfRetryErrorCode++;
                        ret = NimbusProvisioningStatus.FAILED_NEED_TO_RETRY;
                    } else {
                        Log.d(TAG, "DISP: handleStatusCode() no more retries, going to cutomer care");
                        ret = NimbusProvisioningStatus.FAILED;
                    }
                }

            } else if ((responseCode == StatusCode.ResponseCode.serviceUnavailable.getResponseCode() ||
                    (responseCode == StatusCode.ResponseCode.unknownError.getResponseCode()))) {
                // These two response codes are retryable under the shared counter; a Detail
                // response code matching none of the groups above keeps the default FAILED.
                if (numOfRetryErrorCode < MAX_TRIES) {
                    Log.d(TAG, "DISP: handleStatusCode() - try " + numOfRetryErrorCode + " ended, going to try number " + (numOfRetryErrorCode + 1));
                    numOfRetryErrorCode++;
                    ret = NimbusProvisioningStatus.FAILED_NEED_TO_RETRY;
                } else {
                    Log.d(TAG, "DISP: handleStatusCode() - no more retries, going to cutomer care.");
                    ret = NimbusProvisioningStatus.FAILED;
                }
            }

        } else if (statusCode.shouldRetry()) {
            // Reached for statuses that are not details, or details without a Detail key; whether
            // a code is retryable is decided by StatusCode.shouldRetry.
            if (numOfRetryErrorCode < MAX_TRIES) {
                Log.d(TAG, "DISP: handleStatusCode() - try " + numOfRetryErrorCode + " ended, going to try number " + (numOfRetryErrorCode + 1));
                numOfRetryErrorCode++;
                ret = NimbusProvisioningStatus.FAILED_NEED_TO_RETRY;
            } else {
                Log.d(TAG, "DISP: handleStatusCode() no more retries, going to cutomer care");
                ret = NimbusProvisioningStatus.FAILED;
            }
        } else if (statusCode == StatusCode.success) {
            // Reached when the status is success, for example from a POST reply.
            Log.d(TAG, "DISP: handleStatusCode() Nimbus provisioning - done");
            ret = NimbusProvisioningStatus.SUCCESS;
        } else if (statusCode == StatusCode.tsCsRequired) {
            // Resends the POST with conflict checking on and terms consent on; the resent POST's
            // own status decides the result.
            Log.d(TAG, "DISP: handleStatusCode() Ts&Cs require. request provision again with Ts&Cs flag = true");
            ret = requestProvisioning(true, true);
        }

        // Any status matching none of the branches keeps the initial FAILED.
        return ret;
    }

    /**
     * Read-only counterpart of handleStatusCode for getAccountState: it makes no requests and
     * changes no counters, and returns an AccountState with UNKNOWN as the default.
     */
    private static AccountState extractAccountStateFromStatusCode(StatusCode statusCode, JSONObject accountResponseObj,
                                                                  long httpCode, String contentType) throws JSONException, ClientProtocolException, IOException, EncoreHTTPRequestHandlerException {
        Log.d(TAG, "DISP: extractAccountStateFromStatusCode() - Status code is " + statusCode);
        AccountState ret = AccountState.UNKNOWN;

        // Tested before every other rule, so a 200 reply with a non-JSON content type is reported
        // as a cookie failure whatever else was passed.
        if (isInvalidCookiesResponse(httpCode, contentType)) {
            ret = AccountState.INVALID_COOKIES;
        } else if ((httpCode == HttpStatus.SC_SERVICE_UNAVAILABLE) ||
                (httpCode == HttpStatus.SC_NOT_FOUND)) {
            // Server-side unavailability says nothing about the account, so 503 and 404 map to
            // UNKNOWN rather than a retry.
            ret = AccountState.UNKNOWN;
        } else if (httpCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            // A 302 is reported as invalid cookies so getAccountState can try one renewal.
            ret = AccountState.INVALID_COOKIES;
        } else if (statusCode == null) {
            // Any other non-200 code, including 0 for a missing response, lands here as UNKNOWN.
            ret = AccountState.UNKNOWN;
        } else if (statusCode == StatusCode.details && accountResponseObj.has("Detail")) {
            // As in handleStatusCode, a missing level in the Detail path throws JSONException,
            // which getAccountState turns into UNKNOWN.
            JSONObject detailObj = accountResponseObj.getJSONObject("Detail");
            JSONObject csiExceptionObj = detailObj.getJSONObject("CSIApplicationException");
            JSONObject responseObj = csiExceptionObj.getJSONObject("Response");
            int responseCode = responseObj.getInt("code");

            Log.d(TAG, "DISP: extractAccountStateFromStatusCode() - responseCode from detail is " + responseCode);

            // These three response codes map to UNKNOWN instead of a failure.
            if ((responseCode == StatusCode.ResponseCode.insufficientPremission.getResponseCode()) ||
                    (responseCode == StatusCode.ResponseCode.schemeError.getResponseCode()) ||
                    (responseCode == StatusCode.ResponseCode.requestOutOfSequence.getResponseCode())) {
                ret = AccountState.UNKNOWN;
            } else if (responseCode == StatusCode.ResponseCode.dataError.getResponseCode()) {
                // Data errors are classified by the reporting entity and its raw error code, with
                // the same BPM check as handleStatusCode.
                JSONObject serviceProviderEntityObj = csiExceptionObj.getJSONObject("ServiceProviderEntity");
                String reportingServiceEntity = serviceProviderEntityObj.getString("reportingServiceEntity");
                JSONObject serviceProviderRawErrorObj = serviceProviderEntityObj.getJSONObject("ServiceProviderRawError");
                int serviceProviderRawErrorCode = serviceProviderRawErrorObj.getInt("code");
                Log.d(TAG, "DISP: extractAccountStateFromStatusCode() - serviceProviderRawErrorCode is " + serviceProviderRawErrorCode + " reportingServiceEntity is " + reportingServiceEntity);

                if (reportingServiceEntity.equals("BPM")) {
                    switch (serviceProviderRawErrorCode) {
                        // Raw codes 101 and 127 mean NOT_PROVISIONED; 107 means PROVISIONED;
                        // handleStatusCode has no case for 101 and sends it to its default
                        // failure.
                        case 101:
                            ret = AccountState.NOT_PROVISIONED;
                            break;
                        case 107: //Request Succeeded
                            ret = AccountState.PROVISIONED;
                            break;
                        case 127:
                            ret = AccountState.NOT_PROVISIONED;
                            break;
                        // Every other BPM raw code is reported as CORRUPTED, the state matching
                        // handleStatusCode's forced-failure default.
                        default:
                            Log.d(TAG, "DISP: extractAccountStateFromStatusCode() - the subscriber account has SOC conflicts that don\u0092t allow the provisioning request - serviceProviderRawErrorCode = " + serviceProviderRawErrorCode);
                            ret = AccountState.CORRUPTED;
                            break;
                    }
                } else { // Unknown reporting service entity
                    // A non-BPM entity cannot be classified, so UNKNOWN.
                    ret = AccountState.UNKNOWN;
                }

            } else if ((responseCode == StatusCode.ResponseCode.serviceUnavailable.getResponseCode() ||
                    (responseCode == StatusCode.ResponseCode.unknownError.getResponseCode()))) {
                // Both codes give UNKNOWN, as does a Detail response code matching no group,
                // through the default.
                ret = AccountState.UNKNOWN;
            }
        } else {
            // Unlike handleStatusCode there is no shouldRetry branch; success gives PROVISIONED,
            // terms required gives NOT_PROVISIONED, and any other status stays UNKNOWN.
            if (statusCode == StatusCode.success) {
                Log.d(TAG, "DISP: extractAccountStateFromStatusCode() returning provisioned");
                ret = AccountState.PROVISIONED;
            } else if (statusCode == StatusCode.tsCsRequired) {
                Log.d(TAG, "DISP: extractAccountStateFromStatusCode() Ts&Cs require");
                ret = AccountState.NOT_PROVISIONED;
            }
        }

        // Each path returns an AccountState and none returns null, since ret starts as UNKNOWN.
        return ret;
    }

    /**
     * Sets the simulation step counter back to the first step; simulateVariables itself is kept
     * and rebuilt on the next simulated GET.
     */
    private static void cleanSimulateExecutionVariables() {
        actionCount = 1;
    }

    /**
     * Sets the retry counter back to 1 so the next query again gets up to three attempts.
     */
    private static void clearExecutionVariables() {
        numOfRetryErrorCode = 1;
    }

    /**
     * The stored scenario code is used as an ordinal of SimulateNimbusProvisioningScenario, so it
     * must lie between 0 and 51, and reordering the enum changes which scenario a stored code
     * selects.
     */
    private static void initNimbusProvisioningSimulateVariables() {
        long scenarioCode = MetaSwitchSettings.INSTANCE.getLongFromSettings("NimbusProvisioningSimulateScenarioCode");
        // The long is cast to int and used as an index into values(); the constructor fills the
        // canned bodies for that scenario.
        simulateVariables = new SimulateVariables(SimulateNimbusProvisioningScenario.values()[(int) scenarioCode]);
    }

    /**
     * Scenario names used for simulation; their declaration order is significant because the
     * stored scenario code is an index into values().
     */
    public static enum SimulateNimbusProvisioningScenario {
        GetResult201_1Fail,
        GetResult201_AllFail,
        GetResult500_1Fail,
        GetResult500_AllFail,
        GetResult501_1Fail,
        GetResult501_AllFail,
        GetResult502_1Fail,
        GetResult502_AllFail,
        GetResult503_1Fail,
        GetResult503_AllFail,
        GetResult504_1Fail,
        GetResult504_AllFail,
        GetResult502RC100_Fail,
        GetResult502RC400_Fail,
        GetResult502RC500_Fail,
        GetResult502RC200_1Fail,
        GetResult502RC200_AllFail,
        GetResult502RC900_1Fail,
        GetResult502RC900_AllFail,
        GetSOCConflict131,
        GetHttp503_1Fail,
        GetHttp503_4Fail,
        GetHttp404_1Fail,
        GetHttp404_4Fail,
        GetHttp302,
        PostResult201_1Fail,
        PostResult201_AllFail,
        PostResult402,
        PostResult500_1Fail,
        PostResult500_AllFail,
        PostResult501_1Fail,
        PostResult501_AllFail,
        PostResult502_1Fail,
        PostResult502_AllFail,
        PostResult503_1Fail,
        PostResult503_AllFail,
        PostResult504_1Fail,
        PostResult504_AllFail,
        PostResult502RC100_Fail,
        PostResult502RC400_Fail,
        PostResult502RC500_Fail,
        PostResult502RC200_1Fail,
        PostResult502RC200_AllFail,
        PostResult502RC900_1Fail,
        PostResult502RC900_AllFail,
        PostSOCConflict131,
        PostSOCConflict127,
        PostHttp503_1Fail,
        PostHttp503_AllFail,
        PostHttp404_1Fail,
        PostHttp404_AllFail,
        PostHttp302;

    }

    /**
     * Holds one scenario's canned replies: first-round and retry bodies with HTTP codes for GET
     * and POST, the number of simulated steps, and whether the last transaction goes to the real
     * server. Fields a scenario does not set keep null or 0.
     */
    private static class SimulateVariables {

        /**
         * First-round GET body and HTTP code, returned while the outer step counter is below
         * actionCount.
         */
        String getRequest;
        long httpCode;
        /**
         * Retry GET body and HTTP code, returned once the outer step counter has reached
         * actionCount.
         */
        String retryGetResquest;
        long retryGetHttpCode;
        /**
         * First-round POST body and HTTP code, read by requestProvisioning under the same step
         * rule as the GET.
         */
        String postRequest;
        long postHttpCode;
        /**
         * Retry POST body and HTTP code, read once the shared step counter has reached
         * actionCount.
         */
        String retryPostRequest;
        long retryPostHttpCode;

        public String getRetryPostRequest() {
            return retryPostRequest;
        }

        public String getRequest() {
            return getRequest;
        }

        public long getHttpCode() {
            return httpCode;
        }

        public String getRetryResquest() {
            return retryGetResquest;
        }

        public long getRetryHttpCode() {
            return retryGetHttpCode;
        }

        public String getPostRequest() {
            return postRequest;
        }

        public long getPostHttpCode() {
            return postHttpCode;
        }

        public long getRetryPostHttpCode() {
            return retryPostHttpCode;
        }

        /**
         * Inside this class actionCount means this field, which hides the outer static counter of
         * the same name; the outer code reads it through getActionCount.
         */
        long actionCount;

        public long getActionCount() {
            return actionCount;
        }

        /**
         * When true, shouldExecuteSimulateCode sends GETs to the real server once the simulated
         * steps are used up.
         */
        boolean lastTransactionGoToServer;

        public boolean shouldLastTransactionGoToServer() {
            return lastTransactionGoToServer;
        }

        /**
         * All values are fixed at construction from the scenario; nothing changes them afterwards.
         */
        public SimulateVariables(SimulateNimbusProvisioningScenario scenario) {
            getSimulateHttpContentString(scenario);
        }

        private void getSimulateHttpContentString(SimulateNimbusProvisioningScenario scenario) {
            // Reset first so only the scenarios that set it to true send later GETs to the server;
            // the GetResult single-failure scenarios and the 502RC200 and 502RC900 single-failure
            // GET scenarios set it.
            lastTransactionGoToServer = false;
            switch (scenario) {
                // Trace: the first GET returns HTTP 200 with statusCode 201 and moves the outer
                // counter from 1 to 2; on the next call 2 >= 2 and lastTransactionGoToServer true,
                // so shouldExecuteSimulateCode returns false and the GET goes to the server.
                case GetResult201_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                // The AllFail variant uses the same 201 body for both rounds and leaves
                // lastTransactionGoToServer false, so every GET after the first keeps returning
                // statusCode 201.
                case GetResult201_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                case GetResult500_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult500_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                case GetResult501_1Fail:
                    // The chained assignment gives retryGetHttpCode and httpCode the same value,
                    // HTTP 200.
                    retryGetHttpCode = httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult501_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                case GetResult502_1Fail:
                    httpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult502_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                case GetResult503_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult503_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                case GetResult504_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult504_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 2;
                    break;
                // Only the first-round GET is set; if handling asks for another round, the retry
                // branch yields HTTP code 0 and a null body, which handleStatusCode treats as a
                // missing status and counts as a retry.
                case GetResult502RC100_Fail:
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':100,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 2;
                    break;
                case GetResult502RC400_Fail:
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':400,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 2;
                    break;
                case GetResult502RC500_Fail:
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':500,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 2;
                    break;
                case GetResult502RC200_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                case GetResult502RC200_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 2;
                    break;
                case GetResult502RC900_AllFail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 2;
                    break;
                case GetResult502RC900_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    actionCount = 2;
                    lastTransactionGoToServer = true;
                    break;
                // HTTP 302 sends handleNimbusProvisioning straight to handleStatusCode, which
                // clears the session value and logs in again; the body text is never parsed
                // because the code is not 200.
                case GetHttp302:
                    httpCode = HttpStatus.SC_MOVED_TEMPORARILY;
                    getRequest = "Not relevant";
                    actionCount = 2;
                    break;

                // Trace: the first GET sees 1 < 2, returns HTTP 503 and is retried by count; the
                // second sees 2 >= 2 and gets HTTP 200 with the retry body, which is parsed like a
                // server reply.
                case GetHttp503_1Fail:
                    httpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    retryGetHttpCode = HttpStatus.SC_OK;
                    actionCount = 2;
                    break;
                // Trace with actionCount 4: three GETs return 503, moving the retry counter 1 to 2
                // to 3; the third sees 3 < 3 false and fails, and queryNimbusProvisioning resets
                // both counters, so the retry body is not reached within that round.
                case GetHttp503_4Fail:
                    httpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    retryGetHttpCode = HttpStatus.SC_OK;
                    actionCount = 4;
                    break;
                case GetHttp404_1Fail:
                    httpCode = HttpStatus.SC_NOT_FOUND;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    retryGetHttpCode = HttpStatus.SC_OK;
                    actionCount = 2;
                    break;
                case GetHttp404_4Fail:
                    httpCode = HttpStatus.SC_NOT_FOUND;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':true,'NCY':1}}}}}";
                    retryGetHttpCode = HttpStatus.SC_OK;
                    actionCount = 4;
                    break;
                // Three simulated steps with a 502 Detail body whose raw error code is 131; retry
                // fields stay null and 0.
                case GetSOCConflict131:
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':300,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 3;
                    break;
                // GET bodies have AMG false and NCY 1, so each GET leads to a POST; with
                // actionCount 4 the first GET and POST use the first-round bodies, moving the
                // counter from 1 to 3, and later steps use the retry bodies.
                case PostResult502RC200_1Fail:
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = postHttpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 4;
                    break;
                // With actionCount 6 the shared counter allows five first-round steps across GETs
                // and POSTs, so each POST before the counter reaches 6 returns the Detail body.
                case PostResult502RC200_AllFail:
                    retryPostHttpCode = postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':200,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 6;
                    break;
                // The first POST returns HTTP 503 and is retried by count; once the shared counter
                // reaches 4, POSTs get HTTP 200 with the retry body.
                case PostHttp503_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postHttpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 4;
                    break;
                case PostHttp503_AllFail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    // This line overwrites the 200 set above, so both POST rounds return 503; the
                    // order of the two assignments decides the outcome.
                    retryPostHttpCode = postHttpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
                    actionCount = 6;
                    break;
                case PostHttp404_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postHttpCode = HttpStatus.SC_NOT_FOUND;
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 4;
                    break;
                case PostHttp404_AllFail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostHttpCode = postHttpCode = HttpStatus.SC_NOT_FOUND;
                    actionCount = 6;
                    break;
                // The GET body leads to a POST that returns HTTP 302, so requestProvisioning
                // passes it to handleStatusCode, which logs in again; the POST body stays null and
                // is not parsed.
                case PostHttp302:
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postHttpCode = HttpStatus.SC_MOVED_TEMPORARILY;
                    actionCount = 3;
                    break;
                // Only first-round values are set; the POST returns a 502 Detail body whose raw
                // error code is 131.
                case PostSOCConflict131:
                    postHttpCode = httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':300,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 3;
                    break;
                // The POST's raw error code 127 is the value that, under the dataError response
                // code and the BPM entity, makes handleStatusCode resend with conflict checking
                // off and terms consent on.
                case PostSOCConflict127:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':300,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':127,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                // Three steps: the first GET (AMG false) leads to a POST with statusCode 402,
                // after which the counter is 3 and later GETs and POSTs use the retry bodies.
                case PostResult402:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':402,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                // Trace: the GET sees 1 < 3, returns AMG false and moves the counter to 2; the
                // POST sees 2 < 3, returns statusCode 201 and moves it to 3; on a repeated query
                // both requests see 3 >= 3 and use the retry bodies.
                case PostResult201_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                // The same 201 POST body is used in both rounds and the counter runs to 6, so
                // every simulated POST returns statusCode 201.
                case PostResult201_AllFail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':201,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                case PostResult500_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                case PostResult500_AllFail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':500,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                case PostResult501_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                case PostResult501_AllFail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':501,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                case PostResult502_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                case PostResult502_AllFail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                case PostResult503_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                case PostResult503_AllFail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':503,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                case PostResult504_1Fail:
                    retryPostHttpCode = HttpStatus.SC_OK;
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 3;
                    break;
                case PostResult504_AllFail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':504,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 6;
                    break;
                // The first POST returns a 502 Detail body with response code 900; with
                // actionCount 4, POSTs after the shared counter reaches 4 return the retry body.
                case PostResult502RC900_1Fail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'PCO':{'CtnId':5555550100}}}";
                    actionCount = 4;
                    break;
                case PostResult502RC900_AllFail:
                    postHttpCode = HttpStatus.SC_OK;
                    retryGetHttpCode = HttpStatus.SC_OK;
                    retryPostHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    retryGetResquest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    retryPostRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':900,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':131,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 6;
                    break;
                // Only first-round values are set; after the counter reaches 3 the retry GET code
                // is 0 with a null body, which handleNimbusProvisioning classifies as a missing
                // status.
                case PostResult502RC100_Fail:
                    postHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':100,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 3;
                    break;
                case PostResult502RC400_Fail:
                    postHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':400,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 3;
                    break;
                case PostResult502RC500_Fail:
                    postHttpCode = HttpStatus.SC_OK;
                    httpCode = HttpStatus.SC_OK;
                    getRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':0,'statusMessage':'Success'},'ProvStatus':{'ctnId':5555550100,'subId':'N_NBI_BST_1335866470000113434005?','FeatureInfo':{'Messages':{'AMG':false,'NCY':1}}}}}";
                    postRequest = "{'AccountResponse':{'ResponseStatus':{'statusCode':502 ,'statusMessage':'ACSI application Exception occurred. see the details'},'Detail':{'CSIApplicationException':{'Response':{'code':500,'description':'Insufficient Permission'},'ServiceProviderEntity':{'reportingServiceEntity':'BPM','faultDate':'2012-11-13Z','faultSequenceNumber':1,'faultLevel':'ERROR','faultCode':30003884003,'faultDescription':'Retired Messaging offeringCode Already Exists','ServiceProviderRawError':{'code':0,'description':'Please call Customer Care - MSGTRX SOC conflict'}}}}}}";
                    actionCount = 3;
                    break;
            }
        }

    }

    /**
     * Persists the flag under the setting key isAccountDeletedOn6014; requestProvisioning sets it
     * to true on every HTTP 200 POST reply.
     */
    static void setIsInProvisioningFlow(boolean isInProvisioning) {
        MetaSwitchSettings.INSTANCE.saveInSettings("isAccountDeletedOn6014", isInProvisioning, true);
    }

    /**
     * Returns the persisted flag, false when never saved.
     */
    static boolean isInProvisioningFlow() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isAccountDeletedOn6014", false);
    }

    /**
     * Reports the install state to the statistics endpoint at most once: after the reportToNimbus
     * flag is saved, later calls only log and return false. Returns true only when a response
     * object arrives, whatever its status code.
     */
    public static boolean sendApplicationInstallStatusToNimbus(int state, boolean renew) {

        // A saved true means a report was already attempted, so the whole request is skipped.
        boolean reportToNimbus = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("reportToNimbus", false);
        if (!reportToNimbus) {
            // Stored cookies are used when present; renewal is tried only when they are empty and
            // the caller passed renew true.
            ArrayList<Header> headers = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
            if (headers.isEmpty()) {
                // Without renewal the state is saved under nimbusStatusToReport so it can be sent
                // later, and nothing is sent.
                if (!renew) {
                    Log.i(TAG, "sendApplicationInstallStatusToNimbus() tGaurd cookies do not exist, save status " + getApplicationInstallStatusFor(state) + " for later use and abort request!!!");
                    MetaSwitchSettings.INSTANCE.saveInSettings("nimbusStatusToReport", state, true);
                    return false;
                }
                // With renew true but no stored ATS token the state is also saved for later and
                // nothing is sent.
                String atsToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);
                if (atsToken == null) {
                    Log.i(TAG, "sendApplicationInstallStatusToNimbus() atsToken does not exist, save " + getApplicationInstallStatusFor(state) + " for later use and abort request!!!");
                    MetaSwitchSettings.INSTANCE.saveInSettings("nimbusStatusToReport", state, true);
                    return false;
                }
                // renewCookies returns an empty list when the session request fails, so the report
                // is then sent without cookie headers.
                headers = renewCookies(atsToken);
            }
            // Example: state FRESH (2) appends status=Fresh after the statistics path and the
            // common parameters.
            String urlParams = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + NIMBUS_STATISTICS_REQUEST +
                    UiConstants.NIMBUS_PROVISIONING_REQUEST_PARAMS + "&status=" + getApplicationInstallStatusFor(state);
            Log.d(TAG, "sendApplicationInstallStatusToNimbus() - url for request Application Install Status = " + urlParams);
            // Saved before the request, so a request that fails or throws still counts as reported
            // and later calls skip.
            MetaSwitchSettings.INSTANCE.saveInSettings("reportToNimbus", true, true);
            try {
                // URI.create throws IllegalArgumentException for a malformed URL; the catch below
                // turns it into false.
                HttpPost req = new HttpPost(urlParams);
                req.setURI(URI.create(urlParams));
                // Cookie headers, stored or renewed, are added to the POST before it goes through
                // doTGuardPost.
                HttpUtils.addHeadersToHttpRequest(headers, req);
                EncoreHttpResponseWrapper ret = HTTPRequestHandler.doTGuardPost(req);
                HttpResponse res = ret.getResponse();

                // Saves the same flag again once the call returns.
                MetaSwitchSettings.INSTANCE.saveInSettings("reportToNimbus", true, true);

                // Any non-null response counts as delivered, including error status codes, which
                // are only logged.
                if (res != null) {
                    Log.d(TAG, "sendApplicationInstallStatusToNimbus() response is: " + res.getStatusLine().getStatusCode());
                    return true;
                } else {
                    Log.d(TAG, "sendApplicationInstallStatusToNimbus() request error - got null response");
                    return false;
                }

            } catch (Exception e) {
                // Every exception type ends the report with false; the reportToNimbus flag saved
                // above stays true.
                Log.e(TAG, "sendApplicationInstallStatusToNimbus() request error - exception occur, return false.");
                Log.e(TAG, e);
                return false;
            }
        } else {
            // The state passed in is only logged and not saved or sent.
            Log.i(TAG, "Already reported to NIMBUS, ignoring value - " + getApplicationInstallStatusFor(state));
        }
        // Reached only when the report was already made, so false here means skipped rather than
        // failed.
        return false; //Already reported to NIMBUS
    }

    /**
     * synchronized so that two threads cannot both pass the shouldReportIsActiveUser check before
     * either has saved lastReportDate.
     */
    public static synchronized void sendUserActiveStatusToNimbus() {

        // The decision to report is made by Utils.shouldReportIsActiveUser; when it is false
        // nothing is sent.
        if (!Utils.shouldReportIsActiveUser()) {
            Log.d(TAG, "sendUserActiveStatusToNimbus() - last thread already sent ");
            return;
        }
        Log.d(TAG, "sendUserActiveStatusToNimbus() started !");
        // When the stored cookies are empty and a token exists they are renewed; without a token
        // the report is sent with no cookie headers.
        ArrayList<Header> headers = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
        if (headers.isEmpty()) {
            String atsToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);
            if (atsToken != null) {
                headers = renewCookies(atsToken);
            }
        }
        // The status is KeepAlive with reportType=ActiveUser, sent to the same statistics path as
        // the install report.
        String urlParams = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl() + NIMBUS_STATISTICS_REQUEST +
                UiConstants.NIMBUS_PROVISIONING_REQUEST_PARAMS + "&status=" + KEEP_ALIVE + "&reportType=ActiveUser";
        try {
            HttpPost req = new HttpPost(urlParams);
            req.setURI(URI.create(urlParams));
            HttpUtils.addHeadersToHttpRequest(headers, req);
            EncoreHttpResponseWrapper ret = HTTPRequestHandler.doTGuardPost(req);
            HttpResponse response = null;
            // Both the wrapper and its response are checked for null before use.
            if (ret != null) {
                response = ret.getResponse();
            }
            if (response != null) {
                // The report time is saved only when a response arrives, whatever its status code;
                // a null response or an exception leaves the previous value.
                MetaSwitchSettings.INSTANCE.saveInSettings("lastReportDate", System.currentTimeMillis(), true);
                Log.d(TAG, "sendUserActiveStatusToNimbus() response is: " + response.getStatusLine().getStatusCode());
            } else {
                Log.d(TAG, "sendUserActiveStatusToNimbus() request error - got null response");
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; the method has no return value, so callers
            // cannot see a failure.
            Log.e(TAG, "sendUserActiveStatusToNimbus() request error - exception occur");
            Log.e(TAG, e);
        }
    }

    /**
     * Maps states 1 to 4 to Upgrade, Fresh, Accept and Reject; any other value, such as 0 or 5, is
     * logged and returns null.
     */
    public static String getApplicationInstallStatusFor(int state) {
        String status = null;
        switch (state) {
            case UPGRADE:
                status = "Upgrade";
                break;
            case FRESH:
                status = "Fresh";
                break;
            case ACCEPT:
                status = "Accept";
                break;
            case REJECT:
                status = "Reject";
                break;
            default:
                Log.d(TAG, "getApplicationInstallStatusFor() didnt find any convertance for status = " + state);
        }
        return status;
    }

    /**
     * Requests a new session with the ATS token and returns the cookie headers saved by that
     * request; it returns an empty list, never null, when the session request fails or throws.
     */
    private static ArrayList<Header> renewCookies(String atsToken) {

        Log.i(TAG, "renewCookies");

        // Starts as an empty list so a failed or throwing session request still returns a usable
        // list.
        ArrayList<Header> headers = new ArrayList<Header>();
        try {
            // The environment strings are set up before the session request on every renewal.
            TGuardController.INSTANCE.initEnvironmentStrings();
            // The second argument is passed as false; when the request reports success the new
            // cookies are read back from settings.
            boolean render = TGuardController.INSTANCE.requestNimbusSession(atsToken, false);
            if (render) {
                headers = MetaSwitchSettings.INSTANCE.getCookiesAsHeaders();
            }

        } catch (Exception e) {
            // Any exception is logged with its cause and the empty list is returned, so callers go
            // on without cookies instead of failing.
            Log.e(TAG, "renewCookies - fail to request nimbus session", e);
        }
        return headers;

    }

}
