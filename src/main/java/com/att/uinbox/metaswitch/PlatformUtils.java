/*
 * Works out the subscriber's phone number (CTN) for MetaSwitch use and builds the app's launch
 * intent. The number comes from the SIM with a leading +1 or 1 removed, or from a simulated value
 * when that setting is on. getCTNforAuthZ compares it with the stored old SIM number to choose
 * between the fresh SIM number and the last verified one. All stored values are read through
 * MetaSwitchSettings.INSTANCE.
 */
package com.att.uinbox.metaswitch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.screen.ConversationListScreen;
import com.att.uinbox.mms.NetworkConnectivityManager;

public class PlatformUtils {

	private static String TAG = "PlatformUtils";		

	/**
	 * On the SIM path the result is never null: a missing TelephonyManager or an empty line number
	 * gives an empty string. A simulated value is returned as stored, with no country code
	 * removed.
	 */
	public static String getCTNFromSim() {	
		
		boolean simulate = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulateCtnCheckBox", false);
		String msisdnNum;
		if (simulate) {
			msisdnNum = MetaSwitchSettings.INSTANCE.getStringFromSettings("simulateCtn", "");
			Log.v(TAG, "Simulate ctn: " + msisdnNum);
		} else {
			TelephonyManager tMgr = (TelephonyManager)EncoreApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr == null) {	
				Log.v(TAG, "Can't get the MSISDN, can't get TelephonyManager service");
				msisdnNum = "";
			} else {

				Log.d(TAG, "getMsisdn.  trying to extract from SIM");	
				msisdnNum = tMgr.getLine1Number();
				msisdnNum = removeCodeCountryFromMSISDN(msisdnNum);
				if (TextUtils.isEmpty(msisdnNum)) {
					msisdnNum = "";
				}
			}
		}
		return msisdnNum;
	}
	
	/**
	 * Returns the SIM number when it differs from OLD_SIM_CTN, and otherwise the stored verified
	 * number, or null if none is stored. For example, old '5551234567' with SIM '5559876543'
	 * returns the SIM number, while equal numbers return the verified one.
	 */
	public static String getCTNforAuthZ() {
		String newCtn = getCTNFromSim();
		if (isChangedCtn(newCtn)) {
			Log.v(TAG, "AUTHZ : getCTNforAuthZ() returned changed CTN " + newCtn);
		} else {
			String verifiedCtn = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), null);
			if (!TextUtils.isEmpty(verifiedCtn)) {
				newCtn = verifiedCtn;
				Log.v(TAG, "AUTHZ : getCTNforAuthZ() returned verified CTN " + newCtn);
			} else {
				newCtn = null;
				Log.v(TAG, "AUTHZ : getCTNforAuthZ() returned null CTN");
			}
		}
		
		return newCtn;
	}
	
	/**
	 * In airplane mode this always reports no change, so getCTNforAuthZ falls back to the verified
	 * number.
	 */
	private static boolean isChangedCtn(String newCtn) {
		
		boolean changed = false;
		
		if (! NetworkConnectivityManager.isAirplaneModeOn()) {
			String oldCtn = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.OLD_SIM_CTN.name(), "");
			if (!oldCtn.equals(newCtn)) {
				changed = true;
			}
		}
		
		return changed;
	}
	
	
	/**
	 * Strips '+1', or else a single leading '1'; for example, '+15551234567' and '15551234567'
	 * both give '5551234567'. Null or empty input is returned unchanged.
	 */
	public static String removeCodeCountryFromMSISDN(String msisdnStr) {
		if (!TextUtils.isEmpty(msisdnStr)) {
			if (msisdnStr.startsWith("+1")) {
				Log.d(TAG, "The MSISDN number strat with +1");
				msisdnStr	= msisdnStr.substring(2);
			} else if (msisdnStr.startsWith("1")) {
				Log.d(TAG, "The MSISDN number strat with 1");
				msisdnStr	= msisdnStr.substring(1);
			}
		}
		return msisdnStr;
	}
	
	public static String getMyPhoneNumber() { // returned verified number when directory number is empty
		// Gives an empty string when neither a directory number nor a verified number is stored.
		String myPhoneNumber =  MetaSwitchSettings.INSTANCE.getStringFromSettings("DirectoryNumber", "");
		if (TextUtils.isEmpty(myPhoneNumber)) {
			myPhoneNumber = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), "");
		}
		return myPhoneNumber;
	}
	
	/**
	 * @param clearTopFlag - adds FLAG_ACTIVITY_CLEAR_TOP when the terms are accepted
	 */
	public static Intent getLaunchingIntent(Context context, boolean clearTopFlag) {
		Intent intent = null;
		// The intent is redirected to ConversationListScreen with its package cleared, and task
		// flags are set only once the terms are accepted. Any exception, such as a null launch
		// intent, makes the method return null.
		try {
			PackageManager pm = context.getPackageManager();
			intent = pm.getLaunchIntentForPackage(context.getPackageName());
			
		    boolean isTcAccepted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false);
			Log.d(TAG, "getLaunchingIntent IsTcAccepted=" + isTcAccepted);
			if (isTcAccepted == true) {
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | (clearTopFlag ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
			}
			
		    intent.setClass(context, ConversationListScreen.class); 
		    intent.setPackage(null);
		    
		} catch (Exception e) {
			Log.e(TAG, e);
			intent = null;
			
		}
		return intent;
	}
	
}
