/*
 * Drives the start of provisioning. It shows a welcome layout, a blank view or a progress gauge.
 * After a delay it reads the current login state and sends the user to the terms screen, MSISDN
 * entry, a not-ready screen, an error dialog or a result screen. Control enters through onResume,
 * which posts a delayed START_LOGIN_IN_BACKGROUND message to the activity's own Handler, and
 * handleMessage then calls routeAccordingToLoginState. When the state is not final, the gauge is
 * shown and LoginService is started, and its completion callback feeds routeAccordingToLoginState
 * again. A static running flag, the saved "isNotReadyYet" setting and a 30-second timeout runnable
 * are shared across these steps, and resetInnerState clears them together.
 */
package com.att.ui.tc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.AlertDlgInterface;
import com.att.ui.utils.Utils;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.login.LoginService;
import com.att.uinbox.login.OnLoginFinishedHandler;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;

/**
 * Registers itself as the Handler.Callback, so the delayed start message reaches handleMessage on
 * the thread that ran onCreate.
 */
public class TCContactingScreen extends EncoreActivity implements Handler.Callback {
	private static final String TAG = "TCContactingScreen";
	/**
	 * What-code of the delayed routing message. startDelayedLoginProcessIfNeeded posts it at most
	 * once at a time, and onPause removes it.
	 */
	private static final int START_LOGIN_IN_BACKGROUND = 0;
	private static final String lmURL = "http://www.messages.example/messages/";
	private Button bContinue, bLearnMore;
	private Handler mHandler;
	/**
	 * String resource id read from the "gaugetext" extra and shown by startGaugeScreen; getInt
	 * returns 0 when the extra is absent.
	 */
	private int gaugetext;
	public static final String SHOW_GAUGE = "show_gauge";
	/**
	 * Milliseconds before the first routing while the welcome view has not been shown yet; the
	 * delay is 0 once it has.
	 */
	private static final int WELCOME_VIEW_DELAY = 3000;
	private Runnable mNotReadyYetTimeoutRunnable;
	/**
	 * 30 000 ms after a background login starts, the not-ready check runs.
	 */
	private static final long SHOW_NOT_READY_YET_DELAY = 30*1000;
	private PowerManager pm;

	/**
	 * Static, so it outlives this activity instance and keeps a second LoginService start from
	 * happening; resetInnerState and the public setter clear it.
	 */
	private static boolean isLoginInBackroundRunning = false;
	public static void setLoginInBackroundRunning(boolean isLoginInBackroundRunning) {
		TCContactingScreen.isLoginInBackroundRunning = isLoginInBackroundRunning;
	}

	/**
	 * Set in onResume and cleared in onPause; the timeout runnable and handleMessage act only
	 * while it is true.
	 */
	private boolean bIsActivityInForeground = false;
	/**
	 * Once true, routing runs with no welcome delay and onCreate shows a blank view instead of the
	 * welcome layout.
	 */
	private boolean bIsWelcomeViewShown = false;
	private OnLoginFinishedHandler loginCompletedHandler = null;
	/**
	 * Set only when TCEnterMSISDN returns RESULT_OK; it makes isNeedToShowMsisdnScreen answer
	 * false unless the status is invalid credentials.
	 */
	private boolean bIsReturningFromMSISDN = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept so onPause can tell whether the pause came with the screen still on.
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Raised before anything else; onPause clears it only when the screen is on, and
		// onBackPressed clears it always.
		MetaSwitchSettings.setUserInProvisioningProcess(true); 
 
		super.onCreate(savedInstanceState);
		Bundle myExtras = getIntent().getExtras();
		gaugetext = myExtras.getInt("gaugetext");
		boolean showGauge = myExtras.getBoolean(SHOW_GAUGE, false);

		Log.i(TAG, "TCContactingScreen onCreate");

		// get values from settings
		if(ApplicationUtils.isKitKatAndAbove() && !ApplicationUtils.isAppDefaultSMSProvider(this)){
			// On KitKat and above, when the app is not the default SMS app, the welcome flag comes
			// from a saved setting (default false), so an already-seen welcome skips the 3 second
			// delay.
			bIsWelcomeViewShown = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isFirstSetAsDefaultSmsAppShown", false);
		}

