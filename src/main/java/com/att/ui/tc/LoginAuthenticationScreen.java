/*
 * Presents a manual sign-in form and authenticates the entered username and password through
 * TGuardController on a background AsyncTask, passing control to TCContactingScreen on success.
 * onCreate first checks LoginController's state and shows the form only for state 10002; any other
 * state is routed away. initControls builds the form and runs again on every configuration change,
 * carrying the typed text and checkbox state into the new views. State is shared through
 * MetaSwitchSettings keys: "LoginUserName" keeps the typed username across pause and resume,
 * "LoginPopupId" remembers a dialog to reshow, and "SignInAut" holds the keep-me-logged-in choice.
 * "HspaRandomKey" holds the AES key created before the browser is opened, which decrypts the
 * credentials that come back in a VIEW intent.
 */
package com.att.ui.tc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.AlertDlgInterface;
import com.att.ui.screen.AlertIconDlg;
import com.att.ui.screen.GagueDlg;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.login.SimpleCrypto;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.sim.SimManager;
import com.att.uinbox.smsauthentication.SmsAuthenticator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The activity is its own click listener for the form's five buttons; onClick picks the action by
 * comparing the clicked view's id with each button's id.
 */
public class LoginAuthenticationScreen extends EncoreBaseActivity implements
		View.OnClickListener {

	private static final String TAG = "LoginAuthenticationScreen";
	
	/**
	 * Public dialog id for onCreateDialog, kept distinct from the private ids 0 to 8 declared
	 * below so the switch cases never collide.
	 */
	public static final int CTN_ERROR_910 = 9;

	private Button bForgotYourMIDPassword;
	private Button bForgotYourATTPassword;
	private Button bSignIn;
	private Button bRegister;
	private EditText etPassword;
	private EditText etUserName;
	private CheckBox cbKeepMeLoggedIn;
	/**
	 * Mirrors the checkbox. initControls sets it from the previous checkbox state or the
	 * "SignInAut" setting, unchecking clears it, and it only becomes true again when OK is pressed
	 * in the save-password warning dialog.
	 */
	private boolean bIsKeepMeLoggedIn = false;

	private String mPassword;
	private String mUserName;
	/**
	 * Holds the SIM subscriber id once initControls runs, and saveUserNameInSettings uses it as
	 * the SimpleCrypto key; until then it is the empty string.
	 */
	private String encryptionkey = "";
	private View.OnClickListener mUserNamePasswordWrongListener;

	// The error messages dialogs' ids
	private final int USERNAME_PASSWORD_ERROR_FIRST_TIME_DIALOG = 0;
	/**
	 * These ids are also stored under "LoginPopupId" so onResume can reshow a dialog, so they must
	 * stay distinct and non-negative, because onResume treats -1 as "nothing pending".
	 */
	private final int PASSWORD_ERROR_DIALOG = 1;
	private final int ACCOUNT_LOCKED_ERROR_DIALOG = 2;
	private final int SAVE_PASSWORD_AND_KEEP_ME_LOGGED_IN_WARNING_DIALOG = 3;
	private ImageButton bHelpID;
	private final int ID_EXAMPLES_HELP_DIALOG = 5;
	private final int FORGOT_ACCESS_ID_DIALOG = 6;
	private final int ASSOCIATE_ACCESS_ID_ERROR_DIALOG = 7;
	private final int ID_NOT_AUTHORIZED_DIALOG = 8;

	/**
	 * Last dialog built by onCreateDialog through the builder; onPause dismisses it if it is
	 * showing and persists alertDialogId so the same dialog comes back on resume.
	 */
	private AlertDlg alertDialog;
	
	private int alertDialogId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "LoginAuthenticationScreen onCreate");
		// Marks provisioning as in progress from the start; onPause, onResume, onBackPressed and a
		// failed login clear the flag, and pressing sign-in sets it again.
		MetaSwitchSettings.setUserInProvisioningProcess(true);
		super.onCreate(savedInstanceState);

		// Stored before any routing so that getInstance works inside the task callbacks and dialog
		// listeners.
		_instance = this;
		long resStatus = LoginController.INSTANCE.getLoginState();

		// Only state 10002 shows the sign-in form. Every other state goes to
		// runTCContactingActivity, which always finishes this screen.
		if (resStatus != 10002L) {
			runTCContactingActivity(resStatus);
		} else {

			initControls();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the layout for the new configuration. initControls reads the old views' text and
		// checkbox state before looking up the new views, so the user's input survives the
		// rotation.
		initControls();
	}

	/**
	 * Utils maps the login state to a target activity class. When it returns null, no activity is
	 * started, but the screen still finishes.
	 */
	public void runTCContactingActivity(long resStatus) {
		Log.i(TAG, "runTCContactingActivity status " + resStatus);
		Class<?> classNew = Utils.getClassToTcContacting(resStatus);
		if (classNew != null) {
			Intent intent = new Intent();
			intent.setClass(this, classNew);
			startActivity(intent);
		}
		finish();
	}

	private static LoginAuthenticationScreen _instance;
	/**
	 * Returns the static reference set by the most recent onCreate, not necessarily the instance
	 * this is called on.
	 */
	public LoginAuthenticationScreen getInstance() {
		return _instance;
	}

	
	// ===========================================================
	// Init
	// ===========================================================
	private void initControls() {

        setContentView(R.layout.sign_in_to_your_inbox);
        Log.i(TAG, "init");
        SimManager sm = SimManager.getInstance(this);
        // The subscriber id becomes the key that saveUserNameInSettings passes to SimpleCrypto.
        encryptionkey = sm.getSubscriberId();

        // After setContentView the fields still reference the previous layout's views (or are null
        // on first creation), so their current values are captured here before being replaced by
        // findViewById below.
        String curUserName = "";
        if (this.etUserName != null) {
        	curUserName = this.etUserName.getText().toString();
        }
        String curPassword = "";
        if (this.etPassword != null) {
        	curPassword = this.etPassword.getText().toString();
        }
        boolean keepMeLoggedInChecked = false;
        if (this.cbKeepMeLoggedIn != null) {
        	keepMeLoggedInChecked = this.cbKeepMeLoggedIn.isChecked();
        }
        this.bForgotYourMIDPassword = (Button) findViewById(R.id.ForgotYourMIDPassword);
        this.bForgotYourMIDPassword.setText(Html.fromHtml(getString(R.string.forgot_your_MediaID_password)));
        this.bForgotYourMIDPassword.setOnClickListener(this);

        this.bForgotYourATTPassword = (Button) findViewById(R.id.ForgotYourATTPassword);
        this.bForgotYourATTPassword.setText(Html.fromHtml(getString(R.string.forgot_your_ATTID_password)));
        this.bForgotYourATTPassword.setOnClickListener(this);

        this.bHelpID = (ImageButton) findViewById(R.id.bHelpID);
        this.bHelpID.setOnClickListener(this);
        
        this.bRegister = (Button) findViewById(R.id.Register);
        this.bRegister.setTextColor(getResources().getColor(R.color.register_butt_txt_color));
        this.bRegister.setOnClickListener(this);

        this.bSignIn = (Button) findViewById(R.id.SignIn);
        this.bSignIn.setOnClickListener(this);

        this.etPassword = (EditText) findViewById(R.id.password);
        this.etPassword.setTypeface(FontUtils.getCVTypeface(2, this));
        this.etUserName = (EditText) findViewById(R.id.userName);
        this.etUserName.setTypeface(FontUtils.getCVTypeface(2, this));
        // Both watchers apply the same rule: sign-in is enabled only when both fields are
        // non-empty. For example, username "a" with an empty password keeps the button disabled
        // until one password character is typed.
        this.etPassword.addTextChangedListener(new TextWatcher() {
    	
    		public void afterTextChanged(Editable s) {}
 	 	  				
    		public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
    	
       	 	public void onTextChanged(CharSequence s, int start, int before, int count) {
		       	int lenPassword = etPassword.getText().length();
		       	int lenUserName = etUserName.getText().length();
	           	
		       	if(lenPassword > 0 && lenUserName >0 ){
		       			bSignIn.setEnabled(true);
		       			bSignIn.setClickable(true);
		       	}
		       	else{
		       			bSignIn.setEnabled(false);
		       			bSignIn.setClickable(false);
		       	}
	    	}
        });
        // Set after the watcher is attached so the restored text runs onTextChanged and the
        // sign-in button's enabled state matches the restored fields.
        etPassword.setText(curPassword);

        etUserName.addTextChangedListener(new TextWatcher() {
	    	
    		public void afterTextChanged(Editable s) {}
 	 	  				
    		public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
    	
       	 	public void onTextChanged(CharSequence s, int start, int before, int count) {
		       	int lenPassword = etPassword.getText().length();
		       	int lenUserName = etUserName.getText().length();
	           	
		       	if(lenPassword > 0 && lenUserName >0 ){
		       			bSignIn.setEnabled(true);
		       			bSignIn.setClickable(true);
		       		}
		       	else{
		       			bSignIn.setEnabled(false);
		       			bSignIn.setClickable(false);
		       	}
	    	}
            });
        
        etUserName.setText(curUserName);
        
        this.cbKeepMeLoggedIn = (CheckBox) findViewById(R.id.cbSignInAut);
        this.cbKeepMeLoggedIn.setTypeface(FontUtils.getCVTypeface(2, this));
        this.cbKeepMeLoggedIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        // Stays checked if it was checked before a rebuild, otherwise falls back to the stored
        // "SignInAut" flag, which defaults to false.
        bIsKeepMeLoggedIn = keepMeLoggedInChecked
                || MetaSwitchSettings.INSTANCE.getBooleanFromSettings("SignInAut", false);

        // Applied before the change listener is attached, so restoring the state does not pop up
        // the warning dialog or write settings again.
        this.cbKeepMeLoggedIn.setChecked(bIsKeepMeLoggedIn);

        this.cbKeepMeLoggedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Checking writes true at once and shows the warning. Cancel in that
                        // dialog unchecks the box, which re-enters this listener's else branch and
                        // writes false.
                        if (isChecked) {
                            Log.i(TAG, "show the save password warning dialog");
                            LoginAuthenticationScreen.this.showDialog(SAVE_PASSWORD_AND_KEEP_ME_LOGGED_IN_WARNING_DIALOG);
                            MetaSwitchSettings.INSTANCE.saveInSettings("SignInAut", true, true);
                        } else {
                            Log.i(TAG, "uncheck the save-password ");
                            bIsKeepMeLoggedIn = false;
                            MetaSwitchSettings.INSTANCE.saveInSettings("SignInAut", false, true);
                        }
                    }

                });

        this.etUserName.setEnabled(true);
        this.etUserName.setClickable(true);
        this.etUserName.setFocusable(true);

        mUserNamePasswordWrongListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgotPasswordLink();
            }
        };


	}
	
	/**
	 * The onBackPressed is called when user pressed back button
	 * It leaves the provisioning process and updates the login status
	 */
	@Override
	public void onBackPressed() {
		// Leaving by back clears the provisioning flag and sets login status 420 before the
		// default handling finishes the activity.
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		LoginController.INSTANCE.setLoginStatus(420L);
		super.onBackPressed();
	}

	// ============================================================================
	// Listeners
	// ============================================================================


	public void onClick(View v) {
		// mPassword and mUserName are copied here because the background task reads these fields,
		// not the views. The keyboard is hidden before doAuthentication shows the progress gauge.
		if (v.getId() == this.bSignIn.getId()) {
			// reset the requestId
			SmsAuthenticator.INSTANCE.removeReauestId();
			this.mPassword = this.etPassword.getText().toString();
			this.mUserName = this.etUserName.getText().toString();
			saveUserNameInSettings();
			MetaSwitchSettings.setUserInProvisioningProcess(true);
			closeKeyboard();
			doAuthentication();
		} 
		else if (v.getId() == this.bForgotYourMIDPassword.getId()) {
			openForgotPasswordLink();
		} 
		else if (v.getId() == this.bForgotYourATTPassword.getId()) {
			showDialog(FORGOT_ACCESS_ID_DIALOG);
		} 
		else if (v.getId() == this.bRegister.getId()) {
			// Register opens the same browser link as forgot-password, so it also creates a fresh
			// decryption key.
			openForgotPasswordLink();
		} 
		else if (v.getId() == this.bHelpID.getId()) {
			showDialog(ID_EXAMPLES_HELP_DIALOG);
		} 
	}

	/**
	 * this method open web browser for forgot password/ Sing-in API link
	 */
	private void openForgotPasswordLink(){
		// Each call creates and stores a new key that overwrites "HspaRandomKey", so only
		// credentials from the most recent browser round trip can be decrypted.
		String randomKey = createRandom128bitKey();
		PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
		platformFacade.openInternetBrowser(this,Uri.parse("https://www.wireless.example/sson/m_forgotPassword?source=encore://encore.example&key="+randomKey));

	}
	/**
	 * The method creates the randomString for security.
	 * The key is used as a part of ForgotYourPassword link.
	 * In case the partner return the encrypted login values (username, password) in the query params, the key is needed to decode them in
	 * "returnFromRegisterOrForgotYourPassword" method.
	 */
	public  String createRandom128bitKey() {
		
		SecureRandom random = new SecureRandom();
		long randomLong = random.nextLong();
		// %016x zero-pads the 64-bit value to exactly 16 hex characters, for example 255 becomes
		// "00000000000000ff". As ASCII bytes that is 16 bytes, the length AES accepts for a
		// 128-bit key.
		String randomString = String.format("%016x", randomLong); // 16 characters: a 128-bit AES key
		// save the random string in settings in order to use it to decrypt the encoded password get in
		// ForgotYourPassword\Register links query params
		MetaSwitchSettings.INSTANCE.saveInSettings("HspaRandomKey",randomString, true);
		
		// The raw hex string is what gets stored and later used as the key. The caller gets it
		// Base64-encoded and then URL-encoded: 16 bytes encode to 24 Base64 characters ending in
		// "==", and the padding becomes "%3D%3D" in the query.
		String base64EncodedString = new String (Base64.encodeBase64(randomString.getBytes()));
		
		try{
			// If URL encoding throws, randomString still holds the raw hex value, so that is what
			// is returned.
			randomString = URLEncoder.encode(base64EncodedString,"UTF8");
		}
		catch(UnsupportedEncodingException ex){
			Log.e(TAG, ex);
		}
		Log.i(TAG, "randomString created");
		return randomString;
	}		
	
	/**
	 * Uses the UTF-8 bytes of randomKey as the AES key, encrypts the UTF-8 bytes of the input and
	 * returns them as Base64 text. Any failure, such as a key that is not 16, 24 or 32 bytes long,
	 * is logged and yields null.
	 */
	public static String encryptValue(String stringToEncript, String randomKey){
		
		String encodedbyBase64 = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(randomKey.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] enc = cipher.doFinal(stringToEncript.getBytes("UTF8"));
			encodedbyBase64 = new String(Base64.encodeBase64(enc), "UTF8");
		} catch (InvalidKeyException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e){
			Log.e(TAG, e.toString());
		}
		return encodedbyBase64;
		
	}
	
	
	/**
	 * Counterpart of encryptValue that uses the key stored by createRandom128bitKey. It returns
	 * null when no key is stored, or when decoding or decryption throws, for example because of a
	 * wrong key or bad padding; callers treat null as "leave the field unchanged".
	 */
	public String decryptValue(String stringToDecrypt){
		
		String decryotedString = null;
		
		try {
			
			String keyForRegister = MetaSwitchSettings.INSTANCE.getStringFromSettings("HspaRandomKey","");
			if (!TextUtils.isEmpty(keyForRegister)) {				
				// Uri.getQueryParameter has already URL-decoded the value, so only the Base64
				// layer remains to be removed here.
				byte[] base64Decoded = Base64.decodeBase64(stringToDecrypt.getBytes("UTF8"));            
				SecretKeySpec skeySpec = new SecretKeySpec(keyForRegister.getBytes("UTF8"), "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] dec = cipher.doFinal(base64Decoded);
				decryotedString = new String(dec, "UTF8");
			}
			else {
				Log.e(TAG, "keyForRegister is null");
				decryotedString = null;
			}
		} catch (InvalidKeyException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e){
			Log.e(TAG, e.toString());
		}		
		return decryotedString;
	}
	
	// ============================================================================
	// Authentication methods
	// ============================================================================

	private void closeKeyboard() {
		// The keyboard is hidden only from whichever field holds focus; when neither has focus it
		// is left as is.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (etPassword.isFocused()) {
				Log.i(TAG, "password is Selected");
				imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
			} else if (etUserName.isFocused()) {
				imm.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		Log.d(TAG, "onPause called");
		
		// Dismissing here keeps the dialog from leaking with the window. Its id is persisted so
		// onResume shows it again.
		if (alertDialog != null && alertDialog.isShowing()) {
			Log.d(TAG, "onPause alertDialog " + alertDialog.isShowing());
			alertDialog.dismiss();
			MetaSwitchSettings.INSTANCE.saveInSettings("LoginPopupId", alertDialogId, true);
		}
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		
		// save the username text in the settings
		String userName = etUserName.getText().toString();
		// An empty field is not saved, so a username saved earlier stays in settings for
		// restoreUserNameAndPassword.
		if (!TextUtils.isEmpty(userName)) {
			MetaSwitchSettings.INSTANCE.saveInSettings("LoginUserName",userName, true);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets returnFromRegisterOrForgotYourPassword, called from the
		// onResume that follows, read the browser's return URI instead of the intent that first
		// launched the screen.
		this.setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume called");
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		// The stored username is restored first, so that decrypted credentials from a browser
		// return, applied next, take priority over it.
		restoreUserNameAndPassword();
		returnFromRegisterOrForgotYourPassword();

		Log.i(TAG, "mLoginTask " + authenticationTask);
		if (authenticationTask != null) {
			Log.i(TAG,"mLoginTask isCancelled " + authenticationTask.isCancelled()
					+ " isFinished " + authenticationTask.isFinished());
		}
		
		// -1 means no pending dialog. After a stored id is shown it is reset to -1, so each dialog
		// is reshown once.
		int alertId = (int) MetaSwitchSettings.INSTANCE.getLongFromSettings("LoginPopupId", -1L);
		Log.i(TAG, "init alert id : " + alertId);
		if (alertId >= 0) {
			showDialog(alertId);
			MetaSwitchSettings.INSTANCE.saveInSettings("LoginPopupId", -1L, true);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "LoginAuthenticationScreen onDestroy");

	}

	/**
	 * Only the username is restored; a blank stored value leaves the field untouched.
	 */
	private void restoreUserNameAndPassword() {
		String userName = MetaSwitchSettings.INSTANCE.getStringFromSettings("LoginUserName", "");
		if (!TextUtils.isEmpty(userName)) {
			this.etUserName.setText(userName);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		
		// The id is recorded for every call, while alertDialog is replaced only by builder-based
		// cases. The account-locked case returns early, so it gets neither the shared cancel
		// listener nor an entry in alertDialog.
		AlertDlg.Builder builder = new AlertDlg.Builder(this);
		alertDialogId = id;
		switch (id) {

		case USERNAME_PASSWORD_ERROR_FIRST_TIME_DIALOG:
			alertDialog = builder
					.addBody(getString(R.string.incorrectUserPsw))
					.addTitle(getString(R.string.incorrectUserPswTitle))
					.addPrimaryButton(getString(R.string.ok))
					.build();
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary2Button");
				}

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.d(TAG, "handlePrimaryButton");
				}

			});
			
			break;
			
		case PASSWORD_ERROR_DIALOG:
			alertDialog = builder
					.addBody(Html.fromHtml(getString(R.string.incorrectPsw)))
					.addPrimaryButton(getString(R.string.ok))
					.build();		
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary2Button");
				}

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.d(TAG, "handlePrimaryButton");
				}

			});
			
			break;
			
		case ASSOCIATE_ACCESS_ID_ERROR_DIALOG: 
			alertDialog = builder
					.addBody(Html.fromHtml(getString(R.string.incorrectAccessID)))
					.addPrimaryButton(getString(R.string.ok))
					.build();
			
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary2Button");
				}

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.d(TAG, "handlePrimaryButton");
				}

			});
			
			break;
		case ACCOUNT_LOCKED_ERROR_DIALOG:
			AlertIconDlg dlg = new AlertIconDlg(this,
					R.drawable.error_popup_icon, R.string.CannotSignIn,
					R.string.account_locked, R.string.ok, 0, 0,
					new AlertDlgInterface() {
						
						@Override
						public void handleSecondary2Button(View v,
								boolean checkboxChecked) {
							Log.d(TAG, "handleSecondary2Button");
						}

						@Override
						public void handleSecondary1Button(View v,
								boolean checkboxChecked) {
							Log.d(TAG, "handleSecondary1Button");
						}

						@Override
						public void handlePrimaryButton(View v,
								boolean checkboxChecked) {
							Log.d(TAG, "handlePrimaryButton");
						}
					});

			return dlg;

		case ID_NOT_AUTHORIZED_DIALOG:
			// Shows the same title and body as the first-time username or password error.
			alertDialog = builder
					.addBody(getString(R.string.incorrectUserPsw))
					.addTitle(getString(R.string.incorrectUserPswTitle))
					.addPrimaryButton(getString(R.string.ok))
					.build();
			
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary2Button");
				}

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.d(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.d(TAG, "handlePrimaryButton");
				}

			});
			
			break;

		case SAVE_PASSWORD_AND_KEEP_ME_LOGGED_IN_WARNING_DIALOG:
			alertDialog = builder
					.addTitle(getString(R.string.savePassAndKeepMeLoggedIn))
					.addBody(getString(R.string.savePassAndKeepMeLoggedInBody))
					.addPrimaryButton(getString(R.string.cancel))
					.addSecondaryButton1(getString(R.string.ok))
					.build();
			// OK confirms the choice already saved by the checkbox listener. Cancel unchecks the
			// box, and that listener then saves false.
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.i(TAG,
							"SAVE_PASSWORD_AND_KEEP_ME_LOGGED_IN_WARNING_DIALOG  dialog  - OK");
					MetaSwitchSettings.INSTANCE.saveInSettings("SignInAut", true, true);
					cbKeepMeLoggedIn.setChecked(true);
					bIsKeepMeLoggedIn = true;
				}

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.i(TAG, "handleSecondary2Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.i(TAG,
							"SAVE_PASSWORD_AND_KEEP_ME_LOGGED_IN_WARNING_DIALOG  dialog  - CANCEL ");
					cbKeepMeLoggedIn.setChecked(false);
				}

			});
			break;

		case ID_EXAMPLES_HELP_DIALOG:
			alertDialog = builder
					.addBody(Html.fromHtml(getString(R.string.accessIdBody1)))
					.addPrimaryButton(getString(R.string.ok))
					.build();
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.i(TAG, "handleSecondary1Button");

				}

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.i(TAG, "handleSecondary2Button");


				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.i(TAG,
							"ID_EXAMPLES_HELP_DIALOG  dialog  - OK");


				}
			});

			break;

		case FORGOT_ACCESS_ID_DIALOG:
			alertDialog = builder
			.addBody(Html.fromHtml(getString(R.string.forgotaccessIdBody)))
			.addPrimaryButton(getString(R.string.ok)).build();
	
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
					Log.i(TAG, "handleSecondary1Button");

				}

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
					Log.i(TAG, "handleSecondary2Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
					Log.i(TAG,
							"FORGOT_ACCESS_ID_DIALOG  dialog  - OK");
				}
			});

			break;
			
			
		case CTN_ERROR_910:
			alertDialog = builder.addTitle(getString(R.string.ctn910ErrorTitle))
					.addBody(getString(R.string.ctn910ErrorBody))
					.addPrimaryButton(getString(R.string.ok))
					.build();	
			
			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean checkboxChecked) {
				}

				@Override
				public void handleSecondary1Button(View v, boolean checkboxChecked) {
				}

				@Override
				public void handlePrimaryButton(View v, boolean checkboxChecked) {
				}

			});
			break;
			
		default:
			return super.onCreateDialog(id);
		}
		
		// Cancelling any builder-based dialog records its id under "LoginPopupId" and closes the
		// screen, so the dialog shows again the next time this screen resumes.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel alertDialog " + id);
				MetaSwitchSettings.INSTANCE.saveInSettings("LoginPopupId", id, true);
				LoginAuthenticationScreen.this.finish();
				LoginAuthenticationScreen.this.getInstance().finish();

			}
		});
		return alertDialog;
	}

	
	    // ============================================================================
	    // Authentication via Manual SignIn screen
	    // ============================================================================

	    private static AuthenticationTask authenticationTask;
	    /**
	     * Progress dialog shown while the login task runs; startGauge creates it and stopGauge
	     * dismisses it.
	     */
	    private GagueDlg gagueDb;

	    /**
	     * Runs interactiveLogin off the UI thread with the credentials captured at click time. The
	     * reference to it is static and is shared by all instances of the screen.
	     */
	    private class AuthenticationTask extends AsyncTask<Void, Void, Boolean> {

	        /**
	         * Becomes true only in onPostExecute, so it stays false while the task is running and
	         * when the task is cancelled before it finishes.
	         */
	        private boolean isFinished = false;

	        protected Boolean doInBackground(Void... unused) {
	            Thread.currentThread().setName("LoginTask");
	            isFinished = false;
	            return TGuardController.INSTANCE.interactiveLogin(mUserName, mPassword);
	        }

	        @Override
	        protected void onCancelled() {

	            super.onCancelled();
	        }

	        @Override
	        protected void onPostExecute(Boolean response) {
	            stopGauge();
	            isFinished = true;
	            // A cancelled task does nothing. On failure, keep-me-logged-in is turned off. A
	            // fault string leads to an error dialog: return code 910 picks
	            // ASSOCIATE_ACCESS_ID_ERROR_DIALOG, otherwise PASSWORD_ERROR_DIALOG. Without a
	            // fault string, the screen is routed by the current login state.
	            if (!isCancelled()) {
	                if (response) {
	                    Log.i(TAG, "authentication via manual sign in screen WAS SUCCESSFUL");
	                    LoginController.INSTANCE.resetStateToFirstLogin();

	                    Intent intentAct = new Intent();
	                    intentAct.setClass(getInstance(), TCContactingScreen.class);
	                    intentAct.putExtra("gaugetext", R.string.tcValidatingGaugeText);
	                    startActivity(intentAct);
	                    finish();
	                } else {
	                	MetaSwitchSettings.setUserInProvisioningProcess(false);
	                    int dialogId = PASSWORD_ERROR_DIALOG;
	                    Log.d(TAG, "LOGIN FAILED -  bad Response");
	                    MetaSwitchSettings.INSTANCE.saveInSettings("SignInAut", false, true);
	                    cbKeepMeLoggedIn.setChecked(false);
	                    if (TGuardController.INSTANCE.mFaultString != null) {
	                        // login failed - incorrect user/password or account
	                        // locked
	                        Log.i(TAG, "login failed - incorect user/password or account locked");
	                        // The fault string is cleared after being read so the next attempt
	                        // does not see this failure again; the return code is read separately
	                        // just below.
	                        TGuardController.INSTANCE.mFaultString = null;
	                        if (TGuardController.INSTANCE.getReturnCode() == 910) {
	                            dialogId = ASSOCIATE_ACCESS_ID_ERROR_DIALOG;
	                        }

		                    // In the background no dialog can be shown, so its id is stored and
		                    // onResume shows it when the user returns.
		                    if (EncoreApplication.isAppInForeground()) {
		                    	etPassword.setText("");
		                        showDialog(dialogId);
		                        
		                    }
		                    else {
		                    	MetaSwitchSettings.INSTANCE.saveInSettings("LoginPopupId", dialogId, true);
		                    }
	                    }
	                    else {
	                        if (EncoreApplication.isAppInForeground()) {
	                            runTCContactingActivity(LoginController.INSTANCE.getLoginState());
	                        }
	                    }
	                }
	            }
	        }

	      
	        protected boolean isFinished() {
	            return isFinished;
	        }

	    
	    }

	    /**
	     * Method which performs the authentication via manual Sing-In screen
	     * against tGuard in a background task.
	     */
	    private void doAuthentication() {
	        Log.i(TAG, "doAuthentication()");

	        startGauge();

	        // A new task starts only when none exists or the previous one was cancelled or has
	        // finished; a tap while a login is still running does not start a second login.
	        if (authenticationTask == null || authenticationTask.isCancelled() || authenticationTask.isFinished()) {
	            authenticationTask = new AuthenticationTask();
	            authenticationTask.execute();
	        }

	    }

		protected void startGauge() {
			
			Log.i(TAG, "startGauge started");
			gagueDb = new GagueDlg(this);
			// Cancelling the gauge closes the screen, but the task keeps running; its
			// onPostExecute still handles the result.
			gagueDb.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "Login operation go to background.");
					gagueDb.dismiss();
					LoginAuthenticationScreen.this.getInstance().finish();
				}
			});
			gagueDb.show();

		}

		protected void stopGauge() {
			Log.i(TAG, "stopGauge started");
			// Null-safe, and it clears the reference so a later call does nothing.
			if (gagueDb != null) {
				gagueDb.dismiss();
				gagueDb = null;
			}
		}

	    /**
		 * Description: Method checks if user returns from Register or
		 * ForgetYourPassword screen and extract username and password if available
		 * In case the received username and password are encrypted by a key, we need to decrypt them.
		 */
		protected boolean returnFromRegisterOrForgotYourPassword() {
			// Returns true only for a VIEW intent whose scheme matches R.string.hostName and whose
			// host matches the expected value. Each credential present is decrypted and written
			// into its field; missing or undecryptable values leave the field unchanged.
			boolean result = false;
			Log.i(TAG, "returnFromRegisterOrForgotYourPassword started");
			Intent intent = getIntent();
			if (intent != null) {
				Uri uri = intent.getData();
				if (!TextUtils.isEmpty(intent.getAction())
						&& (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))
						&& uri != null
						&& (uri.getScheme().equals(getString(R.string.hostName))) 
						&& (uri.getHost().equals("encore.example"))) {
					// Customer press the "Register" or "Forgot your password" from screen and returned from browser
					Log.i(TAG, "returnFromRegisterOrForgotYourPassword  host name is correct");
					Log.i(TAG, "Activated from browser. URL=" + uri.toString());
					
					String userFromServer = uri.getQueryParameter(getString(R.string.urlUsername));
					String pswFromServer = uri.getQueryParameter(getString(R.string.urlPassword));
					
					if (!TextUtils.isEmpty(userFromServer)){
						userFromServer = decryptValue(userFromServer);
						if (userFromServer != null) {
							etUserName.setText(userFromServer);
						}
					}
					else {
						Log.e(TAG, "returnFromRegisterOrForgotYourPassword  User name in the link is null");
					}
					
					// The key is cleared only after a password parameter is seen, so a return that
					// carries only a username leaves the key available for a later return.
					if (!TextUtils.isEmpty(pswFromServer)){
						pswFromServer = decryptValue(pswFromServer);
						if (pswFromServer != null) {
							etPassword.setText(pswFromServer);
						}
						// password is retrieved, clear the random key
						MetaSwitchSettings.INSTANCE.saveInSettings("HspaRandomKey",
								"", true);
					}
					else {
						Log.e(TAG,	"returnFromRegisterOrForgotYourPassword  Password in the link is null");
					}
					result = true;
				}
				else if (uri != null){
					Log.i(TAG, "uri.getHost():"+ uri.getHost() + " VS "+ getString(R.string.hostName));
					Log.i(TAG, "uri.getScheme():" + uri.getScheme() + "VS" + "encore.example");

				}
			}
			return result;
		}
		
		/**
		 * An empty username is not saved. Otherwise the username is encrypted with the subscriber
		 * id, and any encryption or storage exception is logged and nothing is written.
		 */
		private void saveUserNameInSettings() {
			String rawUserName = this.etUserName.getText().toString();

			if ((rawUserName == null) || (rawUserName.length() <= 0)) {
				return;
			}
			try {
				this.mUserName = rawUserName;
				String encryptedUserName = SimpleCrypto.encrypt(this.encryptionkey, rawUserName);
				Log.i(TAG, "saveUserNameInSettings encryptedUserName:" + encryptedUserName);
				MetaSwitchSettings.INSTANCE.saveInSettings("username", encryptedUserName, true);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}


}
