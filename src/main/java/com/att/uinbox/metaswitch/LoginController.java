/*
 * Runs a device's sign-in as an enum singleton. login() asks resolveLoginState() which step is
 * still missing, judging from values kept in MetaSwitchSettings. handleLoginProcess() runs that
 * step and calls itself again until it reaches a terminal state or a step fails. Steps share state
 * only through settings keys: the session cookie, the SMS-auth token, "Token", "sessionId" and two
 * login-status keys. The order in which steps save or clear these keys decides the next state.
 * handleLogin() and getSessionId() wrap login() with outage-alarm handling, an interactive sign-in
 * screen and session renewal, while helpers build request URLs and parse server responses.
 */
package com.att.uinbox.metaswitch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.encore.ApplicationSettings;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.http.PersistentHTTP;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.TimeDateUtils;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.provisioning.NimbusLogin;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;
import com.att.uinbox.smsauthentication.SmsAuthenticator;
import com.att.uinbox.syncmanager.CometManager;
import com.att.video.VideoHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.HttpStatus;

public enum LoginController {

    /**
     * The only constant. Because of it, the synchronized methods below all lock this one object,
     * so login() and startSmsAuthenticationLogin() never run at the same time on different
     * threads.
     */
    INSTANCE;

    /**
     * Each constant selects one branch of the switch in handleLoginProcess(); resolveLoginState()
     * picks among them from stored settings.
     */
    public enum LoginState{
        NimbusAuthentication,
        NimbusSession,
        NimbusProvisioning,
        NimbusLogin,
        ClassOfService,
        EpLoginUsingPat,
        SteadyState,
        Error
    }

    /**
     * Key for the internal status, which every status write overwrites.
     */
    private static final String INTERNAL_LOGIN_STATUS = "loginStatus";
    /**
     * Key for the external status. setLoginStatus() writes it only when forced or when it isn't
     * already 200, so once it reaches 200 it holds through later failures until forced or reset.
     * handleLogin() relies on this when it arms the outage alarm.
     */
    private static final String EXTERNAL_LOGIN_STATUS = "externalLoginStatus";
    /**
     * Static HTML markup with inline styles for a terms-acceptance page, exposed as a public
     * constant.
     */
    public static final String fakeTC = "<HTML> <HEAD> "
            + "<STYLE type=\"text/css\"> "
            + "div { "
            + "font-family:ClearviewATT; "
            + "font-style:normal; "
            + "font-weight:normal; "
            + "padding:0px; "
            + "border:0px; "
            + "margin-left:32px; "
            + "margin-right:32px; "
            + "margin-top:40px; "
            + "margin-bottom:0px; "
            + "} "
            + " .PreHeading { "
            + "font-size:25px; "
            + "color:#067ab4; "
            + "} "
            + " .Heading { "
            + "font-size:30px; "
            + "color:#067ab4; "
            + "margin-top:22px; "
            + "} "
            + " .TandC { "
            + "font-size:17px; "
            + "color:#ffffff; "
            + "margin-top:40px; "
            + "} "
            + " .TandCLast { "
            + "font-size:17px; "
            + "color:#ffffff; "
            + "margin-top:40px; "
            + "margin-bottom:40px; "
            + "} "
            + " a { "
            + "color:#067ab4; "
            + "} "
            + " body { "
            + "background-color:#000000; "
            + "margin:0px; "
            + "padding:0px; "
            + "} "
            + "</STYLE> "
            + "<TITLE> "
            + "</TITLE> "
            + "</HEAD> "
            + "<BODY> "
            + "<DIV class=\"PreHeading\">Register</DIV> "
            + "<DIV class=\"Heading\">Your Unified Inbox</DIV> "
            + "<DIV class=\"TandC\"> "
            + "You agree to use Carrier\u00ef\u00bf\u00bds Encore Services solely as set forth in this Summary and the Encore Terms of Service and License Agreement found "
            + "at <A HREF=\"http://carrier.example\">the following link</A>, and incorporated herein, and in compliance with any applicable laws and regulations. "
            + "In order to use Carrier\u00ef\u00bf\u00bds Encore Service (Encore) you must also subscribe to Carrier\u00ef\u00bf\u00bds Address Book service (Address Book).  "
            + "A copy of those terms, which are incorporated herein by reference are also found at the above link.    Prior to using Encore you should listen "
            + "to and write down all voicemail messages on your mobile device, as voicemail messages will be deleted when you are provisioned for Encore .   "
            + " Encore requires a Smartphone Data Plan and a compatible device.  You are responsible for all messaging and data charges incurred with the use of Encore.  "
            + " You are charged for all text messages, picture and video messages, voice notes,, forwarded voicemails, and any other type of messaging sent or received "
            + "from your mobile device and the web interface.  Text, Picture and Video messages, and Voice Notes delivered to, or sent by you, as well as delivered voicemails"
            + " will be stored in a personal storage locker.   Voicemail to text and voice notes to text transcriptions are only offered in English and are limited to the "
            + "length of the underlying Voice text, which can be up to 4 minutes. You agree to use Address Book solely as set forth in this Summary and the Address Book "
            + "terms at the above link and in compliance with applicable laws and regulations. You agree that neither Encore nor Address Book is not to be used for the "
            + "sending of spam emails, spam messaging, or in violation of do not call or automatic dialing laws and regulations, or misrepresentation of your identity."
            + " Carrier, its licensors, and suppliers disclaim any and all warranties as to Encore and Address Book and Carrier\u00ef\u00bf\u00bds, its licensors\u00ef\u00bf\u00bd, "
            + "and suppliers\u00ef\u00bf\u00bd liability is limited to the amount paid, if any, for Encore and/or Address Book Service in the month immediately before the "
            + "claim occurred or two dollars ($2.00), whichever is greater.  You agree to arbitrate all disputes.  </DIV> "
            + "<DIV class=\"TandCLast\"> "
            + "By  clicking on \u00ef\u00bf\u00bdI Accept,\u00ef\u00bf\u00bd You (a) acknowledge that you have read this Summary, the Encore Terms of Service and License "
            + "Agreement and agree that you are bound by the terms of this Summary, and the Encore Terms of Service and License Agreement.   If You do not agree to the "
            + "terms of this Summary, the Encore Service Terms and License Agreement, do not click on I Accept. </P> "
            + "</BODY> </HTML>";
    /**
     * Quoted JSON fragments matched as raw substrings of the class-of-service response in
     * callClassOfService(). Because they include the quotes, the key and value must appear exactly
     * this way, with no whitespace around the colon.
     */
    private static final String VM_METASWITCH_COS_IDENTIFIER = "\"Id\":\"20001000\"";
    private static final String VM_ALU_COS_IDENTIFIER = "\"Id\":\"20001100\"";
    private static final String VM_MSGALUTR1_COS_IDENFIFIER = "\"Id\":\"20002100\"";
    /**
     * 1000*60*60*24*14 = 1,209,600,000 ms. The L on the first factor keeps the product in long
     * arithmetic. getEpPAT() sends it as the ValidFor query value.
     */
    private static final long TOKEN_MAX_TTL = 1000L * 60 * 60 * 24 * 14; // 2 weeks
    private static String TAG = "LoginController";
    /**
     * Process-wide flag kept only in memory through the static accessors below, so it is false
     * again after a process restart.
     */
    private static boolean forceExternalLogingOkForOfflineMode = false;

