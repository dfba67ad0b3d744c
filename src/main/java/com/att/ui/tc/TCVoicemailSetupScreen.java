/*
 * Shows the voicemail setup step, whose Call button places a call to voicemail through the
 * platform activities facade and records the setup state as CALL_TUI1 when that call starts. In
 * turn-on mode the skip button and second note are hidden and Back cancels with RESULT_CANCELED;
 * otherwise skip is wired up and Back goes to EncoreActivity.exit. Business-logic events are
 * received only between onStart and onStop, and of them only the IMAP password-reset result acts;
 * onResume checks the same mailbox condition, and both open the reset-password screen. After a
 * started call the Call button stays disabled until onActivityResult re-enables it.
 */
package com.att.ui.tc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.AlertDlgInterface;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.utils.AluConstants;

/**
 * Extends the skip-screen base, from which isTurnOnProcess, btnSkip and the skip setup helpers are
 * inherited; as a BusinessLogicListener it must implement every callback, and all of them except
 * notifyImapResult are left empty.
 */
public class TCVoicemailSetupScreen extends TCVMSkipScreen implements BusinessLogicListener {

	private static final String TAG = "TCVoicemailSetupScreen";

	/**
	 * Kept as a field so onActivityResult can re-enable it after the voicemail call returns.
	 */
	private Button bCall;

	/**
	 * Request code passed to callVoiceMailWithResult; onActivityResult does not check it and
	 * re-enables the button for any result.
	 */
	private static final int CALL_VOICE_MAIL = 0;

	private static final int REQUEST_SET_AS_DEFAULT_APPLICATION = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_voicemail_setup_screen);
		// Zero animation ids turn off the window transition into this screen.
		overridePendingTransition(0, 0);

		bCall = (Button) findViewById(R.id.tcVoiceMailSetupCall);
		// Hands the skip button id and the Call button to the inherited helper before the mode
		// branch below touches btnSkip.
		initSkipButton(R.id.vmSkip, bCall);

		TextView title = (TextView) findViewById(R.id.tcVoiceMailSetupTitle);
		// The title string is parsed as HTML so markup in the resource is rendered.
		title.setText(Html.fromHtml(getString(R.string.tcVoiceMailSetupTitle)));
		
		// In turn-on mode the user cannot skip: the message is replaced, the second note is
		// blanked and the skip button is removed from layout; only the other mode gets a skip
		// click listener.
		if (isTurnOnProcess) {
			TextView message1 = (TextView) findViewById(R.id.tcVoiceMailSetupMessage);
			TextView messageNote2 = (TextView) findViewById(R.id.tcVoiceMailSetupMessage_Note2);
			message1.setText(R.string.tcVoiceMailSetupTurnOnMessage);
			messageNote2.setText("");
			btnSkip.setVisibility(View.GONE);
		} else {
			initSkipOnClickListener();
		}

		bCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "call to Voicemail VmAluSetupState="+AluUtils.getVmAluSetupState());
				// 31: airplane mode dialog
				if (NetworkConnectivityManager.isAirplaneModeOn())
					showDialog(31);
				else {
					
					PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
					// Starts the voicemail call for a result with request code CALL_VOICE_MAIL;
					// the boolean tells whether the call could be started.
					boolean successCall = platformFacade.callVoiceMailWithResult(TCVoicemailSetupScreen.this, CALL_VOICE_MAIL);
					
					if (successCall) {
						// The setup state moves to CALL_TUI1 only when the call was started, so a
						// failed attempt leaves the prior state in place.
						AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.CALL_TUI1);
					}
						
					// Disabling on success blocks a second call until onActivityResult; on failure
					// the button stays enabled for a retry.
					bCall.setEnabled(!successCall);
				}
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so IMAP results are handled only while the screen is
		// started.
		BusinessLogicReceiver.addBusinessLogicListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enabled for any request code or result, undoing the disable done after a started
		// call.
		bCall.setEnabled(true);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDlg.Builder builder = new AlertDlg.Builder(this);
		Dialog dialog;
		Log.i(TAG, "EncoreActivity.onCreateDialog " + id);

		// Only dialog 31 is built here; any other id falls through to the base class.
		switch (id) {
		case 31:
			AlertDlg dlg = builder
			.addTitle(getString(R.string.attention)).addBody(getString(R.string.airplane_mode_on_text)).addPrimaryButton(getString(R.string.ok)).build();
			dialog = dlg;
			dlg.setAlertDlgInterface(new AlertDlgInterface() {
				public void handleSecondary2Button(View v, boolean isChecked) {
				}

				public void handleSecondary1Button(View v, boolean isChecked) {
				}

				public void handlePrimaryButton(View v, boolean isChecked) {
					// OK only dismisses; the secondary handlers stay empty because the dialog is
					// built with just a primary button.
					dismissDialog(31);
				}

			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Covers a password reset reported while this screen was not registered as a listener,
		// since notifyImapResult only arrives between onStart and onStop.
		if (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED) {
			Log.i(TAG, "onResume() need to change IMAP password after reset");
			startResetPasswordScreen();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BusinessLogicReceiver.removeBusinessLogicListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "TCVoicemailSetupScreen.onBackPressed isTurnOnProcess " + isTurnOnProcess);

		// Turn-on mode returns RESULT_CANCELED to its caller; otherwise Back goes to
		// EncoreActivity.exit instead of the default back handling.
		if (isTurnOnProcess) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else
			EncoreActivity.exit(this);
	}

	public void uinboxUpdated(long conversationId) {
	}

	@Override
	public void newMessageReceived(long conversationId, long threadId) {
	}

	@Override
	public void messageSendProgress(long itemId, double percents) {
	}

	@Override
	public void messageSent(long itemId) {
	}

	@Override
	public void messageSendError(long itemId, String message) {
	}

	@Override
	public void locationRetrieved(Intent i) {
	}

	@Override
	public void showBarber(boolean show) {

	}

	@Override
	public void updateUploadBar(double percent) {
	}

	@Override
	public void notifyDeleteCompleted() {
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate() {
	}

	@Override
	public void notifyImapResult(int result, int state) {
		// event 12: the IMAP password was reset
		if (result == AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN) {
			// Opens the same screen that onResume opens when the mailbox status requires a
			// password change.
			Log.i(TAG, "notifyImapResult() Start new password screen after imap password was reset");
			startResetPasswordScreen();
		}
	}

	@Override
	public void notifyFirstALUSyncCompleted() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void mergeCompleted(Intent i) {

	}
}
