/*
 * Base activity for the app's screens. Each resume runs a chain of checks on persisted
 * MetaSwitchSettings flags, login state and VVM state. The chain either sends the user to an
 * onboarding, T&C, provisioning or EOL screen, or marks this activity as the app's current one and
 * keeps sync running. onPause undoes that registration and schedules a comet-terminate alarm,
 * which the next successful resume cancels. launchEncoreApp decides whether the network is
 * reachable and stores a dialog id; showAppAccessDialog later reads it back and shows it through
 * onCreateDialog. The EncoreApplication singleton holds the state these activities share: the
 * current activity, audio mode, speaker and proximity.
 */
package com.att.encore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.DBUpgradeBusinessLogicListener;
import com.att.encore.ui.receiver.NotificationService;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.infra.utils.e164.E164;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.CommandUtils;
import com.att.ui.data.IRequestCodes;
import com.att.ui.data.UiConstants;
import com.att.ui.filter.ConversationFilter;
import com.att.ui.screen.AddContactDlg;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.AlertDlgInterface;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.screen.DBUpgradingScreen;
import com.att.ui.screen.EolScreen;
import com.att.ui.screen.GreetingRecordScreen;
import com.att.ui.screen.UpgradeVvmScreen;
import com.att.ui.tc.TCBlockSecondaryUser;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCContactingScreen;
import com.att.ui.tc.TCEnterMSISDN;
import com.att.ui.tc.TCSetAsDefaultSmsAppScreen;
import com.att.ui.tc.TCTermConditionScreen;
import com.att.ui.tc.TCTermConditionUpgradeScreen;
import com.att.ui.tc.TCVmAluSetup;
import com.att.ui.utils.AccessibilityUtils;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;
import com.att.uinbox.sim.SimManager;
import com.att.uinbox.syncmanager.CometManager;
import com.att.uinbox.syncmanager.MessageCounters;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;
import com.att.video.VideoConsts;
import com.att.video.VideoHandler;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for the application's activities.
 */