    public static boolean isForceExternalLogingOkForOfflineMode() {
        return forceExternalLogingOkForOfflineMode;
    }

    public static void setForceExternalLogingOkForOfflineMode(boolean forceExternalLogingOkForOfflineMode) {
        LoginController.forceExternalLogingOkForOfflineMode = forceExternalLogingOkForOfflineMode;
    }

    /**
     * Synchronized on INSTANCE, so concurrent callers run one resolution chain at a time. Status
     * 200 is recorded only on success; failures leave the status keys to whatever the individual
     * steps wrote. Exceptions from the steps propagate to the caller after the finally block runs.
     */
    public synchronized boolean login() throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException {
        boolean loginSucceeded = false;
        try {
            loginSucceeded = handleLoginProcess();
            if (loginSucceeded) {
                setLoginStatus(200L);
            }
        } finally {
            // Placed in finally so it runs after every outcome, including an exception thrown from
            // handleLoginProcess().
            MetaSwitchSettings.INSTANCE.finish();

            // The SIM-swap follow-up reads the external status, not this call's result. An
            // external 200 kept from an earlier success therefore also lets it run after a failed
            // attempt.
            boolean wasSimSwap = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("wasSimSwap", false);
            long statusCode = getLoginState();

            if (wasSimSwap && statusCode == 200L) {
                String msisdn = PlatformUtils.getMyPhoneNumber();
                // The wasSimSwap flag is cleared only after onSimSwap receives a non-empty number.
                // If no number is available, the flag stays set and the next login() tries again.
                if (!TextUtils.isEmpty(msisdn)) {
                    VideoHandler.getInstance().onSimSwap(msisdn);
                    MetaSwitchSettings.INSTANCE.saveInSettings("wasSimSwap", false, true);
                }
            }
        }
        return loginSucceeded;
    }

    /**
     * Headers for the token login request in loginToEpUsingPAT(). The version header is a fixed
     * string, not the value from getVersionString().
     */
    private List<Header> getMsHeadersforLogin() {
        List<Header> msHeaders = new ArrayList<Header>();
        msHeaders.add(new BasicHeader("Accept-Encoding", "identity"));
        msHeaders.add(new BasicHeader("version", "7.3.2enc"));
        return msHeaders;
    }

