package com.att.ui.tc;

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
import com.att.logger.Log;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.utils.AluConstants;

/**
 * Show in case user failed VM ALU setup.
 * User can:
 * 1) Press register button (will call VM) =>
 * the activity result is returned as OK to the caller.
 * 2) Press skip (R.id.cancel): ALU setup is disabled and the app
 * asks to be set as the default SMS application if needed.
 */
public class TCVoicemailSetupFailScreen extends TCVMSkipScreen implements BusinessLogicListener {

	private static final String TAG = "TCVoicemailSetupFailScreen";
	private static final int CALL_VOICE_MAIL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_voicemail_setup_fail_screen);
		overridePendingTransition(0, 0);

		Button bRegister = (Button) findViewById(R.id.register);
		// Register acts as btnOk, which TCVMSkipScreen enables again when the default-SMS request
		// is declined.
		initSkipButton(R.id.cancel, bRegister);

		TextView tTitle = (TextView) findViewById(R.id.tcVoiceMailSetupFailTitle);
		TextView tBodyCall = (TextView) findViewById(R.id.tvVoiceMailFail_callbullet);

		tTitle.setText(Html.fromHtml(getString(R.string.tcVoiceMailSetupFailTitle)));
		createCallLinkToCC(tBodyCall, R.string.tcVoiceMailSetupFailMessage_bullet3, R.string.tcVoiceMailSetupFailMessage_bullet3_link);

		bRegister.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View view) {
					PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
					// Request code 0. Whatever comes back, onActivityResult finishes with
					// RESULT_OK.
					platformFacade.callVoiceMailWithResult(TCVoicemailSetupFailScreen.this, 0);
				}
			});

		initSkipOnClickListener();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A required password change is checked on every resume, including when returning from the
		// voicemail call.
		if (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED) {
			Log.i(TAG, "onResume() need to change IMAP password after reset");
			startResetPasswordScreen();						
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK is set before TCVMSkipScreen's handling runs. The caller therefore sees OK for
		// every request, including a declined default-SMS request, which sets no result of its
		// own.
		setResult(RESULT_OK);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back exits the app and does not call super, so the caller gets no result from here.
		EncoreActivity.exit(this);
	}

	@Override
	public void uinboxUpdated(long msgID) {
	}

	@Override
	public void newMessageReceived(long msgID, long threadId) {        
	}

	@Override
	public void messageSendProgress(long messageId, double percent) {      
	}

	@Override
	public void messageSent(long messageId) {        
	}

	@Override
	public void messageSendError(long messageId, String errMsg) {       
	}

	@Override
	public void locationRetrieved(Intent intent) {
	}

	@Override
	public void showBarber(boolean show) {
	}

	@Override
	public void updateUploadBar(double percentage) {
	}

	@Override
	public void notifyDeleteCompleted() {
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate() {
	}

	@Override
	public void notifyImapResult(int imapEventId, int imapEventResult) {
		// Only event 12 is handled here: it opens the new-password screen. Other events and
		// results are ignored.
		if(imapEventId == AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN) {
			Log.i(TAG, "notifyImapResult() Start new password screen after imap password was reset");//must reset password
			startResetPasswordScreen();						
		}
	}

	@Override
	public void mergeCompleted(Intent intent) {
	}

	@Override
	public void notifyFirstALUSyncCompleted() {
	}

}
