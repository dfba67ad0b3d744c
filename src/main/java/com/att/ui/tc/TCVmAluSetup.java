package com.att.ui.tc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.VoiceMailEnterNewPassword;
import com.att.ui.screen.VoicemailEnterPassword;
import com.att.ui.utils.Utils;
import com.att.uinbox.login.AluLoginController;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.protocol.alu.utils.AluConstants;
import com.att.uinbox.sim.SimManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

/**
 * Activity which starts VVM ALU (Voice Mail ALU) setup according to
 * the current ALU setup state.
 * While waiting, a gauge screen is shown and the ALU login is performed;
 * otherwise the TUI call or password screens are started.
 */
public class TCVmAluSetup extends EncoreActivity implements AluLoginController.OnAluLoginCallback {

	private static final String TAG = "TCVmAluSetup";
	/**
	 * Intent extra key for the turn-on flag. TCVMSkipScreen also reads it, and every setup screen
	 * started here receives it.
	 */
	public static final String IS_TURN_ON_PROCESS = "TurnOn";

	private AluLoginController aluLoginController;
	private boolean isTurnOnProcess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "TCVmAluSetup onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		aluLoginController = AluLoginController.getInstance();

		isTurnOnProcess = getIntent().getBooleanExtra(IS_TURN_ON_PROCESS, false);
		if (isTurnOnProcess) {
			// In the turn-on process, an ALU sync is flagged to run after login.
			AluUtils.setIsAluSyncRequiredAfterLogin(true);
		}