public class EncoreActivity extends EncoreBaseActivity implements DBUpgradeBusinessLogicListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Result code set before finishing when the app cannot be used. A caller's onActivityResult
     * turns it into isAppBlocked. That caller's onResume then finishes with the same code while
     * airplane mode is still on, so the result walks back through the activity stack.
     */
    public static final int RESULT_APP_BLOCKED = 99;
    /**
     * Set when the user cancels the set-as-default-SMS screen and home is launched. onPostResume
     * then skips re-showing that screen once and clears the flag.
     */
    protected boolean isLaunchingHome = false;
    /**
     * Recomputed on every activity result: true only when the result code was RESULT_APP_BLOCKED,
     * otherwise reset to false.
     */
    protected boolean isAppBlocked = false;
    private static final String TAG = "EncoreActivity";
    /**
     * Set after returning from the enter-MSISDN screen. Nothing in this class resets it, so this
     * instance never prompts for the MSISDN again from onResume.
     */
    private boolean isReturningFromMSISDN = false;
    /**
     * Set by onPause when the proximity sensor is held. The next onResume then skips its whole
     * flow once and clears the flag.
     */
    public boolean pausedOnProximityOn = false;
    /**
     * Each activity owns its own EolManager; onResume and onPause forward to it.
     */
    private EolManager mEolManager = new EolManager();

    /**
     * Key listener for blocking dialogs. It returns true for every key, so no key reaches the
     * dialog's default handling. Back finishes the app's current activity with RESULT_APP_BLOCKED.
     * It is static and looks that activity up at key time, so it keeps no activity reference of
     * its own.
     */
    private static class DlgOnKeyListener implements  DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // The current activity can be null, because onPause clears it; in that case Back
                // does nothing.
                EncoreActivity activity = EncoreApplication.getInstance().getCurrentActivity();
                if(activity != null) {
                    activity.setResult(RESULT_APP_BLOCKED);
                    activity.finish();
                }
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        // The setting defaults to false when absent, leaving E164 with its usual locale.
        boolean isNonAttSim = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox",false);
        if (isNonAttSim) {
            Log.v(TAG, "Set locale to Israeli locale");
            // Switches E164 number handling to the iw_IL locale through a static call, so the
            // change is not tied to this activity instance.
            E164.setLocale(new Locale("iw", "IL"));
        }

		// The return values are ignored; the log below reads the results back through Utils'
		// getDisplay* getters, so these calls are made for their effect on Utils.
		Utils.getScreenHeight(this);
		Utils.getScreenWidth(this);
		Utils.getDefaultDensity(this);
		Log.i(TAG, "=============" + "width=" + Utils.getDisplayWidth() + " height=" + Utils.getDisplayHeight()
				+ " density=" + Utils.getDisplayDensity());
    }

	/**
	 * Clears the notifications for the given conversation filter.
     *
     * @param conversationFilter the conversation filter type
     */
    public void clearNotification(int conversationFilter) {

        // Only a counter of at least 1 starts the service. For example, a counter of 0 for the
        // filter sends nothing.
        int counter = MessageCounters.getCounterByFilterType(this,conversationFilter);
        if (counter >= 1) {
            Log.d(TAG, "########conversationFilter =  " + conversationFilter);

            // An explicit intent to NotificationService carrying both the clear action and the
            // filter under "filter_type", so the service knows which conversations to clear.
            Intent intent = new Intent();
            intent.setAction("com.att.action.CLEAR_NOTIFICATION");
            intent.setClass(this, NotificationService.class);
            intent.putExtra("filter_type", conversationFilter);
            startService(intent);

            Log.d(TAG, "++++calling startService to ClearNotification " + ConversationFilter.print(conversationFilter));
        }
    }

    /**
     * Flips the app-wide speaker flag, then asks for transient audio focus on the voice-call
     * stream with this activity as the focus listener. onStop and onBackPressed give the focus up.
     */
    public void swapAudioSource() {
    	Log.d(TAG, "EncoreActivity.swapAudioSource()");
    	EncoreApplication encoreApp = EncoreApplication.getInstance();
    	Log.d(TAG, "EncoreActivity.swapAudioSource() before encoreApp.isApplicationSpeakerOn() = " + encoreApp.isApplicationSpeakerOn());

    	// A plain toggle: true becomes false and false becomes true, whatever the focus request
    	// returns afterwards.
    	encoreApp.setIsApplicationSpeakerOn(!encoreApp.isApplicationSpeakerOn());
    	
    	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	final int stream = AudioManager.STREAM_VOICE_CALL;
        final int focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

    	// The result, either granted or failed, is only logged; the speaker flag stays flipped
    	// even if focus is refused.
    	final int result = audioManager.requestAudioFocus(this, stream, focusType);
    	Log.d(TAG, "EncoreActivity.swapAudioSource() after encoreApp.isApplicationSpeakerOn() = " + encoreApp.isApplicationSpeakerOn());
    	Log.d(TAG, "EncoreActivity.swapAudioSource() ended result = " + result);    	
    }

	/**
	 * Schedules a refresh alarm if an initial sync with native is pending.
	 */
    protected void initiateSyncWithNativeIfNeeded() {
		// A stored start time of 0, which is also the default when the key is absent, means no
		// initial sync with native is pending.
		long timestamp = MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0L);
		//non zero means we need initial sync with native
		if (timestamp != 0L) {
			// A fixed delay: with now at 1,000,000 ms, the refresh alarm is set for 1,010,000 ms.
			long randSleepTime = System.currentTimeMillis() + 10000L;
			AlarmManagerMediator mediator = getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
			mediator.setRefreshAlarm(this, randSleepTime);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // One builder is shared by most cases; the video-plugin case builds its own.
        AlertDlg.Builder builder = new AlertDlg.Builder(this);        
        // Final copy of the id so the anonymous button handlers can dismiss the same dialog.
        final int dlgId = id;
        AlertDlg alertDialog = null;
        
	    Log.i(TAG, TAG + ".onCreateDialog " + dlgId);


        // Any id without a case leaves alertDialog null and falls through to super.onCreateDialog.
        switch(dlgId) {
        // Settings dismisses the dialog and opens device settings. Exit and cancel both set
        // RESULT_APP_BLOCKED and exit the app, so callers see the block.
        case AlertDlg.DLG_AIRPLANE_MODE_ON:
		    alertDialog  = builder.addTitle(getString(R.string.airplane_mode_title))
			        .addBody(getString(R.string.airplane_mode_text))
                .addPrimaryButton(getString(R.string.settings_btn))
			        .addSecondaryButton1(getString(R.string.ATTExit))
			        .build();
		    alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
			    @Override
                public void handleSecondary1Button(View v, boolean isChecked) {
			        setResult(RESULT_APP_BLOCKED);
				    exit(EncoreActivity.this);
			    }
			    @Override
                public void handleSecondary2Button(View v, boolean isChecked) {
			    }
			    @Override
                public void handlePrimaryButton(View v, boolean isChecked) {
                    dismissDialog(dlgId);
                    PlatformActivitiesFacade platformActivities = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                    platformActivities.startDeviceSettingsScreen(v.getContext());
			    }
		    });
		    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialogInterface) {
			        setResult(RESULT_APP_BLOCKED);
			        exit(EncoreActivity.this);
			    }
		    });
		    break;

        // Exit here only finishes this activity, without a result code, while cancel sets
        // RESULT_APP_BLOCKED and exits. This case returns at once, so the
        // setCanceledOnTouchOutside(false) below is not applied to it.
        case AlertDlg.DLG_NO_OR_UNCONNECTABLE_WIFII:
		    alertDialog  = builder.addTitle(getString(R.string.modal_cannot_connect_header))
			        .addBody(getString(R.string.modal_no_wifii_body))
                .addPrimaryButton(getString(R.string.settings_btn))
			        .addSecondaryButton1(getString(R.string.ATTExit))
			        .build();
		    alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
			    @Override
                public void handleSecondary1Button(View v, boolean isChecked) {
                    finish();
			    }
			    @Override
                public void handleSecondary2Button(View v, boolean isChecked) {
			    }
			    @Override
                public void handlePrimaryButton(View v, boolean isChecked) {
                    dismissDialog(dlgId);
                    PlatformActivitiesFacade platformActivities = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                    platformActivities.startDeviceSettingsScreen(v.getContext());
			    }
		    });
		    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialogInterface) {
				    setResult(RESULT_APP_BLOCKED);
				    exit(EncoreActivity.this);
			    }
		    });
		    return alertDialog;
            
        // Only one button: Exit and cancel both set RESULT_APP_BLOCKED and exit.
        case AlertDlg.DLG_NO_SIM:
		    alertDialog  = builder.addTitle(getString(R.string.modal_no_sim_header))
			        .addBody(getString(R.string.modal_no_sim_body))
			        .addPrimaryButton(getString(R.string.ATTExit))
			        .build();
		    alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
			    @Override
                public void handleSecondary1Button(View v, boolean isChecked) {
			    }
			    @Override
                public void handleSecondary2Button(View v, boolean isChecked) {
			    }
			    @Override
                public void handlePrimaryButton(View v, boolean isChecked) {
                    setResult(RESULT_APP_BLOCKED);
                    exit(EncoreActivity.this);
			    }
		    });
		    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialogInterface) {
                    setResult(RESULT_APP_BLOCKED);
                    exit(EncoreActivity.this);
			    }
		    });
		    break;

        // Informational only, with a dismiss button and no handlers attached here.
        case AlertDlg.DLG_MESSAGE_DELIVERY_FAILED:
            alertDialog = builder.addTitle(getString(R.string.warning_title)).addBody(getString(R.string.message_delivery_failed)).addPrimaryButton(getString(R.string.btn_dismiss)).build();
            break;

        // Uses its own builder, and the body string is parsed as HTML. Continue simply dismisses
        // the dialog.
        case AlertDlg.DLG_VIDEO_PLUGIN_INSTALLED:
                AlertDlg.Builder videoSuccessfullyInstalledBuilder = new AlertDlg.Builder(this);
	            AlertDlg videoSuccessfullyInstalled = videoSuccessfullyInstalledBuilder.addTitle(getString(R.string.videoPluginInstallSuccessfully))
                                                     .addBody(Html.fromHtml(getString(R.string.videoPluginInstallSuccessfullyBody)))
                                                     .addPrimaryButton(getString(R.string.continueText))
                                                     .build();
	            videoSuccessfullyInstalled.setAlertDlgInterface(new AlertDlgInterface() {
	                @Override
		            public void handleSecondary1Button(View v, boolean isChecked) {
			        }
	                @Override
		            public void handleSecondary2Button(View v, boolean isChecked) {
			        }
		            @Override
		            public void handlePrimaryButton(View v, boolean isChecked) {
                        dismissDialog(dlgId);
                }
            });
            alertDialog = videoSuccessfullyInstalled;
            break;
        // The builder attaches DlgOnKeyListener, so Back finishes the current activity as blocked
        // instead of closing the dialog; Continue only dismisses it.
        case AlertDlg.DLG_VOICE_RESOURCES_NOT_AVAILABLE:
            alertDialog = builder.addTitle(getString(R.string.voiceOccupiedTitle)).addBody(Html.fromHtml(getString(R.string.voiceOccupied)))
                    .addPrimaryButton(getString(R.string.continueText)).addOnKeyListener(new DlgOnKeyListener()).build();
            alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
                @Override
                public void handleSecondary1Button(View v, boolean isChecked) {
                }

                @Override
                public void handleSecondary2Button(View v, boolean isChecked) {
                }

                @Override
                public void handlePrimaryButton(View v, boolean isChecked) {
                    dismissDialog(dlgId);
                }
            });
            break;
        // Cancellable variant: the Cancel button, cancelling and Back all just finish this
        // activity, with no blocked result, so callers do not start the blocked chain.
        case AlertDlg.DLG_NO_OR_UNCONNECTABLE_WIFII_CANCALLABLE:
            alertDialog  = builder.addTitle(getString(R.string.modal_cannot_connect_header))
                .addBody(getString(R.string.modal_no_wifii_body))
                .addPrimaryButton(getString(R.string.settings_btn))
                .addSecondaryButton1(getString(R.string.cancel))
                .build();
            alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
                @Override
                public void handleSecondary1Button(View v, boolean isChecked) {
                    finish();
                }
                @Override
                public void handleSecondary2Button(View v, boolean isChecked) {
                }
                @Override
                public void handlePrimaryButton(View v, boolean isChecked) {
                    dismissDialog(dlgId);
                    PlatformActivitiesFacade platformActivities = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                    platformActivities.startDeviceSettingsScreen(v.getContext());
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Acts only on key-up, so one Back press calls finish once from here.
                    // Returning false lets the dialog's normal Back handling run as well.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        finish();
                    }
                    return false;
                }
            });
            break;
        }

        // Every dialog reaching this point can't be cancelled by touching outside it.
        if(alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Without accessibility on, this does nothing.
     */
    public void showMessageDeliveryFailedDialog() {
        boolean isAccessibilityOn = AccessibilityUtils.isAccessibilityActivated();
        if (isAccessibilityOn) {
            showDialog(AlertDlg.DLG_MESSAGE_DELIVERY_FAILED);
        }
    }

    @Override
    protected void onStop() {
        // Refreshes the widget first. Audio cleanup then needs three things: the app is in its own
        // audio mode, the app's current activity (not necessarily this one) is not the greeting
        // recorder, and the proximity sensor is not held. Only then is focus abandoned and the
        // device audio mode restored.
        super.onStop();
        EncoreApplication.upDateVisibleWidget();
        EncoreApplication encoreApp = EncoreApplication.getInstance();

        if(encoreApp.isCurrentlyApplicationAudioMode()) {
        	if(!(encoreApp.getCurrentActivity() instanceof GreetingRecordScreen)) {
        		if(!encoreApp.isProximityHeld()) {
        			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(this);
                    EncoreApplication.getInstance().restoreDeviceAudioMode();        		        			
        		}        	    	
        	}
        }    	
    }

    /**
     * Shows nothing; it only stores two settings that showAppAccessDialog reads later. With
     * airplane mode on: no session gives the airplane dialog; a session without a token gives the
     * no-Wi-Fi dialog; a session with a token stays accessible. With airplane mode off, only
     * devices below Android 5.1 check the SIM.
     */
    public void launchEncoreApp()
    {
	    Log.i(TAG, "lanchEncoreApp");
        // -1 stands for no dialog to show.
        int tempAppAccessDialog = -1;
        boolean isNetworkAccessible = true;
        boolean isAirplaneModeOn = NetworkConnectivityManager.isAirplaneModeOn();
        boolean hasSessionId = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null) != null;
        boolean isTokenDeleted = MetaSwitchSettings.INSTANCE.getStringFromSettings("Token", null) == null;
	    Log.i(TAG, "isAirplaneModeOn " + isAirplaneModeOn + " hasSessionId " + hasSessionId + " tokenDeleted " + isTokenDeleted);
        if(isAirplaneModeOn) {
            if(!hasSessionId) {
                tempAppAccessDialog = AlertDlg.DLG_AIRPLANE_MODE_ON;
                isNetworkAccessible = false;
            }
            else{
                if(isTokenDeleted){
                    tempAppAccessDialog = AlertDlg.DLG_NO_OR_UNCONNECTABLE_WIFII;
                    isNetworkAccessible = false;
                }
            }
        }
        else if(!ApplicationUtils.isLollipopMR1AndAbove()) {
            SimManager simMng = SimManager.getInstance(this);
            int simState = simMng.getSimState();
	        Log.i(TAG, "simState : " + simState);
            // With no SIM, a missing session gives the no-SIM dialog, and a session with a deleted
            // token gives the no-Wi-Fi dialog.
            if(simState == TelephonyManager.SIM_STATE_ABSENT) {
	            Log.i(TAG, "no sim ");
                if(!hasSessionId) {
                    tempAppAccessDialog = AlertDlg.DLG_NO_SIM;
                    isNetworkAccessible = false;
                }
                else {
                    if(isTokenDeleted){
                        tempAppAccessDialog = AlertDlg.DLG_NO_OR_UNCONNECTABLE_WIFII;
                        isNetworkAccessible = false;
                    }
                }
            }
            else {
	            Log.i(TAG, "sim inserted ");
                String imsi = simMng.getUniqueSimId();
                // Waits when the SIM is not ready, or is ready but reports an empty unique id. The
                // state returned by waitReadySim is checked again below.
                if(simState != TelephonyManager.SIM_STATE_READY || ((simState == TelephonyManager.SIM_STATE_READY) && android.text.TextUtils.isEmpty(imsi))) {
                    simState = simMng.waitReadySim();
                }
	            Log.i(TAG, "sim state after wait " + simState);
                if(simState != TelephonyManager.SIM_STATE_READY) {
                    tempAppAccessDialog = AlertDlg.DLG_NO_SIM;
                    isNetworkAccessible = false;
                }
                else {
                    // A ready SIM that fails validation starts the SIM-swap handling, but the
                    // network is still stored as accessible.
                    if(!simMng.isSimValid()) {
                        simMng.onSimSwapDetected();
                    }
                }
            }
        }
        // Both values are always written, so each run overwrites the previous decision.
        MetaSwitchSettings.INSTANCE.saveInSettings("isNetworkAccessible", isNetworkAccessible, false);
        MetaSwitchSettings.INSTANCE.saveInSettings("appAccessDialog", tempAppAccessDialog, true);
    }

    /**
     * Returns true only when the stored accessibility is false, the stored dialog id is positive
     * and the activity is not finishing; the dialog is then shown. If nothing was ever stored, the
     * defaults (true and -1) give false.
     */
    protected boolean showAppAccessDialog() {
        boolean result = true;
        boolean networkAccesible = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNetworkAccessible", true);
        if (!networkAccesible) {
	        Log.i(TAG, "No network login processes : network acessible is false. :(");
            final int dialogToShow = (int) MetaSwitchSettings.INSTANCE.getLongFromSettings("appAccessDialog", -1L);
            if ((dialogToShow > 0) && !isFinishing()) {
                showDialog(dialogToShow);
                return result;
            }
        }
        return false;
    }
    
    @Override
    protected void onResume() {
		super.onResume();
        // The EOL listener is set again on every resume, even when the proximity skip below
        // applies.
        mEolManager.onResume();
		mEolManager.setFixedPeriodListener(new EolManager.FixedPeriodListener() {
			@Override
			public void onFixedPeriodExpired() {
				showEolScreen();
			}
		});
        // A pause caused by the proximity sensor skips this whole flow once; see the else branch
        // at the end.
        if (!pausedOnProximityOn){

            boolean tcScreenShown = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isFirstSetAsDefaultSmsAppShown", false);
            // The flow continues only if the app is the default SMS app or the set-as-default
            // screen has already been shown; otherwise nothing else runs.
            if(ApplicationUtils.isAppDefaultSMSProvider(this) || tcScreenShown) {
                // The counterpart removal is in onPause. onDBUpgradeStarted can then redirect to
                // the upgrade screen.
                BusinessLogicReceiver.addDbBusinessLogicListener(this);
                // The checks run in priority order, and each redirect skips the rest: T&C
                // correction, then the T&C update, then everything else.
                if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNeedCorrection",false)) {
                    // running the T&C correction flow
                    Intent intent = new Intent();
                    intent.setClass(EncoreActivity.this, TCTermConditionUpgradeScreen.class);
                    startActivity(intent);
                    finish();
                } else if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("show_tc_update_to_18", false)) {
                    showTCUpdated();
                } else {
                    boolean loginOK = LoginController.INSTANCE.isExternalStatusLoginOk();
                    // The MSISDN prompt is considered only when all of these hold: not already on
                    // the contacting screen, no ATS token, T&C accepted, not back from the prompt,
                    // and no local CTN.
                    if ((!(this instanceof TCContactingScreen))
                            && !MetaSwitchSettings.INSTANCE.isATSTokenExist()
                            && (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false))
                            && !isReturningFromMSISDN
                            && TextUtils.isEmpty(PlatformUtils.getCTNforAuthZ())) //skip when a local ctn exists
                    {
                        boolean showCtn = !TextUtils.isEmpty(MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null));
                        boolean isCtnPrompt = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("userEnterCtn", false);
                        // The prompt opens only if no CTN was sent, the user was never prompted,
                        // and login is OK. It then returns before any later check runs.
                        if (!showCtn && !isCtnPrompt && loginOK) {
                            Log.d(TAG, "runEnterMSISDN(). MSISDN extraction failed - show enter MSISDN screen");
                            Intent intent = new Intent();
                            intent.setClass(EncoreActivity.this, TCEnterMSISDN.class);
                            intent.putExtra("enterMSISDNInvokedFromSteadyState", true);
                            // onActivityResult handles this request code by setting
                            // isReturningFromMSISDN and userEnterCtn, which stops repeat prompts.
                            startActivityForResult(intent, IRequestCodes.RETURN_FROM_ENTER_MSISDN_REQ_CODE);
                            return;
                        }
                    }

                    // Logged in but not yet provisioned clears the not-ready flag.
                    boolean isProvisioned = NimbusProvisioningUtils.isProvisioned();
                    if (loginOK && !isProvisioned) {
                        MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
                    }

                    // Unless a debuggable build sets skipVvmDiscovery, VVM must be TRUE to pass.
                    // FALSE redirects to UpgradeVvmScreen and returns, even when this already is
                    // that screen. Any other value is logged and the flow continues.
                    if (!(EncoreApplication.isDebuggable() && MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
                            "skipVvmDiscovery", false))
                            && VvmUtils.getIsVvmAttmEnabled() != VvmUtils.IsVvmAttmEnabled.TRUE) {
                        if (VvmUtils.getIsVvmAttmEnabled() == VvmUtils.IsVvmAttmEnabled.FALSE) {
                            Log.d(TAG, "onResume: VVM is NOT ATTM-enabled");
                            if (!(this instanceof UpgradeVvmScreen)) {
                                Log.d(TAG, "onResume: Start UpgradeVvmScreen");
                                Intent intent = new Intent();
                                intent.setClass(EncoreActivity.this, UpgradeVvmScreen.class);
                                startActivity(intent);
                                finish();
                            }
                            return;
                        }
                        Log.d(TAG, "onResume: IsVvmAttmEnabled was not calculated yet....");
                    }

                    Log.i(TAG, "onResume  isAppInForeground " + EncoreApplication.isAppInForeground() + " blocked " + isAppBlocked);
                    // A blocked activity finishes with the same code only while airplane mode is
                    // on; otherwise this resume does nothing more.
                    if (isAppBlocked) {
                        if (NetworkConnectivityManager.isAirplaneModeOn()) {
                            setResult(RESULT_APP_BLOCKED);
                            finish();
                        }
                    } else {
                        // app is in foreground.. mark current activity.
                        EncoreApplication.getInstance().setCurrentActivity(this);
                        EncoreApplication.setCometEnabled(true);
                        EncoreApplication.getInstance().registerContentObserverIfChanged();

                        // Runs on every resume and shows a dialog not managed by showDialog. Its
                        // button exits the app, and the resume flow continues behind it.
                        long internal_memory_left = Utils.getPhoneMemoryFreeSpace();
                        if (internal_memory_left < UiConstants.MIN_PHONE_MEMORY) {
                            Log.e("*** internal phone disc space is " + internal_memory_left + " under min 1M");
                            AlertDlg.Builder builder = new AlertDlg.Builder(this);
                            AlertDlg alertDialog = builder.addTitle(getString(R.string.phone_memory_full_title)).addBody(getString(R.string.phone_memory_full_msg)).addPrimaryButton(getString(R.string.phone_memory_full_btn_txt)).build();

                            alertDialog.setAlertDlgInterface(new AlertDlgInterface() {
                                @Override
                                public void handleSecondary1Button(View v, boolean isChecked) {
                                }

                                @Override
                                public void handleSecondary2Button(View v, boolean isChecked) {
                                }

                                @Override
                                public void handlePrimaryButton(View v, boolean isChecked) {
                                    exit(EncoreActivity.this);
                                }
                            });
                            alertDialog.show();
                        }

                        Log.i(TAG, "======  on resume current : " + this.getClass().getName());

                        // Once airplane mode has lasted longer than LoginController allows, the
                        // airplane dialog is shown instead of the login branches.
                        if (!LoginController.INSTANCE.validateAirplaneModeTime() && !isFinishing()) {
                            Log.w(TAG, "airplane mode more than allowed - exit application");
                            showDialog(AlertDlg.DLG_AIRPLANE_MODE_ON);
                        } else {

                            boolean isWasCongratsDisplayed = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("wasCongratulationsDisplayed", false);
                            Log.i(TAG, "onResume loginOK? (and not freeze):" + LoginController.INSTANCE.isLoginOk() + " congratulation displayed: " + isWasCongratsDisplayed +
                                    " isUserInProvisioningProcess " + MetaSwitchSettings.isUserInProvisioningProcess());

                            // loginOK was read earlier in this method and is reused here, not read
                            // again.
                            if (loginOK ) {
                                MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);

                            }
                            // The provisioning flag is set before the contacting screen starts, so
                            // later resumes don't start it again. onPause clears the flag.
                            if ((!loginOK) && !MetaSwitchSettings.isUserInProvisioningProcess()) {
                                if (!(this instanceof TCContactingScreen)) {
                                    Log.i(TAG, "onResume Start TCContactingScreen");
                                    MetaSwitchSettings.setUserInProvisioningProcess(true);
                                    Intent intent = new Intent(getApplicationContext(), TCContactingScreen.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                    intent.putExtra("gaugetext", R.string.tcValidatingGaugeText);
                                    startActivity(intent);
                                }
                            } else if (loginOK && AluUtils.isSetupVoiceMailAllowed()) {
                                // we are externally validated, however user is coming back for VM setup
                                if (!(this instanceof TCVmAluSetup)) {
                                    Log.i(TAG, "onResume Start TCVmAluSetup for ALU setup");
                                    Intent intent = new Intent(getApplicationContext(), TCVmAluSetup.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                    intent.putExtra("gaugetext", R.string.tcContactingGaugeText);
                                    startActivity(intent);

                                }
                            } else if (loginOK) {

                                // The congratulations screen takes priority once, while the stored
                                // flag says it was never displayed; this activity then finishes.
                                if ((!(this instanceof TCVmAluSetup)) && (!isWasCongratsDisplayed)) {
                                    Log.i(TAG, "TCCongratulationsScreen is shown");
                                    Log.i(EncoreActivity.TAG, "onResume showing congrats");
                                    Intent i = new Intent(this, TCCongratulationsScreen.class);
                                    startActivity(i);
                                    finish();
                                } else {
                                    // A missing VIDEO_STATUS defaults to NO_PROVISION, which
                                    // starts video provisioning.
                                    long videoStatus = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS", VideoConsts.VideoStatus.NO_PROVISION.ordinal());
                                    if (videoStatus == VideoConsts.VideoStatus.NO_PROVISION.ordinal()) {
                                        Log.i(TAG, "onResume Provision_in_Progress");
                                        VideoHandler.getInstance().callProvisionUserDevice();
                                    }

                                    // Cancels the alarm onPause set 300000 ms ahead, so returning
                                    // within that window keeps comet running.
                                    AlarmManagerMediator mediator = getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
                                    mediator.cancelCometTerminateAlarm(this);

                                    // Off unless a subclass overrides isToInvokeRefreshUponResume.
                                    // The CometManager.getInstance() result is unused, so it is
                                    // called for its effect before the refresh service starts.
                                    if (isToInvokeRefreshUponResume()) {
                                        CometManager.getInstance();
                                        Intent intent2 = new Intent("com.att.action.REFRESH", null, this, SyncManagerRefresh.class);
                                        intent2.putExtra("synmanager-action", "REFRESH");
                                        startService(intent2);
                                    }

                                    // The EOL check runs last on the fully logged-in path; the
                                    // listener set above covers expiry while the screen is open.
                                    if (mEolManager.shouldShowMessage()) {
                                        showEolScreen();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "we are not the default SMS provider and user didnt see TCSetAsDefaultSmsProvider screen - aborting onResume()");
            }
        }
		else
			pausedOnProximityOn = false;
    }

	/**
	 * Never restarts the EOL screen from itself. It starts the screen only if it was shown before
	 * or this is the conversation list, and records that it has been shown. So the first display
	 * always comes from the conversation list.
	 */
	private void showEolScreen() {
		if (this instanceof EolScreen) {
			Log.d(TAG, "showEolScreen(), already in " + EolScreen.class.getSimpleName());
		} else if (mEolManager.isMessageEverShown() || (this instanceof ConversationListScreen)) {
			mEolManager.messageHadShown();
			startActivity(EolScreen.getIntent(this));
		} else {
			Log.d(TAG, "showEolScreen(), waiting for " + ConversationListScreen.class.getSimpleName() + " in order show the " + EolScreen.class.getSimpleName());
		}
	}

	/**
	 * Hook for subclasses; the base class never refreshes on resume.
	 */
	protected boolean isToInvokeRefreshUponResume() {
        return false;
    }

    @Override
    protected void onPostResume() {
		Log.i(TAG, "onPostResume()");
        super.onPostResume();
        boolean isKitKatAndDefault = ApplicationUtils.isKitKatAndAbove();
        if (isKitKatAndDefault) {
		    Log.i(TAG, "KitKat and above code");
            boolean allDefaultKitKat = ApplicationUtils.isAppDefaultSMSProvider(this);
            boolean loginOK = LoginController.INSTANCE.isExternalStatusLoginOk();
            // This value already includes loginOK, so the combined check below is true only when
            // both hold.
            boolean isWasCongratsDisplayed = loginOK && MetaSwitchSettings.INSTANCE.getBooleanFromSettings("wasCongratulationsDisplayed", false);
            boolean isExternallyLoggedInAndCongatsDisplayed = (loginOK && isWasCongratsDisplayed);
		    Log.i(TAG, "isKitKatAndDefault = " + allDefaultKitKat + " isExternallyLoggedInAndCongatsDisplayed = " + isExternallyLoggedInAndCongatsDisplayed);

            // Returns without clearing isLaunchingHome. The flag is cleared only on a pass where
            // the screen is not shown, so the suppression set after a cancel lasts exactly one
            // post-resume.
            if ((!allDefaultKitKat) && isExternallyLoggedInAndCongatsDisplayed && !isLaunchingHome) {
                showSetAsDefaultSmsProviderScreen();
                return;
            }
        }
        isLaunchingHome = false;
    }

    protected void showTCBlockSecondaryUser() {
        Intent intent = new Intent(this, TCBlockSecondaryUser.class);
        startActivity(intent);
    }

    protected void showSetAsDefaultSmsProviderScreen() {
        Intent intent = new Intent(this, TCSetAsDefaultSmsAppScreen.class);
        // The result comes back through onActivityResult to onBackFromSADScreen.
        startActivityForResult(intent, IRequestCodes.TC_REQUEST_CODE_SET_AS_DEFAULT_APP_FROM_ENCORE_ACTIVITY);
    }

    protected void showTCUpdated() {
        Intent intent = new Intent(this, TCTermConditionScreen.class);
        // The "accept_to_18" extra opens the T&C screen in update mode; this activity stays open.
        intent.putExtra("accept_to_18", true);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The EOL pause is always forwarded, even when the proximity sensor is held.
        mEolManager.onPause();

		// While the proximity sensor is held, the activity stays current and registered, and only
		// the flag is set for onResume.
		if(!EncoreApplication.getInstance().isProximityHeld()) {
            BusinessLogicReceiver.removeDbBusinessLogicListener(this);

            EncoreApplication.getInstance().setCurrentActivity(null);

            // Clearing this lets the next resume start the contacting screen again if login is
            // still not OK.
            MetaSwitchSettings.setUserInProvisioningProcess(false);

		   if(LoginController.INSTANCE.isLoginOk()) {
                try {
                    AlarmManagerMediator mediator = getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
                    // Comet is told to stop 300000 ms (5 minutes) after the pause unless a resume
                    // cancels the alarm; a failure is only logged.
                    mediator.setCometTerminateAlarm(this, System.currentTimeMillis() + 300000L);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }
        }
		else
			pausedOnProximityOn = true;
    }

	/**
	 * Empty hook for contact changes; subclasses supply the behaviour.
	 */
	public void onContactChanged() {
	}

	@Override
	public void onDetachedFromWindow() {
		// An IllegalArgumentException from the base detach is logged instead of crashing the app.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e);
		}
	}

	@Override
	public void onBackPressed() {
		// The speaker and audio are reset before super.onBackPressed, so they are restored before
		// the activity finishes.
		EncoreApplication.getInstance().resetApplicationSpeaker();
		if(EncoreApplication.getInstance().isCurrentlyApplicationAudioMode()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    audioManager.abandonAudioFocus(this);
		    EncoreApplication.getInstance().restoreDeviceAudioMode();
		}
		super.onBackPressed();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		isAppBlocked = false;
		// Any other result code clears an earlier block.
		if (resultCode == RESULT_APP_BLOCKED)
			isAppBlocked = true;

		if(requestCode == IRequestCodes.RETURN_FROM_ENTER_MSISDN_REQ_CODE) {
			isReturningFromMSISDN = true;
			MetaSwitchSettings.INSTANCE.saveInSettings("userEnterCtn", true, true);
		}

		// Cancelling the ALU login started from the menu disables voicemail ALU setup.
		if((requestCode == IRequestCodes.RUN_ALULOGIN_FROM_MENU) && (resultCode == Activity.RESULT_CANCELED)) {
			AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.DISABLED);
		}
		
		if(requestCode == IRequestCodes.TC_REQUEST_CODE_SET_AS_DEFAULT_APP_FROM_ENCORE_ACTIVITY) {
			Log.i(TAG, "Set as default result code: " + resultCode);
			onBackFromSADScreen(resultCode, imageReturnedIntent);
		}
	}

    /**
     * RESULT_CANCELED launches home and sets isLaunchingHome, so onPostResume does not re-show the
     * screen straight away. Result 3 starts the returned intent and finishes. Other codes do
     * nothing.
     */
    protected void onBackFromSADScreen(int resultCode, Intent imageReturnedIntent) {
        if (Activity.RESULT_CANCELED == resultCode) {
            isLaunchingHome = true;
            launchHome(this);
        } else if(resultCode == 3) {
            startActivity(imageReturnedIntent);
            finish();
		}
	}

    //Return true if the screen needs to use ContactObserver to listen to contact changes.
    public boolean isContactObserverOn() {
        return true;
    }

    @Override
    public void onDBUpgradeStarted() {
        // The upgrade screen replaces this activity until the upgrade runs.
        Intent intent = new Intent(this, DBUpgradingScreen.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDBUpgradeEnded(boolean success) {
    }

    /**
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
	    // Focus changes are only logged; audio is not adjusted here.
	    Log.i(TAG, "onAudioFocusChange() result - " + focusChange);
    }

    protected void showDialogAddContact(String phoneNumber) {
        Intent intent = new Intent();
        // The email check sees the raw string. Only the extras have the "Me:" prefix removed,
        // while the title below formats the original phoneNumber.
        if (ContactUtils.isEmail(phoneNumber))
            intent.putExtra("email_address", phoneNumber.replace("Me:", ""));
        else
            intent.putExtra("phone_number", phoneNumber.replace("Me:", ""));

        ArrayList<AbstractNewCommand> listAddCommands = new ArrayList<>();
        // Fills listAddCommands with the add-contact actions built from the intent's extras; the
        // dialog lists them.
        CommandUtils.populateAddContact(this, listAddCommands, intent);
        String titleDlg = String.format(getString(R.string.titleAddContactDlg), Utils.formatPhoneNumberToString(phoneNumber));
        AddContactDlg dlg = new AddContactDlg(this, new SpannableString(titleDlg), listAddCommands);

        dlg.show();
    }

    protected void reportIsActiveUserToNimbusIfNeeded() {
        LoginController loginController = LoginController.INSTANCE;

        boolean isLogin = loginController.isLoginOk();
        // Reports only when logged in and Utils says a report is due.
        if (isLogin && Utils.shouldReportIsActiveUser()) {
           Log.d(TAG, "reportIsActiveUserToNimbusIfNeeded() - reporting active user to nimbus.");
            reportIsActiveUserToNimbus();
        } else {
           Log.d(TAG, "reportIsActiveUserToNimbusIfNeeded() - should not report.");
        }
    }

    protected void showTCBlockSecondaryUserScreenIfNeed() {
        // When needed, the block screen is shown and this activity finishes.
        boolean shouldShowBlockSecondaryUserScreen = ApplicationUtils.shouldShowBlockSecondaryUserScreen(this);
        if (shouldShowBlockSecondaryUserScreen) {
            showTCBlockSecondaryUser();
            finish();
        }
    }

    private void reportIsActiveUserToNimbus() {
        Log.d(TAG, "going to update nimbus of active user.");

        // SyncManager reads "synmanager-action" to pick the active-user report.
        Intent intent = new Intent(EncoreApplication.getContext(), SyncManager.class);
        intent.putExtra("synmanager-action", "REPORT_ACTIVE_USER_STATUS_TO_NIMBUS");
        startService(intent);
    }
}
