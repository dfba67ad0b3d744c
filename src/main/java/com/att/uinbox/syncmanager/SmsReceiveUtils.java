/*
 * Routes incoming SMS, WAP push and sent-status broadcasts. receiveSms drops everything after end
 * of life and any batch with a class 0 part. It then consumes an authentication SMS, parsing its
 * request ID and z-code out of the body and sending them to SyncManager. Other messages go, by
 * action and login state, either to SmsReceiverService or to a delayed native refresh. Starting
 * that service takes a shared partial wake lock in beginStartingService, which
 * finishStartingService releases once the service stops; both methods lock on
 * mStartingServiceSync.
 */
package com.att.uinbox.syncmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.NativeUtils;
import com.att.uinbox.smsauthentication.SmsAuthenticator;

public class SmsReceiveUtils {
	private static final String TAG = "SmsReciever";
	
	/**
	 * Created lazily, and read or written only while holding mStartingServiceSync.
	 */
	static PowerManager.WakeLock mStartingService;
	final static Object mStartingServiceSync = new Object();
	/**
	 * Set by getSmsWithAuthZcode to the first authentication message it finds, and read by
	 * handleSMSAuth straight after, so the two calls must stay in that order.
	 */
	private static SmsMessage smsWithAuthZcode = null;
	
	private static EolManager mEolManager = new EolManager();
	
