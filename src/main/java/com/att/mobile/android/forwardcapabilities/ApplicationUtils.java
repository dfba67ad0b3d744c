package com.att.mobile.android.forwardcapabilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Telephony;
import android.widget.RemoteViews;

import com.google.android.mms.pdu.PduParser;

public class ApplicationUtils {

	/**
	 * API level of ICE_CREAM_SANDWICH_MR1
	 */
	public static final int ICE_CREAM_SANDWICH_MR1 = 15;
	
	/**
	 * API level of KITKAT
	 */
	public static final int KITKAT = 19;
	
	/**
	 * API level of LOLLIPOP_MR1
	 */
	public static final int LOLLIPOP_MR1 = 22;

	/**
	 * API level of LOLLIPOP
	 */
	public static final int LOLLIPOP = 21;
	
	@SuppressLint("NewApi")
	public static boolean isAppDefaultSMSProvider(Context context)
	{
		// Starts true so that below KitKat, where there is no default SMS app, every app counts as
		// the default.
		boolean isDefaultSMSApp = true;
		
		if(Build.VERSION.SDK_INT >= KITKAT) {			
			String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
			// A null package means no default is set, which counts as not being the default.
			if (defaultPackage == null || !defaultPackage.equals(context.getPackageName())) {
			    isDefaultSMSApp = false;
			}
		}
		
		return isDefaultSMSApp;
	}
	
	/**
	 * Check if the platform version is KitKat and above
	 * @return - true if the platform is KitKat version or above, false otherwise
	 */
	public static boolean isKitKatAndAbove() {
		return Build.VERSION.SDK_INT >= KITKAT;
	}
	
	/**
	 * Check if the platform version is Lollipop and above
	 * @return - true if the platform is Lollipop version or above, false otherwise
	 */
	public static boolean isLollipopAndAbove() {
		return Build.VERSION.SDK_INT >= LOLLIPOP;
	}
	
	/**
	 * Check if the platform version is Lollipop MR1 and above
	 * @return - true if the platform is Lollipop MR1 version or above, false otherwise
	 */
	public static boolean isLollipopMR1AndAbove() {
		return Build.VERSION.SDK_INT >= LOLLIPOP_MR1;
	}
	
	/**
	 * False below KitKat, unlike isAppDefaultSMSProvider, which returns true there.
	 */
	public static boolean isKitKatDefaultSMSProvider(Context context) {
		return isKitKatAndAbove() && isAppDefaultSMSProvider(context);
	}
	
	public static Intent getSetAsDefaultSmsApplicationIntent(Context context) {
		// ACTION_CHANGE_DEFAULT exists only from KitKat, so callers must check the version before
		// starting this intent.
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
		context.getPackageName());
		return intent;
	}
	
	@SuppressLint("NewApi")
	public static void setViewContentDescription(RemoteViews rv, int viewId, CharSequence cs) {
		// RemoteViews.setContentDescription exists only from API 15; on older builds the
		// description is skipped without an error.
		if (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH_MR1) {
			rv.setContentDescription(viewId, cs);
		}
	}

	/**
	 *  On Lollipop and above, true unless the current user is known to be the primary (serial 0) user.
	 *  Below Lollipop always false.
	 */
	@SuppressLint("NewApi")
	public static boolean shouldShowBlockSecondaryUserScreen(Context context){

		boolean isPrimaryUser = true;

		if(ApplicationUtils.isLollipopAndAbove()) {

			// Starts false so that a missing UserManager leaves the block screen showing.
			isPrimaryUser = false;
			UserHandle thisUser = Process.myUserHandle();
			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			if(userManager != null){
				long userSerialNumber = userManager.getSerialNumberForUser(thisUser);
				// Only serial number 0 counts as the primary user.
				isPrimaryUser = (0 == userSerialNumber);
			}

		}

		return !isPrimaryUser;

	}

	public static PduParser getPduParser(byte[] pduDataStream) {
		// From API 22 the content disposition is not parsed; older builds parse it, as their
		// one-argument form did.
		if (Build.VERSION.SDK_INT >= LOLLIPOP_MR1) {
			return new PduParser(pduDataStream, false);
		}
		else {
			return new PduParser(pduDataStream, true);
		}
	}
}
