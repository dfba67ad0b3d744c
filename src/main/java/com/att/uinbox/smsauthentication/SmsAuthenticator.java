package com.att.uinbox.smsauthentication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.logger.Log;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.syncmanager.SyncManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class manages the SMS Authentication flow (AuthZ)
 */
public enum SmsAuthenticator {
    /**
     * The single enum constant is also the monitor that requestSmsToken waits on, so any wake-up
     * must notify this same object.
     */
    INSTANCE;
    
    // String part of the SMS from AT&T which is sent with the AuthZ code to a device
    public final String AUTHENTICATION_SMS_TXT = "AT&T FREE MESSAGE - This is an automated message, please ignore. ";
    // The case when tguard responds with error code equals 201 || 408
    public static final long SMS_ERROR_201_RETRIES = 2;
	// The case the client repeatedly fails to receive SMS in the timeout period
	public static final long SMS_TIMEOUTS_RETRIES = 1;
    private static String TAG = "SmsAuthenticator";
    // The length of the requestID
    private int REQ_ID_STR_LEN = 8;
    // AppId parameter which is specific to the application
    private String mAppIdStr = null; 
    // the base url for TGuard services
    private String mTguardServerUrl = null;
    // the MSISDN string extracted from the phone
    public String msisdnStr = null;
    // the actual requestID for TGuard request. This ID is used no matter if its in express mode or normal mode.  
    private String requestIdStr = null;
    // the path for Tguard services for request SMS token
    private String mRequestSmsTokenPath = null;
    // 5 minutes in milliseconds 
    private final static long SMS_RECEIVE_TIMEOUT = 300000; 
    // Flag is true when the app receives an invalid MSISDN from the server
    // in such cases the next SMS with AuthZ code (which is casued by anothe numbe) are to be ignored
    private boolean bIgnoreSms = false;
    
