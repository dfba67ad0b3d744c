/*
 * An activity that collects a new voicemail password twice, checks that both entries match, and
 * hands the password to WaitForChangePasswordActivity for the actual change. onCreate reads a
 * screen type from the intent (1 selects the exchange-password variant, anything else the standard
 * one) and builds the controls through initControls, which also runs again after a configuration
 * change. Two length watchers keep Continue enabled only while both fields look usable, and the
 * wait screen's result code decides whether to finish or show a warning. The current warning is
 * kept in warningType so it can be reapplied whenever the layout is rebuilt.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.PasswordTextWatcher;
import com.att.ui.utils.Utils;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.utils.AluConstants;

public class VoiceMailEnterNewPassword extends EncoreBaseActivity implements BusinessLogicListener {

	private static final String TAG = "VoiceMailEnterNewPassword";
	/**
	 * Set when the wait screen returns 10; onResume shows the not-set toast once and clears it.
	 */
	private boolean wasCanceled = false;
	private TextView enterPasswordTitle = null;
	private TextView enterPasswordMessage_briff = null;
	private EditText passwordText = null;
	private EditText retypePasswordText = null;
	private Button continueButton = null;
	private Button cancelButton = null;
	private View warningNetworkProblem = null;
	private View warningPasswordsDontMatch = null;  
	private View warningSystemError = null; 
	private View warningPasswordNotSet = null;
	/**
	 * Both limits are parsed from string resources in onCreate; Integer.valueOf throws
	 * NumberFormatException if a resource is not a plain integer.
	 */
	private int passwordLengthMax;
	private int passwordLengthMin;
	/**
	 * At most one warning view is visible at a time; NONE hides all of them.
	 */
	private enum WarningType {NETWORK, PASSWORD_DONT_MATCH, PASSWORD_NOT_SET, SYSTEM, NONE};
	private WarningType warningType = WarningType.NONE;
	/**
	 * 1 means exchange-password mode; any other value, including the default 2, means standard
	 * mode. It is forwarded to the wait screen.
	 */
	private int screenType;
	private boolean isXchangePassword = false; 
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		
		//Remove the in-out sliding animation
		overridePendingTransition(0, 0);
		// A missing extras bundle and a missing key both fall back to 2.
		Bundle b = getIntent().getExtras();
		if (null != b) {
			screenType = b.getInt("EXTRA_NEW_PASSWORD_SCREEN_TYPE", 2);
		} else {
			screenType = 2;
		}
		isXchangePassword = (screenType == 1);
		setContentView(R.layout.voicemail_enter_new_password_screen);
		
		passwordLengthMax = Integer.valueOf(getString(R.string.maxPasswordLenght));
		passwordLengthMin = Integer.valueOf(getString(R.string.minPasswordLenght));
		//Register as listener to receive notification when the Activity receives different messages 
		BusinessLogicReceiver.addBusinessLogicListener(this);
		initControls();
	}

    @Override
    protected void onStop() {
    	super.onStop();
    	BusinessLogicReceiver.removeBusinessLogicListener(this);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	BusinessLogicReceiver.addBusinessLogicListener(this);
    }
    
    /**
     * Runs before and after the views are swapped. The old views' text, cursor and enabled states
     * are read first, then findViewById rebinds every field to the newly inflated layout. On the
     * first call all fields are still null, so the defaults apply: empty text, cursor 0, both
     * fields enabled, Continue disabled.
     */
    private void initControls() {
    	CharSequence password = "";
    	if (null != passwordText) {
    		password = passwordText.getText();
    	}
    	int cursorPosition = 0;
    	// The cursor is read only when there is text, which implies passwordText was already
    	// bound.
    	if (!TextUtils.isEmpty(password)) {
    		cursorPosition = passwordText.getSelectionEnd();
    	}
    	
    	boolean isPasswordTextEnabled = true;
    	if (null != passwordText) {
    		isPasswordTextEnabled = passwordText.isEnabled();
    	}
    	
    	CharSequence passwordRetyped = "";
    	if (null != retypePasswordText) {
    		passwordRetyped = retypePasswordText.getText();
    	}
    	
    	boolean isPasswordTextRetypedEnabled = true;
    	if (null != retypePasswordText) {
    		isPasswordTextRetypedEnabled = retypePasswordText.isEnabled();
    	}
    	
    	boolean isContinueBtnEnable = false;
    	if (null != continueButton) {
    		isContinueBtnEnable = continueButton.isEnabled();
    	}
    	
    	enterPasswordTitle = (TextView) findViewById(R.id.enterPasswordTitle);
		passwordText = (EditText) findViewById(R.id.passwordText);
		enterPasswordMessage_briff = (TextView) findViewById(R.id.enterPasswordMessage_briff);
		retypePasswordText = (EditText) findViewById(R.id.retypePassword);
		warningNetworkProblem = findViewById(R.id.networkErrorWarning);
		warningPasswordsDontMatch = findViewById(R.id.enterPasswordErrorMessage);
		warningSystemError = findViewById(R.id.errorSystemWarning);
		warningPasswordNotSet = findViewById(R.id.passwordWasNotSetErrorMessage);
		cancelButton = (Button) findViewById(R.id.enterPasswordCancel);
		if(isXchangePassword){
			cancelButton.setText(R.string.ATTExit);
		}
		continueButton = (Button) findViewById(R.id.enterPasswordContinue);
		// Restores the previous enabled state; on first creation Continue starts disabled until
		// both watchers report valid input.
		setAccessability(continueButton, isContinueBtnEnable);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueChangePasswordClicked();
			}
		});
		// Cancel is offered only once the voicemail setup state is INITIALIZED; it returns result
		// 10 to the caller, the same code used by back in standard mode.
		if (AluUtils.VmAluSetupState.INITIALIZED == AluUtils.getVmAluSetupState()) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton = (Button) findViewById(R.id.enterPasswordCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(10);
					finish();
				}
			});
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		
		// Text is restored before the watcher is attached, so the restore does not trigger the new
		// watcher's callbacks.
		passwordText.setText(password);
		passwordText.setSelection(cursorPosition);
		setAccessability(passwordText, isPasswordTextEnabled);
		// Continue is enabled only when this field is valid and the other field has at least the
		// minimum length. For example, with a minimum of 4, typing a fourth character here enables
		// Continue only if the retype field already holds 4 or more characters. Any invalid result
		// disables it.
		passwordText.addTextChangedListener(new PasswordTextWatcher(passwordText, passwordLengthMin, passwordLengthMax)
		{
			@Override
			public void onPasswordValid()
			{
				if (passwordLengthMin <= retypePasswordText.getText().length())
				{
					continueButton.setEnabled(true);
				}
			}

			@Override
			public void onPasswordInvalid()
			{
				continueButton.setEnabled(false);
			}

			@Override
			public void onPasswordError()
			{
				Utils.beep(VoiceMailEnterNewPassword.this);
			}
		});
		
		retypePasswordText.setText(passwordRetyped);
		setAccessability(retypePasswordText, isPasswordTextRetypedEnabled);
		// Mirror of the first watcher, with the length check applied to the password field
		// instead.
		retypePasswordText.addTextChangedListener(new PasswordTextWatcher(retypePasswordText, passwordLengthMin, passwordLengthMax)
		{
			@Override
			public void onPasswordValid()
			{
				if (passwordLengthMin <= passwordText.getText().length()) {
					continueButton.setEnabled(true);
				}
			}

			@Override
			public void onPasswordInvalid()
			{
				continueButton.setEnabled(false);			
			}

			@Override
			public void onPasswordError()
			{
				Utils.beep(VoiceMailEnterNewPassword.this);
			}
		});
		
		if(isXchangePassword){
			enterPasswordTitle.setText(R.string.newVMPasswordTitle);
			enterPasswordMessage_briff.setText(Html.fromHtml(getString(R.string.resetVMPasswordMessage_briff)));
		}
		// hide the brief message while the mismatch warning is shown
		if (WarningType.PASSWORD_DONT_MATCH == warningType) {
			enterPasswordMessage_briff.setVisibility(View.GONE);
		}
		// Reapplies the remembered warning to the new views; otherwise the layout's default
		// visibility would apply.
		setWarningMessage(warningType);
    }
    
    /**
     * Enabled and clickable are always set together, so a disabled control also ignores taps.
     */
    private void setAccessability(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
        v.setClickable(isEnabled);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflates the layout and rebinds through initControls, which carries the typed text
		// and the warning over to the new views.
		setContentView(R.layout.voicemail_enter_new_password_screen);
		initControls();
		super.onConfigurationChanged(newConfig);
	}
	
	private void continueChangePasswordClicked() {
		// Clears any earlier warning so a stale one is not left visible during a new attempt.
		setWarningMessage(WarningType.NONE);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
		String password = passwordText.getText().toString();
		String retypePassword = retypePasswordText.getText().toString();
		
		// The comparison is exact and case-sensitive. On a match, the password and screen type
		// travel as extras, and the outcome arrives in onActivityResult.
		if (password.equals(retypePassword))
		{
    		Intent i = new Intent(this, WaitForChangePasswordActivity.class);
    		i.putExtra("password", password);
			i.putExtra("screenType", screenType);
    		startActivityForResult(i, IRequestCodes.ACTIVITY_REQUEST_WAIT_PASSWORD_CHANGE);
		}
		// passwords don't match
		else
		{
			// On a mismatch both fields are emptied, so the user must type the password twice
			// again.
			setWarningMessage(WarningType.PASSWORD_DONT_MATCH);
			enterPasswordMessage_briff.setVisibility(View.GONE);
			setAccessability(passwordText, true);
			setAccessability(retypePasswordText, true);
			passwordText.setText("");
			retypePasswordText.setText("");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// The screen type is read again on every resume, not only in onCreate.
		Bundle b = getIntent().getExtras();
		if (null != b) {
			screenType = b.getInt("EXTRA_NEW_PASSWORD_SCREEN_TYPE", 2);
		} else {
			screenType = 2;
		}
		isXchangePassword = (screenType == 1);
		// In standard mode, a mailbox that requires a password change redirects to
		// startResetPasswordScreen, and the title and toast handling below are skipped.
		if (!isXchangePassword && (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED)) {
			Log.i(TAG, "onResume() need to change IMAP password after rest");
			startResetPasswordScreen();
		}
		
		else {
			if(isXchangePassword){
				enterPasswordTitle.setText(R.string.newVMPasswordTitle);
				enterPasswordMessage_briff.setText(Html.fromHtml(getString(R.string.resetVMPasswordMessage_briff)));
			}
			// hide the brief message while the mismatch warning is shown
			if (WarningType.PASSWORD_DONT_MATCH == warningType) {
				enterPasswordMessage_briff.setVisibility(View.GONE);
			}
			// onActivityResult runs before onResume, so a cancel reported by the wait screen is
			// shown here as a single toast.
			if(wasCanceled){
				Utils.showToast(R.string.passwordWasNotSet);
				wasCanceled = false;
			}
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    	//Enable continue button
		setAccessability(continueButton, true);
    	//Enable pass text field
		setAccessability(passwordText, true);
		//Enable retype password text field
		setAccessability(retypePasswordText, true);
    	
        switch(requestCode) {
        // Result codes: 1 passes success to the caller and finishes; 2 and any unknown code show
        // the system warning; 3 shows the network warning; 10 flags the cancel for onResume. Other
        // request codes only get the re-enabling above.
        case IRequestCodes.ACTIVITY_REQUEST_WAIT_PASSWORD_CHANGE:
        	switch(resultCode){
        	// password was changed successfully
        	case 1:
        		setResult(1);
            	finish();
        		break;
        	// system error occurred during reset password
        	case 2:
        		Log.d(TAG, "change password failed - system error");
        		setWarningMessage(WarningType.SYSTEM);
        		break;
            // there was a network problem during password reset 	
            case 3:
            	Log.d(TAG, "change password failed - network error");
        		setWarningMessage(WarningType.NETWORK);
            	break;
            case 10:
            	wasCanceled = true;
        		break;
            default:
            	Log.d(TAG, "VoiceMailEnterPassword: unfamiliar activity result: " + resultCode);
            	setWarningMessage(WarningType.SYSTEM);
        		break;
        	}
        }
    }
    
    @Override
    public void onBackPressed(){
    	// Exchange mode calls EncoreActivity.exit and then the default back handling; standard
    	// mode returns 10, like Cancel.
    	if(isXchangePassword){
    		EncoreActivity.exit(this);	
    		super.onBackPressed();
    	} else {
    		setResult(10);
    		finish();
    	}
    }
    
    /**
     * Records the warning so later rebuilds can reapply it, hides all four warning views, then
     * shows only the requested one.
     */
    private void setWarningMessage(WarningType warning) {
    	warningType = warning;
    	// hide all warnings
		warningNetworkProblem.setVisibility(View.GONE);
		warningPasswordsDontMatch.setVisibility(View.GONE);
		warningSystemError.setVisibility(View.GONE);
		warningPasswordNotSet.setVisibility(View.GONE);
		
		// when relevant, show requested warning
		switch(warning) {
		case NETWORK: warningNetworkProblem.setVisibility(View.VISIBLE); break;
		case PASSWORD_DONT_MATCH: warningPasswordsDontMatch.setVisibility(View.VISIBLE); break;
		case PASSWORD_NOT_SET: warningPasswordNotSet.setVisibility(View.VISIBLE); break;
		case SYSTEM: warningSystemError.setVisibility(View.VISIBLE); break;
		default: break;
		}
    }
    
	/**
	 * Does nothing; the only listener callback this screen reacts to is notifyImapResult.
	 */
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
	public void locationRetrieved(Intent i) {
	}

	@Override
	public void showBarber(boolean showBarber) {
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
		Log.i(TAG, "notifyImapResult imapEventId=" + imapEventId + " imapEventResult=" + imapEventResult);
		// IMAP password was reset
		if (AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN == imapEventId) {
			Log.i(TAG, "notifyImapResult() Start new password screen after imap password was reset");
			startResetPasswordScreen();
		}
	}

	@Override
	public void mergeCompleted(Intent intent)
	{
		
	}
	
	@Override
	public void notifyFirstALUSyncCompleted(){
		//Empty implementation
	}
}
