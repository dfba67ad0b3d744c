/*
 * Asks for the voicemail box password and checks it by queuing an asynchronous validate operation
 * on ImapOperationsQueue, keeping the gauge up and the inputs disabled until an answer arrives.
 * The answer comes back through notifyImapResult. It is handled at once while the screen is in the
 * foreground or voicemail is disabled; otherwise it is parked in changePasswResult and replayed in
 * onResume. On success the screen either saves the password and finishes with result 1, or, when
 * the setup state was INITIALIZED at creation, opens VoiceMailEnterNewPassword with request 140
 * and passes that screen's result on. initControls rebuilds the views on creation and after each
 * configuration change, carrying over the typed text, cursor, enabled states, warning and gauge.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.tc.TCVMSkipScreen;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.PasswordTextWatcher;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.utils.AluConstants;

/**
 * Class used to ask customer for a password for accessing his voicemail box.
 * 
 */
public class VoicemailEnterPassword extends TCVMSkipScreen implements BusinessLogicListener {

    protected final static String TAG = VoicemailEnterPassword.class.getName();
    private int passwordLengthMax;
    private int passwordLengthMin;
    /**
     * Captured once in onCreate; on a successful validation it decides between opening the
     * new-password screen and saving the password directly.
     */
    private boolean isOnChangePasswordFromSettings = false;
    private LinearLayout gauge;
    /**
     * Set by startGauge and cleared by stopGauge; initControls uses it to show the gauge again
     * after a rebuild, and the customer-care link ignores clicks while it is true.
     */
    private boolean isGaugeRunnung = false;
    /**
     * Toggled in onResume and onPause; notifyImapResult uses it to choose between processing a
     * result now or storing it for later.
     */
    private boolean isInForeground = false;
    /**
     * Pending {eventId, result} pair that arrived while in the background; replayed in onResume
     * and reset to null at the end of processImapResult, so only the latest stored result
     * survives.
     */
    private int[] changePasswResult = null;
    private boolean isTurnOnProcess;
    private TextView bodyText = null;
    private View errorNetworkWarning = null;
    private View errorSystemWarning = null;
    private View errorWrongPassword = null;
    private EditText passwordText = null;
    private Button continueButton = null;
    private Button cancelButton = null;
    private TextView enterPasswordMessageBriff = null;
    private TextView skipDescription = null;
    /**
     * At most one of the three error views is shown for a type; NONE leaves only the brief message
     * visible.
     */
    private enum WarningType {
        NONE,
        SYSTEM,
        WRONG_PASSWORD,
        NETWORK
    }
    /**
     * Kept so initControls can redisplay the same warning after a layout rebuild.
     */
    private WarningType warningType = WarningType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_password_screen);
        overridePendingTransition(0, 0);
        // Missing "TurnOn" extra counts as false, which selects the first-setup button layout when
        // the setup state is not INITIALIZED.
        isTurnOnProcess = getIntent().getBooleanExtra("TurnOn", false);
        Log.i(TAG, "VoicemailEnterPassword onCreate isTurnOnProcess " + isTurnOnProcess);
        // Snapshot taken only here; later changes to the setup state do not change which success
        // path is used.
        isOnChangePasswordFromSettings = AluUtils.getVmAluSetupState() == AluUtils.VmAluSetupState.INITIALIZED;
        // Both limits are parsed from string resources; a non-numeric value would throw
        // NumberFormatException during creation.
        passwordLengthMax = Integer.valueOf(getString(R.string.maxPasswordLenght));
        passwordLengthMin = Integer.valueOf(getString(R.string.minPasswordLenght));
        initControls();
        // Default result that is returned unless a later path (cancel, back, success, request 140)
        // sets another.
        setResult(2);
        // Registration is paired with removal in onDestroy so the receiver stops calling a
        // destroyed screen.
        BusinessLogicReceiver.addBusinessLogicListener(this);
    }

    /**
     * Controls initialization method.
     */
    private void initControls() {
        // The old views are read before findViewById replaces them; on the first call all are
        // null, giving empty text, cursor 0, an enabled field and a disabled Continue button.
        CharSequence password = "";
        int cursorPosition = 0;
        boolean isPasswordTextEnabled = true;
        boolean isContinueBtnEnable = false;
        if (passwordText != null) {
            password = passwordText.getText();
        }
        if (!TextUtils.isEmpty(password)) {
            // The cursor is only read when there is text, so an empty field restores to position
            // 0.
            cursorPosition = passwordText.getSelectionEnd();
        }
        if (passwordText != null) {
            isPasswordTextEnabled = passwordText.isEnabled();
        }
        if (continueButton != null) {
            isContinueBtnEnable = continueButton.isEnabled();
        }

        passwordText = (EditText) findViewById(R.id.passwordText);
        passwordText.requestFocus();

        cancelButton = (Button) findViewById(R.id.enterPasswordCancel);
        continueButton = (Button) findViewById(R.id.enterPasswordContinue);
        enterPasswordMessageBriff = (TextView) findViewById(R.id.enterPasswordMessage_briff);
        skipDescription = (TextView) findViewById(R.id.skipDescr);
        errorSystemWarning = findViewById(R.id.systemErrorWarning);
        errorNetworkWarning = findViewById(R.id.networkErrorWarning);
        gauge = (LinearLayout) findViewById(R.id.gauge);
        errorWrongPassword = findViewById(R.id.errorWrongPassword);
        bodyText = (TextView) findViewById(R.id.bodyText);

        initSkipButton(R.id.enterPasswordSkip, continueButton);
        setAccessability(continueButton, isContinueBtnEnable);
        continueButton.setTypeface(FontUtils.getCVTypeface(2, this));
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Skip stays disabled while validation runs; stopGauge enables it again.
                btnSkip.setEnabled(false);
                continueEnterPasswordClicked();
            }
        });
        initSkipOnClickListener();
        bodyText.setText(getBodyTextEnterPassword());
        // LinkMovementMethod is what delivers taps to the ClickableSpan built by
        // getBodyTextEnterPassword.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        setAccessability(passwordText, isPasswordTextEnabled);
        // Text is restored before the new watcher is attached, so restoring does not fire its
        // callbacks; the Continue state was restored separately above.
        passwordText.setText(password);
        passwordText.setSelection(cursorPosition);
        passwordText.setTypeface(FontUtils.getCVTypeface(3, this));
        // The watcher enforces the resource-defined length range, enabling Continue only for a
        // valid password and beeping on its error callback.
        passwordText.addTextChangedListener(new PasswordTextWatcher(passwordText, passwordLengthMin, passwordLengthMax) {

            @Override
            public void onPasswordValid() {
                setAccessability(continueButton, true);
            }

            @Override
            public void onPasswordInvalid() {
                setAccessability(continueButton, false);
            }

            @Override
            public void onPasswordError() {
                Utils.beep(VoicemailEnterPassword.this);
            }
        });

        Log.i(TAG, "VoicemailEnterPassword VmAluSetupState " + AluUtils.getVmAluSetupState() + " VoiceMailEnabled " + AluUtils.isVoiceMailEnabled()
                + " VoiceMailSetupDone " + AluUtils.isVoiceMailSetupDone());

        // During first setup (not INITIALIZED and not turning on) Cancel is hidden and Skip
        // appears only if setup is not done or the password was changed in the TUI; in every other
        // case Cancel is shown and returns result 10.
        if (AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED && !isTurnOnProcess) {
            cancelButton.setVisibility(View.GONE);
            if (!AluUtils.isVoiceMailSetupDone() || AluUtils.getIsPasswordChangedInTUI()) {
                btnSkip.setVisibility(View.VISIBLE);
                skipDescription.setVisibility(View.VISIBLE);
            } else {
                btnSkip.setVisibility(View.GONE);
                skipDescription.setVisibility(View.GONE);
            }
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            btnSkip.setVisibility(View.GONE);
            skipDescription.setVisibility(View.GONE);
            cancelButton.setTypeface(FontUtils.getCVTypeface(2, this));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(10);
                    finish();
                }
            });
        }
        // Text is cleared only when it is already empty, so a rebuild never wipes a password the
        // user had typed.
        setWarningMessage(warningType, TextUtils.isEmpty(password));
        if (isGaugeRunnung) {
            startGauge();
        }

    }

    /**
     * Both enabled and clickable are toggled so a disabled view also ignores clicks.
     */
    private void setAccessability(View view, boolean isAccessible) {
        view.setEnabled(isAccessible);
        view.setClickable(isAccessible);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Re-inflating the layout discards the old views; initControls then carries their state
        // into the new ones.
        setContentView(R.layout.enter_password_screen);
        initControls();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Method used to apply link for customer care for body text.
     * 
     * @return CharSequence.
     */
    private CharSequence getBodyTextEnterPassword() {
        String linkbleText = getString(R.string.enterPasswordScreenBody);
        String link = getString(R.string.enterPasswordScreenBodyLinkedPart);
        // The linked part must occur inside the body string; the span covers exactly its
        // characters, e.g. a match at index 10 of length 5 spans 10 to 15.
        int startLink = linkbleText.indexOf(link);
        int endLink = startLink + link.length();
        SpannableString sbuilder = new SpannableString(linkbleText);
        sbuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View arg0) {
                // Calling customer care is blocked while a validation is in progress.
                if (!isGaugeRunnung) {
                    PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                    platformFacade.callCustomerCare(VoicemailEnterPassword.this);
                }
            }
        }, startLink, endLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sbuilder;
    }

    /**
     * Logic for onBackPressed application.
     */
    @Override
    public void onBackPressed() {
        // During first setup, back sends the user to the home screen and keeps the earlier result;
        // otherwise the result is 10; both paths finish the screen.
        if (!isTurnOnProcess && AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED) {
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(mHomeIntent);
            super.onBackPressed();
        } else {
            setResult(10);
        }
        // Calling finish to exit from enterPassword activity.
        finish();

    }

    /**
     * Logic for continue button click.
     */
    private void continueEnterPasswordClicked() {
        // The password is read before the field is disabled and before any warning handling.
        String password = passwordText.getText().toString();

        startGauge();

        // close the keyboard programmatically
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

        setAccessability(continueButton, false);
        setAccessability(passwordText, false);
        // Clears any earlier warning; with NONE the text is kept, so the password is still
        // available to be saved on success.
        setWarningMessage(WarningType.NONE, true);
        
        // The flag passed with the password is true whenever the setup state is not INITIALIZED.
        boolean isValidate = (AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED);
        // The outcome arrives later through notifyImapResult as a VALIDATE_PASSWORD_FINISHED
        // event.
        ImapOperationsQueue.getInstance().enqueueValidatePasswordOperation(password, isValidate);
        Log.i(TAG, "Called enqueueValidatePasswordOperation with user password");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // A result that arrived while paused is handled now that the views can be updated.
        if (changePasswResult != null) {
            processImapResult(changePasswResult);
        }
        // Checked on every resume, so a mailbox flagged for a password change opens the reset
        // screen even without a new event.
        if (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED) {
            Log.i(TAG, "onResume() need to change IMAP password after rest");
            startResetPasswordScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusinessLogicReceiver.removeBusinessLogicListener(this);
    }

    /**
     * Helper method to start gauge.
     */
    protected void startGauge() {
        Log.i(TAG, "showGauge");
        isGaugeRunnung = true;
        gauge.setVisibility(View.VISIBLE);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Helper method to stop gauge.
     */
    protected void stopGauge() {
        Log.i(TAG, "stopGauge");
        // Re-enables Skip, which the Continue click disabled; the gauge null check allows a call
        // before initControls has run.
        isGaugeRunnung = false;
        btnSkip.setEnabled(true);
        if (gauge != null) {
            gauge.setVisibility(View.INVISIBLE);
        }
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
    }
    private void resyncAlu() {
        Log.d(TAG, "resyncAlu() - enqueue ALU FetchHeadersAndBodies.");
        // Queues a fetch of headers and bodies so mailbox data is refreshed after the password
        // step.
        ImapOperationsQueue.getInstance().enqueueFetchHeadersAndBodiesOperation();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only request 140 (the new-password screen) is handled: its result code becomes this
        // screen's result and the screen closes.
        switch (requestCode) {
            case 140:
                setResult(resultCode);
                finish();
                break;
        }
    }

    @Override
    public void notifyImapResult(int eventId, int imapEventResult) {
        Log.i(TAG, "notifyImapResult() eventId " + eventId + " imapEventResult " + imapEventResult);
        int[] resultData = new int[]{eventId, imapEventResult};
            // In the background with voicemail enabled, the result is stored for onResume and a
            // resync is started immediately.
            if (isInForeground || !AluUtils.isVoiceMailEnabled()) {
                processImapResult(resultData);
            } else {
                changePasswResult = resultData;
                resyncAlu();
            }
    }

    private void processImapResult(int[] resultData) {
        // Guards against a missing or short array, since both elements are read below.
        if (resultData == null || resultData.length < 2) {
            return;
        }
        Log.i(TAG, "processImapResult resultData[0] " + resultData[0] + " resultData[1] " + resultData[1]);
        // Validation finished: the gauge stops and the inputs are enabled again before the outcome
        // is shown.
        if (resultData[0] == AluConstants.EVENTS.VALIDATE_PASSWORD_FINISHED) {
            stopGauge();
            setAccessability(continueButton, true);
            setAccessability(passwordText, true);
            // Result 1 is success; 2 shows the system warning, 3 the network warning, and 6, 7 and
            // every other value the wrong-password warning; each warning also clears the field.
            switch(resultData[1]){
                case 1:
                    if ( isOnChangePasswordFromSettings ) {
                        Intent intent = new Intent(this, VoiceMailEnterNewPassword.class);
                        intent.putExtra("EXTRA_NEW_PASSWORD_SCREEN_TYPE", 2);
                        startActivityForResult(intent, 140);
                    } else {
                        try {
                            // Any exception while saving turns the result into 2 instead of 1; the
                            // screen finishes in both cases.
                            MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(passwordText.getText().toString());
                            setResult(1);
                            // The resync runs only while voicemail is enabled.
                            if (AluUtils.isVoiceMailEnabled()) {
                                resyncAlu(); 
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "notifyImapResult() validate password failed to save password in settings");
                            setResult(2);
                        }
                        finish();
                    }
                    break;
                case 2:
                    Log.d(TAG, "notifyImapResult() validate password failed - system error");
                    setWarningMessage(WarningType.SYSTEM, true);
                    break;
                case 3:
                    Log.d(TAG, "notifyImapResult() validate password failed - NETWORK_ERROR");
                    setWarningMessage(WarningType.NETWORK, true);
                    break;
                case 6:
                    Log.d(TAG, "notifyImapResult() validate password failed - FAILED_WRONG_PASSWORD");
                    setWarningMessage(WarningType.WRONG_PASSWORD, true);
                    break;
                case 7:
                    Log.d(TAG, "notifyImapResult() validate password failed - FAILED_PASSWORD_EXPIRED");
                    setWarningMessage(WarningType.WRONG_PASSWORD, true);
                    break;
                 default:
                     Log.d(TAG, "notifyImapResult() validate password failed - unfamiliar status: " + resultData[1]);
                     setWarningMessage(WarningType.WRONG_PASSWORD, true);
            }
        }
        // Checked separately from the validation branch: an admin reset opens the reset screen,
        // and a network error restores the inputs and shows the network warning, matching result
        // 3.
        if (resultData[0] == AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN) {
            Log.i(TAG, "notifyImapResult() Start new password screen after imap password was reset");
            startResetPasswordScreen();
        } else if (resultData[0] == AluConstants.EVENTS.IMAP_NETWORK_ERROR) {
            Log.d(TAG, "notifyImapResult() has NETWORK_ERROR");
            stopGauge();
            setAccessability(continueButton, true);
            setAccessability(passwordText, true);
            setWarningMessage(WarningType.NETWORK, true);
        }
        // Cleared for every event, so a replayed result is handled once only.
        changePasswResult = null;
    }

    /**
     * All warnings are hidden first so switching types never leaves two visible;
     * shouldResetPasswordText only matters for the three error types.
     */
    private void setWarningMessage(WarningType warningType, boolean shouldResetPasswordText) {
        this.warningType = warningType;
        errorNetworkWarning.setVisibility(View.GONE);
        errorSystemWarning.setVisibility(View.GONE);
        errorWrongPassword.setVisibility(View.GONE);
        enterPasswordMessageBriff.setVisibility(View.VISIBLE);
        
        switch (warningType) {
            case NETWORK:
                errorNetworkWarning.setVisibility(View.VISIBLE);
                enterPasswordMessageBriff.setVisibility(View.GONE);
                if (shouldResetPasswordText) {
                    passwordText.setText("");
                }
                break;
            case SYSTEM:
                errorSystemWarning.setVisibility(View.VISIBLE);
                enterPasswordMessageBriff.setVisibility(View.GONE);
                if (shouldResetPasswordText) {
                    passwordText.setText("");
                }
                break;
            case WRONG_PASSWORD:
                errorWrongPassword.setVisibility(View.VISIBLE);
                enterPasswordMessageBriff.setVisibility(View.GONE);
                if (shouldResetPasswordText) {
                    passwordText.setText("");
                }
                break;
            default:
        }
    }

    /**
     * This and the remaining listener callbacks are empty; the screen reacts only to
     * notifyImapResult.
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
    public void mergeCompleted(Intent intent) {
    }

    @Override
    public void notifyFirstALUSyncCompleted() {
    }
}