	/**
	 * The checks run in a fixed order: end of life, class 0, authentication SMS, then the action,
	 * and a match returns early. msgs is null when the bundle or its "pdus" extra is missing,
	 * which skips the class 0 check.
	 */
	public static void receiveSms(Context context,BroadcastReceiver mainReceiver, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		
		SmsMessage[] msgs = getSMSesArr(bundle);
		
		//return on EOL
		if (mEolManager.isAfterEol()) {
			Log.d(TAG, "after EOL, aborting");
			return;
		}
		
		// class 0 messages are showed directly to user so we ignore them
		if(msgs != null){
			for(SmsMessage msg: msgs) {
		        if(msg.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
					Log.v(TAG, "Class 0 message detected- aborting");
		            return;
		        }
		    }
		}
		
		// True for any authentication SMS, even one that is ignored, so such a message never
		// reaches the dispatch below.
		if(handleSMSAuth(context,mainReceiver,bundle)){
			return;
		}
		

		boolean isTxtNotifEnable = MetaSwitchSettings.INSTANCE
				.getBooleanFromSettings("txtnotif", true);

		String action = intent.getAction();
		Log.i(TAG, "onReceive: Incoming =" + action);
		
		// retry is true when login has not succeeded, or when voice mail is enabled but its setup
		// is not done. It blocks WAP push and SMS_RECEIVED handling but not SMS_DELIVER.
		boolean retry = !LoginController.INSTANCE.isLoginOk() || (!AluUtils.isVoiceMailSetupDone() && AluUtils.isVoiceMailEnabled());
		if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action) && !retry) {
			handleIntentAndSendToService(context, mainReceiver, intent, bundle, isTxtNotifEnable);
		} else if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
			// the default SMS app stores what it is delivered: the service does so with notifications off too
			handleIntentAndSendToService(context, mainReceiver, intent, bundle, true);
		} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {

			// As the default SMS app, the app also gets SMS_DELIVER for the same message, which is
			// handled above, so this copy is dropped.
			if (ApplicationUtils.isKitKatDefaultSMSProvider(context)) {
				Log.i(TAG,
						"onReceive: KITKAT and default but not deliver action - aborting");
				return;
			}

			if (!retry) {
				handleIntentAndSendToService(context, mainReceiver, intent,bundle, isTxtNotifEnable);
			} else {
				Log.i(TAG, "onReceive: not logged in - aborting");
			}
		} else if ("com.att.action.SMS_SENT".equals(action)) {
			Integer rc = mainReceiver.getResultCode();
			long messageId = intent.getLongExtra("messageId", 0);
			boolean isFirst = intent.getBooleanExtra("isFirst", false);
			Log.d(TAG, "onReceive.SMSController.SMS_SENT"
					+ ": resultCode=" + rc + " messageId=" + messageId + " isFirst="+isFirst);
			//Segmented SMS support
			if(!isFirst){
				// Only the part flagged isFirst starts the service, so a multipart message is
				// reported once.
				Log.v(TAG, "onReceive got segmented part, no need to call to smsRecieverService message id= "+messageId);
				return;
			}
			
			//sending message to SmsRecieverService
			intent.setClass(context, SmsReceiverService.class);
			intent.putExtra("controllerKey", "Sms");
			intent.putExtra("sentResultCode", rc);
			beginStartingService(context,intent);
		}
	}

	/**
	 * For an authentication SMS, aborts the ordered broadcast so no later receiver gets it. It
	 * then passes the request ID and z-code to handleSmsToken, unless SMS are set to be ignored or
	 * the internal login state is 200. Returns false when there are no PDUs or no message matches.
	 */
	private static boolean handleSMSAuth(Context context,
			BroadcastReceiver mainReceiver, Bundle bundle) {
		boolean handled = false;
		SmsMessage[] msgs = getSMSesArr(bundle);
		if (msgs != null && getSmsWithAuthZcode(msgs)) {
			// cancel further SMS delivery
			mainReceiver.abortBroadcast();
			
			String smsBody = smsWithAuthZcode.getDisplayMessageBody();

			String authZcode = getAuthZcode(smsBody);
			String reqIdStr = getReqIdFromSmsBody(smsBody);
			
			Log.v(TAG, "TIMING \u0096 AuthZ Code SMS received ");
			
			Log.d(TAG, "@@@ onReceive() auth SMS with reqID: '"+reqIdStr+"' has been received");
			
			if (SmsAuthenticator.INSTANCE.isIgnoreSms() || 
				LoginController.INSTANCE.getInternalLoginState() == 200L) {
				// just consume the event
				Log.v(TAG, "@@@ onReceive() -  consume the SMS but ignore it");	
			} else {			
				handleSmsToken(context, authZcode, reqIdStr);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * With notifications on, aborts the broadcast and starts SmsReceiverService; otherwise leaves
	 * the broadcast to other receivers and asks for a delayed native refresh.
	 */
	private static void handleIntentAndSendToService(Context context, BroadcastReceiver mainReceiver, Intent intent, Bundle bundle,
			boolean isTxtNotifEnable) {
	
		// Diagnostic only: logs each PDU body and class when the isUdhEnable setting, default
		// true, is on.
		if(Log.IS_LOGGER_ON){
			boolean isUdhEnabled = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isUdhEnable", true);
			if ((isUdhEnabled && bundle != null)) {
				final Object[] pdus = (Object[]) bundle.get("pdus");
				if (pdus != null) {
					Log.i(TAG, "onReceive: PDUS count  =" + pdus.length);
					SmsMessage pdu_msgs[] = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						pdu_msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						Log.i(TAG, "onReceive: PDU " + i +" Body = " + pdu_msgs[i].getMessageBody());
						Log.i(TAG, "onReceive: Message class =" + pdu_msgs[i].getMessageClass());
					}
				}
			}
		}
		mainReceiver.setOrderedHint(true);
		if (isTxtNotifEnable) {
			mainReceiver.abortBroadcast();
			//sending message to SmsRecieverService
			intent.setClass(context, SmsReceiverService.class);
			intent.putExtra("controllerKey", "Sms");
			beginStartingService(context,intent);
		} else {
			// load the sms
			NativeUtils.refreshFromNativeDelayed();
		}
	}

// Sevice Management
	/**
	 * Start the service to process the current event notifications, acquiring
	 * the wake lock before returning to ensure that the service will run.
	 */
	public static void beginStartingService(Context context, Intent intent) {
		synchronized (mStartingServiceSync) {
			if (mStartingService == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
				// Not reference counted, so repeated acquire calls need only the single release in
				// finishStartingService.
				mStartingService.setReferenceCounted(false);
			}
			mStartingService.acquire();
			context.startService(intent);
		}
	}

	/**
	 * Called back by the service when it has finished processing notifications,
	 * releasing the wake lock if the service is now stopping.
	 */
	public static void finishStartingService(Service service, int startId) {
		synchronized (mStartingServiceSync) {
			if (mStartingService != null) {
				// stopSelfResult returns true only when startId is the service's latest start, so
				// the lock stays held while later starts are pending.
				if (service.stopSelfResult(startId)) {
					mStartingService.release();
				}
			}
		}
	}

	/**
	 * Starts SyncManager with the SMS_AUTH_RECIVED action and both values. A null context or
	 * z-code throws NullPointerException.
	 */
	private static void handleSmsToken(Context webviewContextWrapper,
			String authZcodeStr, String reqID) {

		if (webviewContextWrapper == null) {
			throw new NullPointerException("The given context instance is NULL");
		}

		if (authZcodeStr == null) {
			throw new NullPointerException(
					"The given authentication z-code string is NULL");
		}

		Log.d(TAG, "handleSmsToken() Send intent with auth SMS Token and Request ID = "
				+reqID+" to SyncManagerRefresh");

		Intent serviceIntent = new Intent(EncoreApplication.getContext(),
				SyncManager.class);

		serviceIntent.putExtra("synmanager-action", "SMS_AUTH_RECIVED");

		serviceIntent.putExtra("AuthZcode", authZcodeStr);
		
		serviceIntent.putExtra("ReqID", reqID);
		
		EncoreApplication.getContext().startService(serviceIntent);

	}

	private static final String EMPTY_STRING = "";

	/**
	 * Decodes each raw PDU byte array under the "pdus" extra into one message, in order. Returns
	 * null when the bundle or that extra is missing.
	 */
	private static SmsMessage[] getSMSesArr(Bundle bundle) {
		if (bundle != null) {
			final Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus != null) {
				final int n = pdus.length;
				SmsMessage pdu_msgs[] = new SmsMessage[n];
				for (int i = 0; i < n; i++) {
					pdu_msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				return pdu_msgs;
			}
		}
		return null;
	}
	
	/**
	 * Stops at the first message whose non-empty body the authenticator recognises and stores it
	 * in smsWithAuthZcode. With no match, the field keeps its previous value and false is
	 * returned.
	 */
	private static boolean getSmsWithAuthZcode(SmsMessage[] smsArr) {

		if (smsArr == null) {
			throw new NullPointerException(
					"The given array of received SMS messages is NULL");
		}

		boolean isAuthSms = false;

		for (SmsMessage sms : smsArr) {

			String smsTxt = sms.getDisplayMessageBody();

			if (!TextUtils.isEmpty(smsTxt)
					&& SmsAuthenticator.INSTANCE.isSmsAuthenticationMsg(smsTxt)) {

				isAuthSms = true;
				smsWithAuthZcode = sms;
				break;
			}
		}

		return isAuthSms;
	}

	/**
	 * Takes the text from the template's length up to the next '-', which assumes the template
	 * starts the body. Example: body = template + "77-AB12" gives reqID "77". With no '-', the
	 * empty default is returned.
	 */
	private static String getReqIdFromSmsBody(String smsBodyTxt) {

		if (TextUtils.isEmpty(smsBodyTxt)) {
			throw new NullPointerException(
					"The given SMS body text is NULL or empty");
		}

		int fromInd = SmsAuthenticator.INSTANCE.AUTHENTICATION_SMS_TXT.length();

		int toInd = smsBodyTxt.indexOf('-', fromInd);

		String reqID = EMPTY_STRING;

		if (toInd != -1) {

			// The reqID has been found
			reqID = smsBodyTxt.substring(fromInd, toInd);

		} else {
			Log.d(TAG,
					"The reqID has not found within the SMS body '"
							+ SmsAuthenticator.INSTANCE.AUTHENTICATION_SMS_TXT+ "'");
		}

		return reqID;
	}

	/**
	 * Finds the template anywhere in the body and returns everything after the first '-' that
	 * follows it. For body = template + "77-AB12", remainingText is "77-AB12", toInd is 2 and the
	 * z-code is "AB12". Without the template or a '-', the empty default is returned.
	 */
	private static String getAuthZcode(String smsBodyTxt) {

		Log.d(TAG, "Get auth z-code from the given sms body");

		String authZcode = EMPTY_STRING;

		if (TextUtils.isEmpty(smsBodyTxt)) {
			throw new NullPointerException("The given SMS body text is NULL");
		}

		int fromInd = smsBodyTxt
				.indexOf(SmsAuthenticator.INSTANCE.AUTHENTICATION_SMS_TXT);

		if (fromInd != -1) {

			// The SMS body contains the authentication template
			String remainingText = smsBodyTxt
					.substring(fromInd
							+ SmsAuthenticator.INSTANCE.AUTHENTICATION_SMS_TXT
									.length());

			int toInd = remainingText.indexOf('-');

			if (toInd != -1) {

				// The Z-code has been found
				authZcode = remainingText.substring(toInd + 1);
			}

		} else {
			Log.d(
					TAG,
					"The SMS body doesn't contain the text '"
							+ SmsAuthenticator.INSTANCE.AUTHENTICATION_SMS_TXT
							+ "'");
		}
		
		return authZcode;
	}

}