    /**
     * The method loads the values needed for the basic URLs needed for AuthZ.
     * Also it determines which Auth Ctn should be used - SIM, old SID or entered by the user
     * @return false in case of any fail in the init process
     */
    public boolean initEnvironmentStrings() {
            // On success msisdnStr holds the CTN from getCTNforAuthZ or, failing that, a one-time
            // user-entered CTN. Returns false when no CTN is found or any step throws.
            Log.d(this.TAG, "initEnvironmentStrings() Started");
            boolean bRet = true;
            try {
                Context context = EncoreApplication.getContext();
                mAppIdStr = MetaSwitchSettings.INSTANCE.getStringFromSettings("appIdStr", null);
                mTguardServerUrl = MetaSwitchSettings.INSTANCE.getStringFromSettings("tguardServerUrl", null);
                
                Log.v(this.TAG, "initEnvironmentStrings() Environment = " + MetaSwitchSettings.INSTANCE.getAuthEnvironment());
                Log.w(this.TAG, "initEnvironmentStrings() TGuard URL = " + mTguardServerUrl); 
                Log.w(this.TAG, "initEnvironmentStrings() AppId = " + mAppIdStr); 
                
                // retrieve basic setting for SMS Authentication
                mRequestSmsTokenPath  = context.getString(R.string.requestSmsTokenPath);
                // load a value of one of the types (@see {AuthzCtnKeys}) according to availability of the SIM CTN or above
                msisdnStr = PlatformUtils.getCTNforAuthZ();                 
                // The user-entered CTN is consulted only when getCTNforAuthZ gives nothing, so a
                // SIM or stored CTN always takes precedence.
                if (TextUtils.isEmpty(msisdnStr)) {
                    // save empty string of SIM CTN as OLD SIM CTN, so if the CTN from user
                    // is not valid, entire process will not be stuck
                    if (TextUtils.isEmpty(PlatformUtils.getCTNFromSim())) {
                        MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.OLD_SIM_CTN.name(), "", true);
                    }
                    // re-attempt to load CTN, now with SIM CTN and old SIM CTN as empty strings
                    String userCtnStr = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), null);
                    if (!TextUtils.isEmpty(userCtnStr)) {
                        // continue with CTN from user and then set its value to null
                        // so next time, same condition will not occur
                        MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), null, true);
                        msisdnStr = userCtnStr;
                        Log.v(TAG, "AUTHZ : using user CTN " + msisdnStr);
                    }
                }                
                Log.v(this.TAG, "AUTHZ : SmsAuthenticator init CTN " + msisdnStr);
                // check validity of current CTN, if it's not valid
                // ask for update
                if (TextUtils.isEmpty(msisdnStr)) {
                    // Both failure paths (no CTN here, exception below) leave "userEnterCtn" false
                    // and return false.
                    MetaSwitchSettings.INSTANCE.saveInSettings("userEnterCtn", false, true);
                    bRet = false;
                }
            } catch(Exception ex) {
                Log.e(this.TAG, "initEnvironmentStrings exception : ", ex);
                // Only the exception path sets login status 420; an empty CTN alone does not
                // change login status.
                LoginController.INSTANCE.setLoginStatus(420L);
                MetaSwitchSettings.INSTANCE.saveInSettings("userEnterCtn", false, true);
                bRet = false;
            }
            return bRet;
    } 
    
    /**
     * The method prepare the needed data and send the POST request to server.
     * The actual request will be sent by service, so to be sure that server will receive it. 
     * @return true in case of success
     */
    public boolean requestSmsToken() {
        boolean bRet = false;
        // A non-empty SENT_CTN blocks any new request. The method then returns false without
        // generating a request ID or arming the alarm.
        String alreadySentCtn = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null);
        // if Authz request already was sent by the application, do not send another
        if (!TextUtils.isEmpty(alreadySentCtn)) {
            // request of SMS code has been already sent on this CTN  
            Log.v(this.TAG, "AUTHZ : CTN is already been sent aborting request!!! ");
        } else if (TextUtils.isEmpty(msisdnStr)) {
            // AuthZ request cannot be sent with empty MSISDN  
            Log.v(this.TAG, "AUTHZ : CTN is empty aborting request!!! ");
        } else {
        	Log.v(this.TAG, "TIMING \u0096 AuthZ Code request started ");
            Log.d(this.TAG, "@@@ requestSmsToken() Started");
            try {
            	String requestSmsTokenUrl = null;
                Log.d(this.TAG, "@@@ requestSmsToken() Send request for SMS token to "+mTguardServerUrl+mRequestSmsTokenPath);	
                // the requestID should be unique for each AuthZ request. It should be stored locally to allow its verification 
                // for each incoming SMS. The validation is made to avoid ignoring of valid AuthZ SMS request that came from the same number and 
                // to serve only the last requested AuthZ request  
                requestIdStr = generateRequestIdStr(REQ_ID_STR_LEN);
                // The request ID is already generated and saved under "SmsAuthRequestID" even when
                // this branch aborts. bRet stays false.
                if (TextUtils.isEmpty(mTguardServerUrl)) {
                	Log.e(this.TAG, "@@@ requestSmsToken(), Tguard Server Url is empty, aborting request!!!");
                }else {
	                // URL creation
	                requestSmsTokenUrl = mTguardServerUrl + mRequestSmsTokenPath;
	                 //Start SMS Auth 5 minutes alarm
	                INSTANCE.activateWaitForSmsAlarm();
	                // The POST request is sent using service for sure its sent in timely fashion. Also, this service
	                // will maintain the authorization status - i.e. will send the request to Tguard until TG response is received.  
	                // valid data, activate the POST request sending service to send the request
	                // Mark the current MSISDN has been sent
	                MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), msisdnStr, true);                
	                // If the sent type is old SIM CTN - save it as old SIM CTN
	                // the old SIM CTN is used if auth-z fails due to bad CTN or SMS provisioning
	                // in following case, the application will fall back to the old SIM CTN and re-attempt auth-z
	                if (msisdnStr !=null && msisdnStr.equals(PlatformUtils.getCTNFromSim())) {
	                    // OLD_SIM_CTN is overwritten only when the sent CTN equals the current SIM
	                    // CTN. A user-entered CTN never replaces it here.
	                    MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.OLD_SIM_CTN.name(), msisdnStr, true);
	                }
	                // mark that the use does not need to be prompted about his CTN as soon as POST request is sent
	                MetaSwitchSettings.INSTANCE.saveInSettings("userEnterCtn", false, true);
	                // send the actual POST request
	                Intent recintent = new Intent(EncoreApplication.getContext(), SyncManager.class);
	                // "ReqID" carries the same ID that generateRequestIdStr saved, so the service
	                // and SMS matching use one value.
	                recintent.putExtra("synmanager-action", "SEND_POST_SMS_REQUEST");
	                recintent.putExtra("ReqID", requestIdStr);
	                recintent.putExtra("RequestSmsTokenUrl", requestSmsTokenUrl);
	                // The alarm is armed and SENT_CTN is stored before the service starts. A
	                // repeated call is refused at the first check even if the service has not run
	                // yet.
	                EncoreApplication.getContext().startService(recintent);

	                // the POST request will be sent with the services
	                // the following block will be used when the Tguard will implement service for 
	                // express mode and the app must wait till sms will be received
	                synchronized (SmsAuthenticator.INSTANCE) {
	                    try {
	                        Log.d(this.TAG, "@@@ requestSmsToken() Waiting for SMS Token to arrive... Time = "+new Date());
	                        Log.d(this.TAG, "@@@ requestSmsToken() SmsAuthenticator.INSTANCE.wait ");
	                        // The SMS, an error answer and the wait-for-SMS alarm each clear SENT_CTN
	                        // before they notify INSTANCE, so the wait lasts while it is set, at most
	                        // the alarm's SMS_RECEIVE_TIMEOUT: a notify that came before the wait does
	                        // not block it and a spurious wake-up does not end it.
	                        long waitLeft = SMS_RECEIVE_TIMEOUT;
	                        long waitEnd = System.currentTimeMillis() + waitLeft;
	                        while (waitLeft > 0 && !TextUtils.isEmpty(MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null))) {
	                            INSTANCE.wait(waitLeft);
	                            waitLeft = waitEnd - System.currentTimeMillis();
	                        }
	                    } catch (InterruptedException e) {
	                        Log.e(this.TAG, e);
	                        // On interrupt the method returns false, and SENT_CTN and the armed
	                        // alarm are left as they are.
	                        return bRet;
	                    }
	                    // true only when the SMS with this request's code came: its handler removes the
	                    // request ID, while an error answer or a timeout leave it
	                    bRet = TextUtils.isEmpty(MetaSwitchSettings.INSTANCE.getStringFromSettings("SmsAuthRequestID", null));
	                }
                }
            } catch(Exception ex) {
                Log.e(this.TAG, "requestSmsToken() error  ", ex);
                // Any exception after arming cancels the wait alarm. SENT_CTN, if already saved,
                // stays set.
                AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
                alarmManagerMediator.cancelWaitForSMSAlarm(EncoreApplication.getContext());
            }
        }
        return bRet;
    }
    
    /**
     * The method sets the needed info and send the request to TGuard to receive appropriate tokens.
     * This method will be used mainly when user will press on the SMS arrived notification
     * This method will cancel the SMS 5min's alarm
     * @param smsToken - the AuthZ code received in the SMS
     * @param smsReceivedRequestIdStr - the request-id that came in the SMS
     * @return true if the entire process succeed
     */
    public boolean resumeSmsAuthentication(String smsToken, String smsReceivedRequestIdStr) {
        Log.d(this.TAG, "resumeSmsAuthentication() Started ");
        boolean bRet = false;
        // SMS has been received. no need for alarm to launch prompt to enter the AuthZ code
        // Stop the timeout alarm.
        AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
        // The alarm is cancelled before the token exchange, so the timeout no longer fires even if
        // the exchange below fails.
        alarmManagerMediator.cancelWaitForSMSAlarm(EncoreApplication.getContext());
        try {
            TGuardController.INSTANCE.initEnvironmentStrings();
            // A null token ends with false and no login status change.
            String tguardToken = TGuardController.INSTANCE.requestTGuardToken(smsToken, smsReceivedRequestIdStr);
            if (tguardToken != null) {
                // the "bIgnoreSendToNimbus" param indicates that in the case where the AuthZ flow was started by AS,
                // such as by 201 error code, the client does NOT send result message notification to AS server,
                // since a valid TG token is already exist. In all other cases the param should be false
                try {
                    bRet = TGuardController.INSTANCE.requestNimbusSession(tguardToken, false);
                    
                } catch (Exception e) {
                    Log.e(TAG, " fail in request nimbus session  ", e);
                    // Only a Nimbus session failure sets UNDEFINED login status. A
                    // ClientProtocolException from the token request is only logged, and other
                    // exceptions propagate to the caller.
                    LoginController.INSTANCE.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
                }
                
            }
        } catch (ClientProtocolException e) {
            Log.e(this.TAG, "resumeSmsAuthentication() error  ", e);
       	}
        return bRet;
    }
    
    /**
     * This method is responsible to start the countdown of 5 min
     * If by the time the timer expires the authentication not received - the application will prompt the user with authentication failure
     */
    public  void activateWaitForSmsAlarm ()
    {
        Log.d(TAG, "activateWaitForSmsAlarm Started");
        Context context = EncoreApplication.getContext();
        // Wall-clock deadline, e.g. now 1,000,000 ms gives 1,300,000 ms (5 minutes later).
        long futureTime = System.currentTimeMillis() + SMS_RECEIVE_TIMEOUT;
        Log.d(TAG, "activateWaitForSmsAlarm set timer for " + SMS_RECEIVE_TIMEOUT/1000 + " seconds");
        AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
        alarmManagerMediator.setSMSAuthWaitAlarm(context, futureTime);
    }
    
    /**
     * Method check if flag set to ignore any incoming authentication SMS
     * @return true if its needed to ignore SMS, otherwise false 
     */
    public boolean isIgnoreSms() {
        Log.d(TAG, "isIgnoreSms  bIgnoreSms = " + bIgnoreSms);
        return bIgnoreSms;
    }
    
    /**
     * Sets if ignore or not incoming AuthZ SMS
     */
    public void setIgnoreSms(boolean bIgnoreSms) {
        Log.d(TAG, "setIgnoreSms to  " + bIgnoreSms);
        this.bIgnoreSms = bIgnoreSms;
    }
    
    /**
     * Generates unique request-ID string for each new request for AuthZ code
     * @param strLen the length of RequestID
     * @return the new request-ID made of lowercase letters and digits
     */
    public static String generateRequestIdStr(int strLen) {
        // 36 symbols, so 8 characters give 36^8 ≈ 2.8 trillion IDs. nextInt(36) picks each symbol
        // with equal chance.
        String alphaNumerics = "qwertyuiopasdfghjklzxcvbnm1234567890";
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for(int i = 0; i < strLen; ++i) { 
            sb.append(alphaNumerics.charAt(random.nextInt(alphaNumerics.length()))); 
        }
        String requestID = sb.toString();
        Log.d(TAG, "generateRequestIdStr() The generated requestID = " + requestID);
        // Each call overwrites the stored ID, so only the latest request's ID is kept. strLen 0 or
        // negative yields and stores an empty string.
        MetaSwitchSettings.INSTANCE.saveInSettings("SmsAuthRequestID", requestID, true);
        return requestID;
    }
    
    /**
     * marks app to no longer wait for authentication SMS
     */
    public void removeReauestId() {
        // Clears the stored request ID that generateRequestIdStr saved.
        MetaSwitchSettings.INSTANCE.saveInSettings("SmsAuthRequestID", null, true);
    }
    
    /**
     * Returns the POST request pairs for the SMS Auth request from the client 
     */
    public List<NameValuePair> getRequestSmsTokenPostPairs(String requestIdStr) {
        // appID and ctnID are read at call time and are null until initEnvironmentStrings has set
        // them. The parameter, not the field, supplies requestID.
        List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
        postPairs.add(new BasicNameValuePair("TG_OP", "AuthZCode"));
        postPairs.add(new BasicNameValuePair("appID", mAppIdStr));
        postPairs.add(new BasicNameValuePair("ctnID", msisdnStr));
        postPairs.add(new BasicNameValuePair("requestID", requestIdStr));
        return postPairs;
    }
    
    /**
     * The method verifies if the incoming sms is AuthZ sms by checking the specific string
     * @param smsBody the incoming SMS message body
     * @return true if the SMS is AuthZ sms
     */
    public boolean isSmsAuthenticationMsg(String smsBody) {
        // Case-sensitive match anywhere in the body, including the trailing space. A null body
        // throws NullPointerException.
        return smsBody.contains(AUTHENTICATION_SMS_TXT);
    }
}