		Log.i(TAG, "TCVmAluSetup onCreate isTurnOnProcess " + isTurnOnProcess);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "TCVmAluSetup onResume ");
		super.onResume();
		// Registered in onResume and removed in onPause, so login callbacks arrive only while this
		// screen is resumed.
		aluLoginController.registerCallback(this);

		// A required password change takes priority over every other setup step.
		if (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED) {
			Log.i(TAG, "onResume() need to change IMAP password after reset");
			startResetPasswordScreen();
		} else {
			// In the turn-on process, login is not attempted when mobile data is off, airplane
			// mode is on or there is no SIM. The gauge stays behind dialog 46.
			if (isTurnOnProcess && (!NetworkConnectivityManager.getMobileDataEnabled()
					|| NetworkConnectivityManager.isAirplaneModeOn()
					|| SimManager.getInstance(this).getSimState() == TelephonyManager.SIM_STATE_ABSENT)) {
				startGaugeScreen();
				showDialog(46);
			} else  {
				if(EncoreApplication.isAppInForeground()){
					Log.i(TAG, "TCVmAluSetup StartedFromBkg ");

					launchEncoreApp();
				}
				showVoiceMailAluLoginScreen();
			}
		}
	}

	/**
	 * Start appropriate screen according to current ALU login state
	 */
	private void showVoiceMailAluLoginScreen() {
		Log.i(TAG, "showVoiceMailAluLoginScreen:  loginVoiceMailAluStatus is: " + AluUtils.getVmAluSetupState());

		// Only the waiting states keep this true and go on to handleLogin. States that open a
		// sub-screen clear it and continue in onActivityResult. The remaining states return.
		boolean hasLogicProcess = true;
		switch (AluUtils.getVmAluSetupState()) {
		case UNKNOWN:
		case WAIT_BINARY_SMS1:
		case VALIDATE_BINARY_SMS:
		case QUERY_VVM:
		case WAIT_BINARY_SMS2:
		case WAIT_BINARY_SMS3:
			startGaugeScreen();
			break;
		case CALL_TUI1:
			// Each sub-screen has its own request code from 147 to 150, matched in
			// onActivityResult.
			Intent intent = new Intent(this, TCVoicemailSetupScreen.class);
			intent.putExtra(IS_TURN_ON_PROCESS, isTurnOnProcess);
			startActivityForResult(intent, IRequestCodes.TC_VM_REQUEST_CALL_VM_ALU_TUI1);
			hasLogicProcess = false;
			break;
		case CALL_TUI2:
			intent = new Intent(this, TCVoicemailSetupFailScreen.class);
			intent.putExtra(IS_TURN_ON_PROCESS, isTurnOnProcess);
			startActivityForResult(intent, IRequestCodes.TC_VM_REQUEST_CALL_VM_ALU_TUI2);
			hasLogicProcess = false;
			break;
		case ENTER_PASSWORD:
			intent = new Intent(this, VoicemailEnterPassword.class);
			intent.putExtra(IS_TURN_ON_PROCESS, isTurnOnProcess);
			startActivityForResult(intent, IRequestCodes.TC_VM_REQUEST_ENTER_PASSWORD);
			hasLogicProcess = false;
			break;
		case ENTER_NEW_PASSWORD:
			intent = new Intent(this, VoiceMailEnterNewPassword.class);
			intent.putExtra(IS_TURN_ON_PROCESS, isTurnOnProcess);
			startActivityForResult(intent, IRequestCodes.TC_VM_REQUEST_ENTER_NEW_PASSWORD);
			hasLogicProcess = false;
			break;
        case INITIALIZED:
            // In the turn-on process, setup ends with the congratulations screen and RESULT_OK to
            // the caller. Otherwise the contacting screen follows.
            if (isTurnOnProcess) {
                intent = new Intent(TCVmAluSetup.this, TCCongratulationsScreen.class);
                intent.putExtra(IS_TURN_ON_PROCESS, isTurnOnProcess);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
                return;
            }
            runTCContactingActivity();
            return;
		// Closes without setting a result.
		case DISABLED:
			finish();
			return;
        default:
			runTCContactingActivity();
			return;
		}
		if (hasLogicProcess) {
			aluLoginController.handleLogin();
		}
	}

	/**
	 * Starts the contacting screen returned by {@link Utils#getClassToTcContacting}
	 */
	public boolean runTCContactingActivity() {
		Log.i(TAG, "runTCContactingActivity");

		Class<?> classNew = Utils.getClassToTcContacting(200L);

		Intent intent = new Intent();
		intent.setClass(this, classNew);
		startActivity(intent);
		// Always finishes after starting the contacting screen, and always returns true.
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		aluLoginController.unregisterCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "onDestroy callSettingsScreen ");
	}    
	/**
	 * handle results of user actions performed in the screen for login
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// The state is read once so that every check below sees the same value.
		AluUtils.VmAluSetupState vmAluSetupState = AluUtils.getVmAluSetupState();
		Log.d(TAG,"onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		Log.d(TAG,"onActivityResult MailboxStatus=" +
				AluUtils.getMailboxStatus() + " VmAluSetupState=" + vmAluSetupState);

		// A disabled state wins over any result code.
		if (vmAluSetupState == AluUtils.VmAluSetupState.DISABLED) {
			finish();
		} else {
			// A cancel from any sub-screen ends setup and is passed on to this activity's caller.
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG,"onActivityResult resultCode == Result.CANCELED => finished");
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			switch (requestCode) {
			case IRequestCodes.TC_VM_REQUEST_CALL_VM_ALU_TUI1:
				Log.i(TAG, "onActivityResult: REQUEST_CALL_VM_ALU_TUI1 result code: " + resultCode);
				// Login resumes only if the state is still the one that opened the sub-screen.
				if (vmAluSetupState == AluUtils.VmAluSetupState.CALL_TUI1) {
					aluLoginController.handleLogin();
				}
				break;

			case IRequestCodes.TC_VM_REQUEST_CALL_VM_ALU_TUI2:
				Log.i(TAG, "onActivityResult: REQUEST_CALL_VM_ALU_TUI2 result code: " + resultCode);
				if (vmAluSetupState == AluUtils.VmAluSetupState.CALL_TUI2) {
					aluLoginController.handleLogin();
				}
				break;
			case IRequestCodes.TC_VM_REQUEST_ENTER_PASSWORD:
			case IRequestCodes.TC_VM_REQUEST_ENTER_NEW_PASSWORD:
				Log.i(TAG, "onActivityResult: " + (requestCode == IRequestCodes.TC_VM_REQUEST_ENTER_PASSWORD ? "ENTER_PASSWORD"
						: "ENTER_NEW_PASSWORD")	+ resultCode);
				// Result 10 from either password screen ends setup. Only in the turn-on process is
				// the caller told RESULT_CANCELED.
				if (resultCode == 10) {
					if (isTurnOnProcess) {
						setResult(Activity.RESULT_CANCELED);	//Send cancel if needed
					}
					finish();
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		// Outside the turn-on process, back goes to the home screen and closes this activity. In
		// the turn-on process, only the default back handling runs.
		if (!isTurnOnProcess) {
			// Re-route to the Home Screen
			Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
			mHomeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(mHomeIntent);
			super.onBackPressed();
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Start Gauge with a Contacting text.
	 */
	private void startGaugeScreen() {
		Log.i(TAG, "TCVmAluSetup startGaugeScreen");

		// Replaces the whole content view, so it is called again after a configuration change to
		// rebuild the gauge.
		setContentView(R.layout.tc_contacting_screen);

		TextView tv = (TextView) findViewById(R.id.tcContactingText);
		tv.setText(R.string.tcContactingGaugeText);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.tcContactingGauge);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AluUtils.VmAluSetupState vmAluSetupState = AluUtils.getVmAluSetupState();

		// Only the waiting states need the gauge rebuilt. Other states keep their current view.
		switch (vmAluSetupState) {
		case WAIT_BINARY_SMS1:
		case VALIDATE_BINARY_SMS:
		case QUERY_VVM:
		case WAIT_BINARY_SMS2:
		case WAIT_BINARY_SMS3:
			startGaugeScreen(); //restart the contacting screen
			break;
		default:
			break;
		}
	}

	@Override
	public void onAluLoginStateChange(int imapEventId) {
		Log.i(TAG, "onAluLoginStateChange() imapEventId " + imapEventId);

		// Event 12 opens the new-password screen instead of following the normal state flow.
		if (imapEventId == AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN) {
			Log.i(TAG, "onAluLoginStateChange() Start new password screen after imap password was reset");//must reset password
			startResetPasswordScreen();						
		} else {
			// When turn-on setup is INITIALIZED and VVM is installed, a sync refresh is started
			// before the next screen is chosen.
			if (isTurnOnProcess && AluUtils.getVmAluSetupState() == AluUtils.VmAluSetupState.INITIALIZED &&
					VvmUtils.isVvmInstalled()) {
				Intent startIntent = new Intent("com.att.action.REFRESH", null, this, SyncManagerRefresh.class);
				startIntent.putExtra("synmanager-action", "REFRESH");
				startService(startIntent);
			}
			showVoiceMailAluLoginScreen();
		}
	}
}