		mHandler = new Handler(this);
		
		// Registered in loginInBackground and removed in onPause, so a login result is routed only
		// while this listener is registered.
		loginCompletedHandler = new OnLoginFinishedHandler() {

			@Override
			protected void loginCompleted(long loginResult) {
				routeAccordingToLoginState(loginResult);
			}
		};

		// Runs 30 s after loginInBackground; resetInnerState sets "isNotReadyYet" back to false,
		// so a login that has already finished shows nothing here.
		mNotReadyYetTimeoutRunnable = new Runnable() {

			@Override
			public void run() {
				if (bIsActivityInForeground) {//show not ready yet only if we are in front
					if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNotReadyYet", false)) {
						showNotReadyYetScreen();
					}
				}
				
			}
		};
		
		// A gauge when the extra asks for it, the welcome layout on a first run, and otherwise a
		// blank white view, because routing will follow with zero delay.
		if(showGauge){
			startGaugeScreen();
		}
		else{
			if(!isWelcomeViewShown()){
				setContentView(R.layout.tc_welcome_screen);
			}
			else{
				LinearLayout blankLinearLayout = new LinearLayout(this);
				blankLinearLayout.setBackgroundColor(Color.WHITE);
				setContentView(blankLinearLayout);
			}
		}
		
		// Zero resources turn off the enter transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The view is rebuilt on rotation: the gauge once the welcome phase is done, even if a
		// blank view was showing before, and the welcome layout otherwise.
		if (isWelcomeViewShown()) {
			startGaugeScreen();
		} else {
			setContentView(R.layout.tc_welcome_screen);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDlg alertDialog = null; 
		// The controller's fault string is cleared each time a dialog is created.
		TGuardController.INSTANCE.mFaultString= null;
		AlertDlg.Builder builder = new AlertDlg.Builder(TCContactingScreen.this);
		
		Log.i(TAG, "onCreateDialog "+id);

		switch (id) {
		// Incorrect user or password notice with only an OK button; the buttons just log, and
		// cancelling closes the activity through the listener set after the switch.
		case 35:
			alertDialog = builder
					.addBody(getString(R.string.incorrectUserPsw))
					.addPrimaryButton(getString(R.string.ok))
					.build();
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
				
				@Override
				public void handleSecondary2Button(View v, boolean status) {
					Log.d(TAG, "handleSecondary2Button");
				}
				
				@Override
				public void handleSecondary1Button(View v, boolean status) {
					Log.d(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean status) {
					Log.d(TAG, "handlePrimaryButton");
				}
			});
			
			break;
			
		case 36:
			// Marks the welcome phase done, so that when the user comes back from device settings
			// the next onResume routes at once.
			bIsWelcomeViewShown = true;
			alertDialog = new AlertDlg.Builder(TCContactingScreen.this,true)
			.addTitle(getString(R.string.modal_cannot_connect_header))
			.addBody(getString(R.string.modal_no_macro_body))
			.addPrimaryButton(getString(R.string.settings_btn))
			.addSecondaryButton1(getString(R.string.ATTExit))
			.build();
			
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean status) {
				}

				@Override
				public void handleSecondary1Button(View v, boolean status) {
					//provisioning
					LoginController.INSTANCE.resetStateToFirstLogin();
					// Both buttons reset the login controller to its first-login state and clear
					// the inner state before acting, so the next start begins a new provisioning
					// run.
					resetInnerState();
					//exit the app
					EncoreActivity.exit(TCContactingScreen.this);
				}

				@Override
				public void handlePrimaryButton(View v, boolean status) {
					Log.i(TAG, "start Data settings screen");
					// The activity stays open; on return, onResume posts the start message with
					// delay 0 because bIsWelcomeViewShown is true.
					dismissDialog(36);
					//provisioning
					LoginController.INSTANCE.resetStateToFirstLogin();
					resetInnerState();
					PlatformActivitiesFacade pf = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
					pf.startDeviceSettingsScreen(v.getContext());					
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(99);
					EncoreBaseActivity.exit(TCContactingScreen.this);
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		
		// Cancelling any dialog built here sets result 99 and exits the activity.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel alertDialog ");
				setResult(99);
				EncoreBaseActivity.exit(TCContactingScreen.this);
				
			}
		});
		
		return alertDialog;
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"TCContactingScreen onResume ");
		super.onResume();
		bIsActivityInForeground = true;
		launchEncoreApp();
		boolean showAppAccessDialog = showAppAccessDialog();
		// While the app-access dialog is showing, routing waits for a later onResume.
		if(!showAppAccessDialog){
			startDelayedLoginProcessIfNeeded();
		}
	}

	 /**
	  * The order of checks is significant: account deletion first, then terms, then MSISDN, then
	  * final status, and otherwise keep waiting. For example, status 0 with terms accepted and no
	  * MSISDN needed is not final, so the gauge appears and a background login starts.
	  */
	 private void routeAccordingToLoginState(long loginStatus) 
	 {
		 Log.i(TAG, "routeAccordingToLoginState "+loginStatus);

		 if(isAccountDeleted(loginStatus)){
			 Log.i(TAG, "acount deleted! - going to CCC");
				resetAndRouteAccordingToLoginFinalState(loginStatus);
		 }
		 // check if the terms and conditions were accepted.
		 else if (!isTcAcceptedInVersion()) {
			 Log.i(TAG, "!isTcAcceptedInVersion");
			 showTcTermConditionScreen();
			 finish();
		 }
		 // check if need to show enter MSISDN screen after the login
		 else if (isNeedToShowMsisdnScreen(loginStatus)) {
			 Log.i(TAG, "isNeedToShowMsisdnScreen");

			 // Invalid credentials also reset the controller to first login before asking for the
			 // MSISDN.
			 if(loginStatus == LoginConstants.TGuardTokenErrorCodes.INVALID_CREDENTIALS_201.getErrorCode()){
				//provisioning
				 LoginController.INSTANCE.resetStateToFirstLogin(true);
			 }
			 //we know that we need to ask for the MSISDN so we will not get an error dialog regardless of the result of the login
			 resetInnerState();
			 showEnterMSISDNScreen();			 
		 } 
		 // check if it was final login result
		 else if (isLoginStatusFinal(loginStatus)) {
			 Log.i(TAG, "isLoginStatusFinal = true");

			 resetAndRouteAccordingToLoginFinalState(loginStatus);
		 } 
		 else { 
			 // "isNotReadyYet" is true only after loginInBackground saved it and before
			 // resetInnerState cleared it.
			 if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNotReadyYet", false)) {
				 Log.i(TAG, "isLoginStatusFinal = false, IsNotReadyYet = true");
				 showNotReadyYetScreen();
			 } else {
				 
				 // just run loginInBackground 
				 Log.i(TAG, "LAST ELSE ");
				 // Gauge first, then the login; its result returns through loginCompletedHandler
				 // into this same method.
				 startGaugeScreen();
				 loginInBackground();
			 }
		 }
	}

	/**
	 * Clears the timer, flags and static running flag before routing, so any later run starts
	 * clean.
	 */
	private void resetAndRouteAccordingToLoginFinalState(long loginStatus){
		resetInnerState();
		routeAccordingToFinalLoginState(loginStatus);
	}
	
	private boolean isAccountDeleted(long loginStatus){
		return (LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE.getStatus() == loginStatus);
	}
	
	 private void showNotReadyYetScreen() {
		 Log.i(TAG, "displaying not ready yet screen");
		 Intent intent = new Intent();
		 intent.setClass(TCContactingScreen.this, TCNotReadyYet.class);
		 startActivity(intent);
	 }

	 private void routeAccordingToFinalLoginState(long loginStatus)
	 {
		 Log.i(TAG, "routeAccordingToFinalLoginState "+"loginStatus: "+loginStatus);
		 // Status 10001 shows dialog 36 and keeps the activity. Any other status is mapped by
		 // Utils to a screen class, and the activity finishes even when no class is mapped.
		 if(loginStatus == 10001L){
			 showDialog(36);
		 }
		 else{
			 // route according to errors codes:
			Class<?> clazz = Utils.getClassToTcContacting(loginStatus);
			Log.i(TAG, "clazz: "+clazz);
			if(clazz!=null){
				Intent intent = new Intent();
				intent.setClass(TCContactingScreen.this, clazz);
				startActivity(intent);
			}
		 	finish();
		 }		
	 }

	/**
	 * Registers the listener on every call, but saves "isNotReadyYet", posts the timeout and
	 * starts the service only when no run is marked active.
	 */
	private synchronized void loginInBackground() 
	{	
		LoginService.registerLoginListener(loginCompletedHandler);

		if (!isLoginInBackroundRunning) {
			MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", true, true);
			if (mHandler == null) {
				// A Handler created without a callback still delivers the posted runnable.
				mHandler = new Handler();
			}
			mHandler.postDelayed(mNotReadyYetTimeoutRunnable, SHOW_NOT_READY_YET_DELAY);
			Intent intent = new Intent("handle_login_action", null, TCContactingScreen.this, LoginService.class);
			startService(intent);
			isLoginInBackroundRunning = true;
		}
	}
	
	private void resetInnerState() {
			MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
			if (mHandler != null) {
				mHandler.removeCallbacks(mNotReadyYetTimeoutRunnable);
			}
			isLoginInBackroundRunning = false;
			bIsReturningFromMSISDN = false;
	}

	private boolean isLoginStatusFinal(long resStatus) 
	{
		// Status 0, an invalid authz code, not yet provisioned and the two retry statuses are
		// transient; every other value counts as final.
		return !(resStatus == 0
				||LoginConstants.TGuardTokenErrorCodes.INVALID_AUTHZ_CODE_201_2.getErrorCode() == resStatus
				||(resStatus == LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus()) 
				||(resStatus == LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus()) 
				||(resStatus == LoginConstants.NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		bIsActivityInForeground = false;
		// A pause caused by the screen turning off keeps the provisioning flag set.
		if(pm.isScreenOn()){
			MetaSwitchSettings.setUserInProvisioningProcess(false);
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mNotReadyYetTimeoutRunnable);
			// Drops the pending start, so the next onResume posts a fresh one with the current
			// delay.
			mHandler.removeMessages(START_LOGIN_IN_BACKGROUND);
		}
		LoginService.unRegisterLoginListenr(loginCompletedHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case IRequestCodes.TC_REQUEST_MSISDN: {
				Log.d(TAG, "Back from EnterMSISDN");
				if (resultCode == RESULT_OK) {
					// A cancelled MSISDN entry leaves the flag false, so the next routing may ask
					// for it again.
					bIsReturningFromMSISDN = true;
				}
			}
			break;
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	 public void onBackPressed() {
		
		Log.i(TAG, "onBackPressed");
		MetaSwitchSettings.setUserInProvisioningProcess(false);		

		// Opens the home screen and finishes; the welcome flag is set for this instance only.
		bIsWelcomeViewShown = true;
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(mHomeIntent);	
		super.onBackPressed();
		finish();
	 }
	
	private void startDelayedLoginProcessIfNeeded()
	{
		// Skips posting when a start is already queued, so repeated onResume calls cannot route
		// twice.
		if (!mHandler.hasMessages(START_LOGIN_IN_BACKGROUND)) {
			// First launch waits 3000 ms for the welcome view; later routing runs with delay 0.
			mHandler.sendEmptyMessageDelayed(START_LOGIN_IN_BACKGROUND, isWelcomeViewShown() ? 0 : WELCOME_VIEW_DELAY);
		}
	}
	

	private boolean isWelcomeViewShown() {
		return bIsWelcomeViewShown;
	}

	private void startGaugeScreen(){
		Log.i(TAG, "TCContactingScreen startGaugeScreen");
		setContentView(R.layout.tc_contacting_screen);
		TextView validatingtext = (TextView) findViewById(R.id.tcContactingText);
		validatingtext.setText(gaugetext);
		ProgressBar progress = (ProgressBar) findViewById(R.id.tcContactingGauge);
		progress.setVisibility(View.VISIBLE);
	}
	
	/** Check if the TC have been accepted in current version */
    private boolean isTcAcceptedInVersion() {
        // The default "0.0" converts to 0, which is below 10, so terms never saved count as not
        // accepted.
        String tcAcceptedInVersion = MetaSwitchSettings.INSTANCE.getStringFromSettings("tcAcceptedInVersion", "0.0");
        Log.d(TAG, "isTcAcceptedInVersion() " + "TC_VERSION=" + "1.0" + ", " + "TC_ACCEPTED_IN_VERSION" + "=" + tcAcceptedInVersion);
        // "1.0" gives 10 >= 10 and is accepted; "2.0" gives 20 and is accepted as well.
        boolean res = convertVersionToNumber(tcAcceptedInVersion) >= convertVersionToNumber("1.0");
        Log.d(TAG, "isTcAcceptedInVersion() returned " + res);
        return res;
    }

    /** Convert version string to number (1.0 to 10) */
    private int convertVersionToNumber(String version) {
        // Strips every dot and parses the digits, so "1.0" becomes 10; a non-numeric string throws
        // NumberFormatException.
        return Integer.parseInt(version.replace(".", ""));
    }

    /** Show term and condition screen. */
    private void showTcTermConditionScreen() {
        Log.d(TAG, "runTcTermConditionScreen(). Ts&Cs weren't accepted - show Ts&Cs screen");

        Intent intent = new Intent();
        intent.setClass(TCContactingScreen.this, TCTermConditionScreen.class);
    	startActivity(intent);
    }

    
    private boolean isNeedToShowMsisdnScreen(long loginStatus) {
        Log.i(TAG, "isNeedToShowMsisdnScreen()" + 
		    		" - bIsReturningFromMSISDN="+bIsReturningFromMSISDN +
		    		" isLoginInBackroundRunning="+isLoginInBackroundRunning + 
		    		"loginStatus="+ loginStatus);
        
        // only checked when not back from the MSISDN screen with no background login running, or on invalid credentials;
        // then shown if the MSISDN screen is forced and no CTN was verified yet, or if no CTN is known
        return (!bIsReturningFromMSISDN && !isLoginInBackroundRunning) || (loginStatus == LoginConstants.TGuardTokenErrorCodes.INVALID_CREDENTIALS_201.getErrorCode()) ?
        		(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("forceMediaIdScreenKey", false) && 
        		 MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), null)==null)?
        				 true : TextUtils.isEmpty(PlatformUtils.getCTNforAuthZ()) : false;
    }

    /** Start enter MSISDN screen */
    private void showEnterMSISDNScreen() {
        Log.d(TAG, "runEnterMSISDN(). MSISDN extraction failed - show enter MSISDN screen");
        Intent intent = new Intent();
        intent.setClass(TCContactingScreen.this, TCEnterMSISDN.class);
        // Started for a result, so onActivityResult receives TC_REQUEST_MSISDN with the outcome.
        startActivityForResult(intent, IRequestCodes.TC_REQUEST_MSISDN);
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		Log.i(TAG, "TCContactingScreen handleMessage " + msg.what);
		
		switch (msg.what) {
		case (START_LOGIN_IN_BACKGROUND):

			// Set even when in the background, so the next onResume posts with zero delay.
			bIsWelcomeViewShown = true;
			if (bIsActivityInForeground) {

				// route by the login state as it is after the welcome delay
				long loginStatus = LoginController.INSTANCE.getLoginState();
			    Log.i(TAG, "TCContactingScreen UIHandler.handleMessage() login status = " + loginStatus + " welcome screen UI is done = " + isWelcomeViewShown());		    					
				routeAccordingToLoginState(loginStatus);							
			}
			break;
		default:
			Log.i(TAG, "unknown message in UIHandler, code: " + msg.what);
			break;
		}
		
		// Always reports the message as handled.
		return true;
	}	
}