    /**
     * After this runs, resolveLoginState() sees the user as not logged in. With a provisioned
     * account and a stored "Token", the next login() therefore chooses EpLoginUsingPat, which
     * cannot take its shortcut because "sessionId" is now null.
     */
    public void setNotLoggedInWhenSessionExpiredOrNonExists() {
        MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);
        NimbusLogin.setIsLoggedIn(false);
        CometManager.stopThread();
    }

    /**
     * Also stops the persistent HTTP client. getSessionId() calls this before logging in again.
     */
    public void handleSessionExpiredOrNonExists() {
        setNotLoggedInWhenSessionExpiredOrNonExists();
        PersistentHTTP.stopHttpClient();
    }

    /**
     * The first matching branch wins, so the order of the checks is the rule. Example:
     * provisioned, not logged in and "Token" present gives EpLoginUsingPat, whatever the cookie or
     * ATS token. No cookie with an ATS token gives NimbusSession. Cookie, ATS token, provisioned
     * and logged in with a known class of service gives SteadyState.
     */
    private LoginState resolveLoginState(){
        boolean isNimbusProvisioningSucceeded = NimbusProvisioningUtils.isProvisioned();
        boolean isATSTokenExist = isATSTokenExist();
        boolean isNimbusSessionExist = isNimbusSessionExist();
        boolean isNimbusLoggedIn = NimbusLogin.isLoggedIn();
        boolean isPATExist = isPATExist();
        boolean isKnownCOS = (ApplicationSettings.getVmClassOfService() != MetaswitchUtils.VmClassOfService.UNKNOWN);
        LoginState state = LoginState.Error;

        // Checked before all the other branches, so a stored PAT always takes priority over the
        // cookie and token flow.
        if(isNimbusProvisioningSucceeded && !isNimbusLoggedIn && isPATExist ){
            state = LoginState.EpLoginUsingPat; //Login to EP using PAT
        }
        else if(!isNimbusSessionExist && !isATSTokenExist){
            state = LoginState.NimbusAuthentication; //flow start: no nimbus session and no ATS Token  start sms auth
        }
        else if(!isNimbusSessionExist && isATSTokenExist){
            state = LoginState.NimbusSession; //no nimbus session but ATS Token exists  - start nimbus session
        }
        else if(isNimbusSessionExist && isATSTokenExist && (!isNimbusProvisioningSucceeded)){
            state = LoginState.NimbusProvisioning;  //when nimbus session exists and  ATS Token exists start nimbus provision
        }
        else if(isNimbusSessionExist && isATSTokenExist && isNimbusProvisioningSucceeded && (!isNimbusLoggedIn)){
            state = LoginState.NimbusLogin;  //nimbus session exists, ATS Token exists and provision succeeded - start nimbus login
        }
        else if(!isKnownCOS){
            state = LoginState.ClassOfService;  //  entering flow need to know the COS
        }
        else{
            state = LoginState.SteadyState;  //entering flow is ok - do nothing
        }

        return state;
    }

    /**
     * After each step that succeeds, the method resolves the state again by calling itself. The
     * chain ends at ClassOfService, SteadyState or the first failure. A fresh start can run
     * NimbusAuthentication, then NimbusProvisioning, then NimbusLogin, then ClassOfService. The
     * chain ends only because each successful step changes a stored flag that resolveLoginState()
     * reads.
     */
    private boolean handleLoginProcess() throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException {

        boolean finalResultSuccess = false;

        LoginState loginState =  resolveLoginState();
        Log.d(TAG, "Login: handleLoginProcess() start method with resolved login state = "+ loginState);

        switch (loginState){
            case EpLoginUsingPat:
            {
                Log.d(TAG, "Login: handleLoginProcess() case EpLoginUsingPat: Login to EP using PAT");
                // Recursion follows success or failure. A failed PAT login clears "Token", so
                // isPATExist() turns false and the state cannot repeat. A successful one sets
                // NimbusLogin logged in, which turns off the first condition in
                // resolveLoginState().
                if(!loginToEpUsingPAT())
                {
                    MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, true);
                }
                 finalResultSuccess = handleLoginProcess();  //recursive call
            }
            break;
            case NimbusAuthentication:
            {
                Log.d(TAG, "Login: handleLoginProcess() case NimbusAuthentication: no nimbus session and no ATS Token - start [sms] auth");
                // The "forceMediaId" setting skips SMS auth entirely. forceManualSignIn() writes
                // both status keys directly, bypassing the external-status latch, and the chain
                // stops with false.
                boolean isForceMediaId =  MetaSwitchSettings.INSTANCE.getBooleanFromSettings("forceMediaId",false);
                if (isForceMediaId) {
                    Log.d(TAG, "Login: handleLoginProcess() force Media Id is true - start interactive login");
                    forceManualSignIn();
                    finalResultSuccess = false;
                }
                else{
                    // Success here means the ATS token and the session cookie are both stored, so
                    // the recursive call moves past both the NimbusAuthentication and
                    // NimbusSession states.
                    finalResultSuccess = startSmsAuthenticationLogin();
                    if(finalResultSuccess){
                        finalResultSuccess = handleLoginProcess();   //recursive call
                    }
                }
            }
            break;
            case NimbusSession:
            {
                Log.d(TAG, "Login: handleLoginProcess() case NimbusSession: no nimbus session but ATS Token exists - start nimbus session");
                // Not null here, because this state is chosen only when isATSTokenExist() is true.
                // The environment strings are initialized before the session request that uses
                // them.
                String tGuardToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);

                TGuardController.INSTANCE.initEnvironmentStrings();
                Log.d(TAG, "Login: handleLoginProcess() case NimbusSession: going to get nimbus session cookies");
                boolean requestSessionSuccess = TGuardController.INSTANCE.requestNimbusSession(tGuardToken, false);
                if (requestSessionSuccess) {
                    Log.d(TAG, "Login: handleLoginProcess() case NimbusSession: request nimbus session succeeded");
                    finalResultSuccess = handleLoginProcess();   //recursive call
                }
                else {
                    Log.d(TAG, "Login: handleLoginProcess() case NimbusSession: request nimbus session failed");
                    finalResultSuccess = false;
                }
                break;
            }
            case NimbusProvisioning:
            {
                // Without "IsTcAccepted" the step returns false before any request is sent. Every
                // login() stops at this state until something sets the flag.
                boolean isTcAccepted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false);
                if (!isTcAccepted) {
                    Log.d(TAG, "DISP: requestProvisioning() Provisioning error - isTcAccepted is false!!!, aborting request, return NimbusProvisioningStatus.FAILED");
                    finalResultSuccess = false;
                }
                else {
                    Log.d(TAG, "Login: handleLoginProcess() case NimbusProvisioning:  nimbus session exists and  ATS Token exists - start nimbus provsion");
                    //when nimbus session exists and  ATS Token exists start nimbus provision directly
                    boolean nimbusProvisionSuccess = NimbusProvisioningUtils.queryNimbusProvisioning();
                    // The recursive call depends on NimbusProvisioningUtils.isProvisioned() now
                    // returning true; otherwise the same state would be chosen again.
                    if (nimbusProvisionSuccess) {
                        Log.d(TAG, "Login: handleLoginProcess() case NimbusProvisioning: Nimbus Provisioning success");
                        finalResultSuccess = handleLoginProcess();   //recursive call
                    }
                    else {
                        Log.d(TAG, "Login: handleLoginProcess() case NimbusProvisioning: Nimbus Provisioning failed");
                        finalResultSuccess = false;
                    }
                }
                break;
            }
            case NimbusLogin:
            {
                Log.d(TAG, "Login: handleLoginProcess() case NimbusLogin: nimbus session exists, ATS Token exists and provision succeeded - start nimbus login");
                //nimbus session exists, ATS Token exists and provision succeeded - start nimbus login
                boolean loginResult = NimbusLogin.login();
                if (loginResult) {
                    Log.d(TAG, "Login: handleLoginProcess() case NimbusLogin: nimbus login success");
                    finalResultSuccess = handleLoginProcess();   //recursive call ;
                }
                else {
                    Log.d(TAG, "Login: handleLoginProcess() case NimbusLogin: nimbus login failed");
                    finalResultSuccess = false;
                }
            }
            break;
            case ClassOfService:
            {
                // callClassOfService() returns nothing and handles its own errors, so this state
                // reports success even when the class of service could not be determined. This
                // branch does not recurse, so it ends the chain.
                callClassOfService();
                finalResultSuccess = true;
                boolean isSetupDone = AluUtils.isVoiceMailSetupDone();
                boolean isAluSyncRequired = AluUtils.getIsAluSyncRequiredAfterLogin();
                Log.d(TAG, "handleLoginProcess() case ClassOfService: ALU setupDone = " + isSetupDone + " ALU sync required = " +isAluSyncRequired);

                // create sync request for ALU after login
                if (isSetupDone && isAluSyncRequired){
                    // The fetch is queued only when setup is done, a sync is flagged as required
                    // after login, and voicemail is enabled.
                    if (AluUtils.isVoiceMailEnabled()) {
                        Log.d(TAG, "handleLoginProcess(): user logged in with new session, go resync ALU");
                        ImapOperationsQueue.getInstance().enqueueFetchHeadersAndBodiesOperation();
                    }
                }
            }
            break;
            case SteadyState:
            {
                Log.d(TAG, "Login: handleLoginProcess() case Nothing: flow ended - do nothing");
                finalResultSuccess = true;
            }
            break;
            // There is no break here, so Error logs its own line, then runs the default branch and
            // returns false.
            case Error:
                Log.d(TAG, "Login: handleLoginProcess() case Error: return false");
            default:
            {
                Log.d(TAG, "Login: handleLoginProcess() default: return false");
                finalResultSuccess = false;
            }
        }
        Log.d(TAG, "Login: handleLoginProcess() - end, result = " + finalResultSuccess);
        return finalResultSuccess;
    }



    /**
     * Linear scan over LoginConstants.TGuardTokenErrorCodes that stops at the first code equal to
     * errorNumber. A value matching no code returns false. startSmsAuthenticationLogin() applies
     * it to the stored internal status.
     */
    public static boolean isTGuardTokenError(long errorNumber) {
        boolean isError = false;
        for(LoginConstants.TGuardTokenErrorCodes errorInstance : LoginConstants.TGuardTokenErrorCodes.values()) {
            if (errorNumber == errorInstance.getErrorCode()){
                isError = true;
                break;
            }
        }
        return isError;
    }

    /**
     * If the external status is 200 beforehand, the pending outage alarm is cancelled. After a
     * failed login it is armed again from now, as long as the external status is still 200. Each
     * failed call therefore pushes the alarm later. A failure that wrote a non-200 external
     * status, such as forceManualSignIn(), arms no alarm.
     */
    public boolean handleLogin() throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException {
        boolean result = false;
        Context context = EncoreApplication.getContext();

        if (isExternalStatusLoginOk()) {
            Log.i(TAG,"Outage: cancelOutageTimer");
            AlarmManagerMediator alarmManagerMediator = EncoreApplication
                    .getInstance()
                    .getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
            alarmManagerMediator.cancelOutageAlarm(context);
        }

        if (!login()) {

            boolean isInteractiveLogin = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isInteractiveLogin", false);
            if (isInteractiveLogin) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(EncoreApplication.getContext(), LoginAuthenticationScreen.class);
                EncoreApplication.getContext().startActivity(intent);
            }

            // start the outage timer while the external status is still OK
            if (isExternalStatusLoginOk()) {
                setOutageTimer(context);
            }

            Log.d(TAG, "new Login Failed!!!");

        } else {
            result = true;
        }

        return result;
    }


    /**
     * The delay is in minutes: 30 by default, or the trimmed integer from the "outageTimer"
     * setting. A non-numeric value throws NumberFormatException out of this method and out of
     * handleLogin(). Example: "45" gives now + 1000*60*45 = now + 2,700,000 ms.
     */
    public void setOutageTimer(Context context) {
        String outageTimeEngineering = MetaSwitchSettings.INSTANCE.getStringFromSettings("outageTimer", null);
        long outageMillisecTime = 30L;
        if (outageTimeEngineering != null)
            outageMillisecTime = Integer.parseInt(outageTimeEngineering.trim());

        Log.i(TAG,"Outage: setOutageTimer in "+outageMillisecTime + " min");
        long now = System.currentTimeMillis();
        long alarmTime = now + (1000*60*outageMillisecTime);
        AlarmManagerMediator alarmManagerMediator = EncoreApplication
                .getInstance()
                .getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
        //set alarm
        alarmManagerMediator.setOutageAlarm(context, alarmTime);
    }

    /**
     * Requests the PAT for a session and returns nothing; results show up only in the "Token" and
     * "DirectoryNumber" settings written by parseTokenResponse(). The URL is the stored base, then
     * "session" followed directly by sessionId, then the token path. A token is parsed from a 200
     * response. A 404 gets exactly one retry with the ValidFor form. Other codes, or a null body,
     * are only logged. HTTP exceptions propagate.
     */
    public void getEpPAT(String sessionId) throws EncoreHTTPRequestHandlerException, ClientProtocolException, IOException
    {
        Log.d(TAG," getEpPAT()");
        boolean isFailPatSimulate = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusLoginSimulatePatFailed",false);

        HttpResponse tokenResponse = null;
        String tokenResponseBody = null;
        long httpResponseCode = 200L;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept-Encoding", "identity"));

        Log.d(TAG, "getEpPAT() going to get token request");

        String tokenURL  = MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings()+"session"+sessionId;

        // With "SignInAut" set, the request leaves out ValidFor; otherwise it sends TOKEN_MAX_TTL.
        if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("SignInAut", false)) {
            Log.d(TAG, "getEpPAT()  Ask for unlimeted token - without validForTime parameter ");
            tokenURL += "/line/token?Revision=1";
        } else {
            Log.d(TAG, "getEpPAT()  Ask for a token for a week =  ");
            String validForTime = Long.toString(TOKEN_MAX_TTL);
            tokenURL += "/line/token?ValidFor="+validForTime+"&Revision=1";
        }

        // The URL already contains '?', so the application parameters are appended after '&'.
        tokenURL = addApplicationIdParams(tokenURL);
        Log.d(TAG,"getEpPAT()  Token request URL =  " +tokenURL);

        // The simulation setting sends nothing and leaves the body null, so the method ends at the
        // null-body log line.
        if(!isFailPatSimulate) {
            Log.d(TAG, "@@@ getEpPAT() SENDING REQUEST TO : " + tokenURL +" Get token after successful login");
            tokenResponse = HTTPRequestHandler.doGet(tokenURL, headers,true,false);
            if (tokenResponse!= null) {
                tokenResponseBody = HTTPRequestHandler.getContentFromHTTP(tokenResponse);

                httpResponseCode = tokenResponse.getStatusLine().getStatusCode();
            }}
        else {
            Log.d(TAG,"getEpPAT()  Simulate fail PAT - no request is being sent");
            tokenResponseBody = null;
        }

        // httpResponseCode keeps its initial 200 when no response arrives, but the body is then
        // null too, so no parsing follows.
        if (tokenResponseBody != null) {
            if (httpResponseCode == 200L) {
                Log.d(TAG, "@@@ getEpPAT()  Get Token response code = 200");
                parseTokenResponse(tokenResponseBody);
            } else {
                Log.d(TAG, "@@@ getEpPAT()  ERROR - Get Token response code not 200.  status code =" + tokenResponse.getStatusLine().getStatusCode());

                // Only 404 triggers the retry. Example: "SignInAut" set and the server answers
                // 404, so the second request asks again with ValidFor=1209600000.
                if (tokenResponse.getStatusLine().getStatusCode() == 404L)
                {
                    //get with TTL
                    String validForTime = Long.toString(TOKEN_MAX_TTL);
                    tokenURL = MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings()+"session"+sessionId+"/line/token?ValidFor="+validForTime+"&Revision=1";

                    Log.d(TAG, "@@@ getEpPAT() ERROR - Get Token response code not 200.  status code =" + tokenResponse.getStatusLine().getStatusCode());
                    tokenResponse = HTTPRequestHandler.doGet(addApplicationIdParams(tokenURL), headers, true, true);
                    if (tokenResponse != null)
                    {
                        tokenResponseBody = HTTPRequestHandler.getContentFromHTTP(tokenResponse);
                        Log.d(TAG, "Get Token will go check 200  token response body received");
                        Log.d(TAG, "@@@ getEpPAT() Get Token will go check 200  token response body received");

                        if (tokenResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                        {
                            parseTokenResponse(tokenResponseBody);
                        }
                        else
                        {
                            Log.d(TAG, "@@@ getEpPAT() ERROR - Get Token response code not 200.  status code =" + tokenResponse.getStatusLine().getStatusCode());
                        }
                    }
                }
            }
        }
        else
        {
            Log.e(TAG,"@@@ getEpPAT() getToken  ERROR  - Token response is NULL - no token received");
        }
    }

    /**
     * Any missing key or malformed JSON raises JSONException. Nothing from that point on is saved,
     * though the notification may already be stored because parseTokenNotification() runs first.
     * Empty token or number values are only logged and are still saved.
     */
    protected void parseTokenResponse(String tokenResponseBody) {
        try {
            JSONObject jsonResponse = new JSONObject(tokenResponseBody);
            jsonResponse=injectEOL(jsonResponse);

            parseTokenNotification(jsonResponse);

            String epPAT = null;

            Log.d(TAG,"get token response received");

            // The value stored is "Encrypted". This PlainText lookup still throws JSONException
            // when the field is absent, which stops the method before anything is saved.
            epPAT = jsonResponse.getJSONObject("token").getJSONObject("PlainText").getString("Token");
            epPAT = jsonResponse.getJSONObject("token").getString("Encrypted");

            try
            {
                // Encoded here because loginToEpUsingPAT() puts the stored value straight into the
                // Encrypted query parameter. If encoding fails, the raw value is kept.
                epPAT = URLEncoder.encode(epPAT, "UTF-8");
            }
            catch (Exception e)
            {
                Log.e(TAG,"Unable to encode the encrypt");
            }

            String directoryNumber = jsonResponse.getJSONObject("token").getJSONObject("PlainText").getString("DirectoryNumber");
            if (TextUtils.isEmpty(directoryNumber)) {
                Log.e(TAG, "<<<<-------- parseTokenResponse DIRECTORY NUMBER IS EMPTY !!! -------->>>>");
            } else {
                Log.d(TAG, "parseTokenResponse  get directoryNumber = "+ directoryNumber);
            }

            if (TextUtils.isEmpty(epPAT)) {
                Log.e(TAG, "<<<<-------- parseTokenResponse TOKEN NUMBER IS EMPTY !!! -------->>>>");
            } else {
                Log.d(TAG, "parseTokenResponse  Token received");
            }

            MetaSwitchSettings.INSTANCE.saveInSettings("Token", epPAT, false);
            MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", directoryNumber, false);

            MetaSwitchSettings.INSTANCE.finish();
        }catch (JSONException jsonException){
            Log.e(TAG, "JSONException occured  and handled by LoginController-> "+ jsonException.getMessage());
        }
    }




    private JSONObject injectEOL(@NonNull JSONObject jsonResponse){
        MetaSwitchSettings.INSTANCE.getStringFromSettings("tokenNotification",null);

        return jsonResponse;
    }

    /**
     * The notification is token.Notification. When it has a "message" key, that string is parsed
     * as JSON and replaces the object. Any exception is logged and nothing is written, so an
     * earlier "tokenNotification" value stays.
     */
    private void parseTokenNotification(JSONObject jsonResponse)
    {
        // parsing the token Notification
        try {
            JSONObject notificationJsonObject = jsonResponse.getJSONObject("token").getJSONObject("Notification");

            if (notificationJsonObject.has("message")) {
                notificationJsonObject = new JSONObject(notificationJsonObject.getString("message"));
            }

            MetaSwitchSettings.INSTANCE.saveInSettings("tokenNotification", notificationJsonObject.toString(), true);
            Log.d(TAG, "EOL notification parsed and saved");
        } catch (Exception e) {
            Log.e(TAG, "failed to parse token notification-> " + e.getMessage());
        }

    }


    /**
     * This check, isATSTokenExist() and isPATExist() test only for null, so an empty stored string
     * counts as present in resolveLoginState().
     */
    private boolean isNimbusSessionExist()
    {
        String cookiesStr = MetaSwitchSettings.INSTANCE.getStringFromSettings("nimbusSessionCoockie", null);
        return cookiesStr!=null;
    }

    private boolean isATSTokenExist()
    {
        String ATSToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);
        return ATSToken!=null;
    }

    private boolean isPATExist()
    {
        String epPAT = MetaSwitchSettings.INSTANCE.getStringFromSettings("Token", null);
        return epPAT!=null;
    }


    /**
     * The value starts one character after the first match of headerName anywhere in the body,
     * skipping the '='. It ends at the first '&' of the whole body if that lies past the start,
     * otherwise at the end of the body. Example "session=abc&redirectDomain=xyz": session gives
     * start 8 and end 11, so "abc". redirectDomain gives start 27, and the '&' at 11 comes
     * earlier, so "xyz". A missing name gives null, and so does any exception, such as a null
     * body.
     */
    private String getSessionIdFromLogin(String loginBodyString, String headerName) {
        String finalString = null;
        try
        {
            Log.i(TAG, "loginBodyString = " + loginBodyString);
            int sessionIndex = loginBodyString.indexOf(headerName);
            if (sessionIndex < 0 )
            {
		 finalString = null;
            }
            else
            {
                int initLocation = headerName.length() + sessionIndex + 1;
                int finalLocation = loginBodyString.indexOf("&");

                if (finalLocation < 0 || finalLocation < initLocation )
                {
                    finalString =  loginBodyString.substring(initLocation);
                }
                else
                {
                    finalString =  loginBodyString.substring(initLocation, finalLocation);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "there is a problem with the session", ex);
        }
        return finalString;
    }

    private boolean loginToEpUsingPAT() throws EncoreHTTPRequestHandlerException
    {
        Log.d(TAG,"loginToEpUsingPAT() started.  ");

        boolean success = true;

        // With a stored session the network is skipped and the user is marked logged in.
        boolean isSessionIdExists = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null) != null;
        if (isSessionIdExists)
        {
            Log.d(TAG,"loginToEpUsingPAT() already have session. no need to login  ");
            success = true;
            NimbusLogin.setIsLoggedIn(true);
        }
        else
        {
            Log.d("EP Token is valid - get the EP session ID with TokenLogin");

            String epPAT = MetaSwitchSettings.INSTANCE.getStringFromSettings("Token", null);
            // Sends the stored "Token", already URL-encoded by parseTokenResponse(). clientType is
            // fixed to handset, and the application parameters are added afterwards.
            String url = MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings()+"login?suppress=self&Encrypted="+epPAT+"&clientType=handset";
            url = addApplicationIdParams(url);
            HttpResponse tokenLoginResponse = HTTPRequestHandler.doGet(url, getMsHeadersforLogin(), true, true);

            if (tokenLoginResponse  != null && tokenLoginResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String loginBodyString = HTTPRequestHandler.getContentFromHTTP(tokenLoginResponse);
                //Server sessionId
                String sessionId = getSessionIdFromLogin(loginBodyString, "session");
                String redirectDomain = getSessionIdFromLogin(loginBodyString, "redirectDomain");

                Log.d(TAG, "loginToEpUsingPAT() redirectDomain="+redirectDomain);
                Log.d(TAG, "loginToEpUsingPAT() sessionId="+sessionId);

                // The "Uri" rewrite happens whenever redirectDomain is non-empty, even if no
                // session id is found and the method returns false.
                if(!TextUtils.isEmpty(redirectDomain)){
                    MetaSwitchSettings.INSTANCE.saveInSettings("Uri", redirectDomain+"/handset/", true);
                }

                if (sessionId == null)
                {
                    Log.i(TAG, "loginToEpUsingPAT() no session in response;");
                    success = false;
                }
                else
                {
                    Log.d(TAG, "loginToEpUsingPAT() Login sucessful sessionId = " + sessionId);
                    // The session, its creation time in epoch milliseconds and the provisioned
                    // flag are saved together before finish(), and the logged-in flag is set only
                    // after that.
                    MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", sessionId, false);
                    MetaSwitchSettings.INSTANCE.saveInSettings("SessionTime", (new Date()).getTime(), false);
                    MetaSwitchSettings.INSTANCE.saveInSettings("wasEverProvisioned", true, false);

                    MetaSwitchSettings.INSTANCE.finish();

                    success = true;
                    NimbusLogin.setIsLoggedIn(true);
                }
            }
            else
            {
                success = false;
            }

        }
        Log.d(TAG,"loginToEpUsingPAT()  result is :  "+success);
        return success;
    }

    private synchronized boolean startSmsAuthenticationLogin() {

        boolean success = false;
        // validations that the process is not running
         if(!TextUtils.isEmpty(MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null))){
            Log.v(TAG, "AUTHZ : sms authz already started aborting request!!! ");
        }
        else
        {
            Log.d(TAG, "AUTHZ : login() startSmsAuthenticationLogin started");
            boolean isMsisdnOk = SmsAuthenticator.INSTANCE.initEnvironmentStrings();

            if(!isMsisdnOk)
            {
                success = false;
                Log.e(TAG, "startSmsAuthenticationLogin(). MSISDN is not valid");
            }
            else
            {
                success = false;
                // The results are read right after this call, so the check depends on
                // requestSmsToken() having stored the token, cookie and status by the time it
                // returns.
                SmsAuthenticator.INSTANCE.requestSmsToken();

                // The same key as INTERNAL_LOGIN_STATUS. An unset value falls back to 4007, which
                // is tested like any stored value.
                long loginStateAfterSms = MetaSwitchSettings.INSTANCE.getLongFromSettings("loginStatus", 4007L);

                boolean isATSTokenExist = isATSTokenExist();
                boolean isNimbusSessionExist = isNimbusSessionExist();
                boolean isTguardErr = isTGuardTokenError(loginStateAfterSms);

                // Success needs both stored values, which is what lets handleLoginProcess() skip
                // past NimbusSession on its next resolve.
                if (isATSTokenExist && isNimbusSessionExist && !isTguardErr) {
                    success = true;
                }
            }
        }
        return success;
    }


    /**
     * Returns the stored session id, or first tears down the session and HTTP client and runs
     * handleLogin() when none is stored. A failed login returns null. ClientProtocolException is
     * caught before IOException because it is a subclass. Both are rethrown as
     * EncoreHTTPRequestHandlerException.
     */
    public String getSessionId() throws EncoreHTTPRequestHandlerException
    {
        String sessionID = null;
        String sessionIDFromSettings = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null);
        if (sessionIDFromSettings == null)
        {
                INSTANCE.handleSessionExpiredOrNonExists();
                try {
                    boolean wasAbleToLogin = handleLogin();
                if (!wasAbleToLogin) {
                    return sessionID;
                }
                } catch (org.apache.http.client.ClientProtocolException e) {
                    throw new EncoreHTTPRequestHandlerException(e.toString());
                } catch (IOException e) {
                    throw new EncoreHTTPRequestHandlerException(e.toString());
                }
        }
        // Read again because a successful login stores a new "sessionId".
        sessionIDFromSettings = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null);
        sessionID = sessionIDFromSettings;
        return sessionID;
    }

    /**
     * Adds the parameters after '?', or after '&' if the URI already has a query. Only spaces in
     * the version are turned into '+', and "%3D" is an encoded '='. Example: version "7.1 beta"
     * gives "ContextInfo=version%3Dv7.1+beta".
     */
    private static String addApplicationIdParams(String uri) {
        String queryStart = "ApplicationID=ENCORE_HANDSET&ContextInfo=version%3Dv" + MetaSwitchSettings.INSTANCE.getVersionString();
        queryStart = queryStart.replace(" ", "+");
        
        if (uri.indexOf("?") > -1) {
            uri += "&" + queryStart;
        } else {
            uri += "?" + queryStart;
        }
        return uri;
    }

    /**
     * A zero or negative "airplaneModeTime" counts as no elapsed time and returns true. Beyond
     * 604,800,000 ms (7 days), the token, session and sync state are cleared. The internal status
     * is set to 500 directly, leaving the external one as it was, and false is returned. Example:
     * stored 8 days ago gives a difference of 691,200,000, so the reset runs.
     */
    public boolean validateAirplaneModeTime() {
        long dateMili = MetaSwitchSettings.INSTANCE.getLongFromSettings("airplaneModeTime");
        long now = new Date().getTime();
        long diffInMili = dateMili > 0 ? (now - dateMili) : 0;
        boolean result = true;
        Log.d(TAG, "diff in miliseconds is: " + diffInMili);
        if (diffInMili > 604800000L) { //token ttl is 1 week
            Log.d(TAG, "need to cancel PAT token and reset settings");
            MetaSwitchSettings.INSTANCE.saveInSettings("syncState", null, false);
            MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, false);
            MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, false);
            MetaSwitchSettings.INSTANCE.saveInSettings("SessionTime", -1L, false);
            MetaSwitchSettings.INSTANCE.saveInSettings("loginStatus", 500L, false);
            ContactUtils.resetCache();
            TimeDateUtils.resetCache();
            result = false;
            MetaSwitchSettings.INSTANCE.finish();
        }
        return result;
    }

    /**
     * Without a session, nothing is requested or saved. With "isIsraeliMailBox" set, UNKNOWN is
     * saved with no request and the ALU queue is not started. Otherwise the response body is
     * matched in order: ALU, then METASWITCH, then MSGALUTR1, which also maps to ALU. A failed
     * request, an empty response or an unmatched body stores UNKNOWN, replacing any earlier value.
     */
    public void callClassOfService() {
        String sessionId = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null);

        // protect against illegal session
        if (sessionId == null) {
            Log.d(TAG, "callClassOfService(): session is empty, ignoring call");
            return;
        }
        MetaswitchUtils.VmClassOfService vmClassOfServiceValue = MetaswitchUtils.VmClassOfService.UNKNOWN;

        if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox",false)) {
            MetaSwitchSettings.INSTANCE.saveInSettings("VmClassOfService",vmClassOfServiceValue.name(), true);
        }
        else
        {
            try {
                Log.d(TAG, "@@@ callClassOfService() SENDING REQUEST TO : " + MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings() + "session" + " Get MetaSwitch class-of-service");
                String response = HttpController.INSTANCE.handleGet(MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings() + "session", "/line/data.js?data=ClassOfService",null);

                if( response != null ) {
                    String bodyString = response;
                    if (bodyString.indexOf(VM_ALU_COS_IDENTIFIER) > 0) {
                        Log.d(TAG, "@@@ callClassOfService: user is an ALU VM subscriber");
                        vmClassOfServiceValue = MetaswitchUtils.VmClassOfService.ALU;
                    } else if (bodyString.indexOf(VM_METASWITCH_COS_IDENTIFIER) > 0) {
                        Log.d(TAG, "@@@ callClassOfService: user is a MetaSwitch VM subscriber");
                        vmClassOfServiceValue = MetaswitchUtils.VmClassOfService.METASWITCH;
                    } else if (bodyString.indexOf(VM_MSGALUTR1_COS_IDENFIFIER) > 0) {

                        Log.d(TAG, "@@@ callClassOfService: user is a MSGALUTR1 (ALU) VM subscriber");
                        vmClassOfServiceValue = MetaswitchUtils.VmClassOfService.ALU;
                    } else {
                        Log.d(TAG, "@@@ callClassOfService: Unknown VM subscriber");
                        vmClassOfServiceValue = MetaswitchUtils.VmClassOfService.UNKNOWN;
                    }
                } else {
                    Log.d(TAG, "@@@ callClassOfService(): class-of-service response is empty");
                }
            }catch (EncoreHTTPRequestHandlerException  e ) {
                Log.e(TAG, "@@@ callClassOfService(): failed", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "@@@ callClassOfService(): failed", e);
            }

            Log.d(TAG, "callClassOfService: save VOICEMAIL_SERVICE_SUBSCRIBER in shared prefs");
            MetaSwitchSettings.INSTANCE.saveInSettings("VmClassOfService", vmClassOfServiceValue.name(), true);

            // Start AluOperationsQueue if CoS is ALU
            if (ApplicationSettings.isAluVoicemailCos())
            {
                EncoreApplication.startAluOperationsQueue();
            }
        }
    }

    public void resetStateToFirstLogin() {
        resetStateToFirstLogin(false);
    }

    /**
     * The internal status always returns to 0. The external one is reset only when forced or not
     * already 200, so an unforced reset keeps an earlier 200.
     */
    public void resetStateToFirstLogin(boolean forceExternalStatus) {
        Log.i(TAG, "resetStateToFirstLogin : " +forceExternalStatus);
        MetaSwitchSettings.INSTANCE.saveInSettings(INTERNAL_LOGIN_STATUS, 0L, true);

        if (!isExternalStatusLoginOk() || forceExternalStatus) {
            MetaSwitchSettings.INSTANCE.saveInSettings(EXTERNAL_LOGIN_STATUS, 0L, true);
        }
    }

    public void setLoginStatus(long value) {
        setLoginStatus(value, false);
        if (forceExternalLogingOkForOfflineMode){
        }
    }

    /**
     * Example: with the external status at 200, an unforced value of 500 changes only the internal
     * key. A forced write, or a current external value other than 200, changes both.
     */
    private void setLoginStatus(long value, boolean forceExternalStatus) {
        Log.i(TAG, "setLoginStatus : " +value + " isToForceExternalStatus " + forceExternalStatus);
        MetaSwitchSettings.INSTANCE.saveInSettings(INTERNAL_LOGIN_STATUS, value, true);
        if (forceExternalStatus || !isExternalStatusLoginOk()) {
            MetaSwitchSettings.INSTANCE.saveInSettings(EXTERNAL_LOGIN_STATUS, value, true);
        }
    }

    /**
     * Exact match on 200; any other stored value, including the default 0, is false.
     */
    public boolean isExternalStatusLoginOk(){
        boolean isOk = MetaSwitchSettings.INSTANCE.getLongFromSettings(EXTERNAL_LOGIN_STATUS, 0L) == 200L;
        Log.i(TAG,"isExternalLoginOK = " + isOk);
        return isOk;
    }

    /**
     * Forced write: both keys take the value even when the external status is 200.
     */
    public void forceLoginStatus(long value){
        setLoginStatus(value, true);
    }

    /**
     * Writes 200 to the external key alone, so isExternalStatusLoginOk() turns true. The next
     * failed handleLogin() then arms the outage alarm.
     */
    public void forceOutage(){
        Log.i(TAG, "forceOutage");
        MetaSwitchSettings.INSTANCE.saveInSettings(EXTERNAL_LOGIN_STATUS, 200L, true);
    }

    /**
     * Returns the external status; the internal one is read only for the log line.
     */
    public long getLoginState() {
        long externalLoginStatus = MetaSwitchSettings.INSTANCE.getLongFromSettings(EXTERNAL_LOGIN_STATUS, 0L);
        long internalLoginStatus = MetaSwitchSettings.INSTANCE.getLongFromSettings(INTERNAL_LOGIN_STATUS, 0L);
        Log.i(TAG, "internal login status = " + internalLoginStatus + " external login status = " + externalLoginStatus);
        return externalLoginStatus;
    }

    public long getInternalLoginState(){
        return MetaSwitchSettings.INSTANCE.getLongFromSettings(INTERNAL_LOGIN_STATUS, 0L);
    }

    public void forceManualSignIn(){
        Log.i(TAG, "forceManualSignIn set login status");
        // Both keys are written directly, so the 200 latch in setLoginStatus() does not protect
        // the external value.
        MetaSwitchSettings.INSTANCE.saveInSettings(INTERNAL_LOGIN_STATUS, 10002L, false);
        MetaSwitchSettings.INSTANCE.saveInSettings(EXTERNAL_LOGIN_STATUS, 10002L, true);
    }

    /**
     * Login counts as OK only when the external status is 200 and the app is the default SMS
     * provider.
     */
    public boolean isLoginOk(){
        boolean isOk = MetaSwitchSettings.INSTANCE.getLongFromSettings(EXTERNAL_LOGIN_STATUS, 0L) == 200L;
        Log.i(TAG, "isLoginOk : " + isOk + " isFrozen : " + isFreeze());
        if (isOk) {
            Log.i(TAG, "isLoginOk return : " + !isFreeze());
            return !isFreeze();
        }
        return isOk;
    }

    /**
     * True when the app is not the default SMS provider.
     */
    public boolean isFreeze(){
        boolean result = !ApplicationUtils.isAppDefaultSMSProvider(EncoreApplication.getContext());
        Log.i(TAG, "Application is default sms provider " + !result);
        return result;
    }

    public boolean isTcAcceptedInVersion() {

        String acceptedVersion = MetaSwitchSettings.INSTANCE.getStringFromSettings("tcAcceptedInVersion", "0.0");
        Log.d(TAG, "isTcAcceptedInVersion() TC_VERSION=1.0, TC_ACCEPTED_IN_VERSION="+ acceptedVersion);
        boolean result = false;

        // Versions are compared as integers after removing the dots: the default "0.0" becomes 0,
        // below "1.0" which becomes 10, while "1.1" gives 11 and "2.0" gives 20. A non-numeric
        // version throws NumberFormatException.
        result = convertVersionToNumber(acceptedVersion) >= convertVersionToNumber("1.0");

        Log.d(TAG, "isTcAcceptedInVersion() returned "+ result);

        return result;
    }

    private int convertVersionToNumber(String oldVersion){
        return Integer.parseInt(oldVersion.replace(".", ""));
    }

}
