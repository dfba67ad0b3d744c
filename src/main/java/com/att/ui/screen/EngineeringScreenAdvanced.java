/*
 * An engineering activity for inspecting and tampering with the messaging app's local state during
 * testing. onCreate binds every widget and loads each checkbox, text field and spinner from stored
 * MetaSwitchSettings values; the listeners then write changes straight back under the same keys,
 * and onPause saves the free-text fields. The heavier jobs run in AsyncTasks: counting app and
 * native messages, copying the database file to external storage, resetting the database and login
 * state, and marking a backend ID range as system deleted. Each task locks the screen orientation
 * and shows a non-cancelable progress dialog in onPreExecute, then undoes both in onPostExecute.
 */
package com.att.ui.screen;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.UiConstants;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.tc.TCContactingScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.TimeDateUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessageUtils;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.provisioning.NimbusLogin;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Advanced engineering screen. It provides the ability to get the count of messages in the
 * application DB and in the native providers, copy the application DB to the SD card, reset the
 * DB, mark a range of messages as system deleted and toggle various test simulations.
 */
public class EngineeringScreenAdvanced extends EngineeringScreen
{
	
	private final static String TAG = "EngineeringScreenAdvanced";
	
	/**
	 * Selector values handed to getCountNative to pick which native content provider to count; any
	 * other value matches none of its branches.
	 */
	private static int SMS_TYPE = 1;
	private static int MMS_TYPE = 2;
	private static int CALL_LOG_TYPE = 3;
	
	/**
	 * Shared status line written by onCreate's deposit buttons and by the count and reset tasks,
	 * so it reflects whichever of them ran last.
	 */
	private TextView statusText;
	
	private Button mCopyDB;
	private Button mResetDB;
	private Button mQueryDB;
	private TextView mDBCountsText;
	private CheckBox simulateHTTP500CheckBox;
	private CheckBox simulateFailureOnNimbusSessionGenerationCheckBox;
	private CheckBox simulateNimbusLogin;
	private CheckBox simulateNimbusProvisioning;
	private CheckBox simulateSocketTimeOutCheckBox;
	private CheckBox forceHttpDisableHttpsCheckBox;
	private CheckBox mIsDeleteUnreconciledMsgs;
	private CheckBox mIsMMSHeaderDownloadForHashCalc;
	private CheckBox sendLargeSmsAsSmsCheckBox;
	private CheckBox forceMsisdnScreen;
	private CheckBox failPAT;
	private CheckBox simulateComet504;
	private Button cleanSessionId;
	private Button fakeSessionId;
	private Button cleanToken;
	private Button fakePAT;
	private Button cleanNimbusSession;
	private Button fakeNimbusSession;
	private Button cleanTGuardToken;
	private Button fakeTGuardToken;
	private Button simulateDepositeCheckBox;
	private Button simulateForceDepositeCheckBox;
	
	/**
	 * These four fields are filled from settings in onCreate and written back in onPause, but only
	 * when non-empty.
	 */
	private EditText nimbusProvTimeEditText;
	private EditText mswEditText;
	private EditText atsTokenEditText;
	private EditText outageTimerEditText;
	
	private Button systemDeletionButton;
	/**
	 * Start and end backend IDs for the system-deletion range; both are passed as raw strings to
	 * UpdateMessageNonDepositbleAsync, which splits them.
	 */
	private EditText sIdEditText;
	private EditText eIdEditText;
	private EditText editTextDelayAfterNimbusError;
	
	/**
	 * Spinners whose selections feed the simulation settings; each is set up by its own init
	 * method called near the end of onCreate.
	 */
	protected Spinner nimbusErrorSpinner;
	protected Spinner nimbusProvisioningErrorSpinner;
	protected Spinner nimbusLoginErrorSpinner;

    /** Called when the EngineeringScreenAdvanced activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, since every widget reference comes
        // from it.
        setContentView(R.layout.engineering_screen_advanced);
        
        sIdEditText = (EditText)findViewById(R.id.sidEditText);
        eIdEditText = (EditText) findViewById(R.id.eidEditText);

        systemDeletionButton = (Button)findViewById(R.id.update_DB_button);
        // Starts the background task that marks the entered backend ID range as system deleted; an
        // empty or unsplittable ID is handled inside the task, not here.
        systemDeletionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sIdEditText.getText() != null && sIdEditText.getText() != null) {
                    String sid = sIdEditText.getText().toString();
                    String eid = eIdEditText.getText().toString();
                    new UpdateMessageNonDepositbleAsync().execute(sid, eid);
                }
            }
        });


		mCopyDB = (Button)findViewById(R.id.engScreen_copyDBButton);
		// The copy button disables itself until ExportDatabaseFileTask.onPostExecute re-enables
		// it, so at most one copy started from this button runs at a time.
		mCopyDB.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Disable the button, it will enabled after copying the DB
            	mCopyDB.setEnabled(false);
            	copyApplicationDBToSDCard();
            }
        });
		
		mResetDB = (Button)findViewById(R.id.engScreen_resetDbButton);
		mResetDB.setOnClickListener(new View.OnClickListener() 
        {
            // The reset task is only queued here; its onPostExecute runs later on the main thread,
            // so the disable below always takes effect before the task can re-enable the button.
            public void onClick(View v) 
            {
            	doResetDb();
            	// Disable the button, it will enabled after db reset
            	mResetDB.setEnabled(false);
            	// This toast appears at click time, before the reset finishes; ResetDBTask shows
            	// its own success or failure toast afterwards.
            	showToastMsg("Reset database");
            }
        });
	    
	    mDBCountsText = (TextView)findViewById(R.id.engScreen_dbCountsText);
	    // With freezesText the TextView keeps its text in saved instance state, so the counts
	    // survive the activity being recreated.
	    mDBCountsText.setFreezesText(true);
	    
	    mQueryDB = (Button)findViewById(R.id.engScreen_QueryDB);
	    // Counting disables the copy button rather than the query button, so a database copy
	    // cannot start while counts are being read; CalculateDBCountTask re-enables it.
	    mQueryDB.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Disable the copy button, it will enabled after counting the DB
            	mCopyDB.setEnabled(false);
            	calculateDBCountAsync();
            }
        });
	     
	    statusText = (TextView)findViewById(R.id.engScreen_retrieveStatus);
	    statusText.setFreezesText(true);
	    statusText.setTypeface(FontUtils.getCVTypeface(2, this));

	    ////////////////////////////////////////Metaswitch
	    initRetryList();
	    
	    // Both deposit buttons delegate to MBox with a fixed message count of "5"; the only
	    // difference is the force flag, false here and true below.
	    simulateDepositeCheckBox = (Button)findViewById(R.id.simulateToBeDepositeWithBackendIdCheckBox);
	    simulateDepositeCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	setMessagesWithBackendIdToBeDeposit(false, "5");
            	statusText.setText(R.string.engScreen_resetCounter);
            	showToastMsg("Messages With BackendIds Set to TO_BE_DEPOSITE");
            }
        });
	    
	    simulateForceDepositeCheckBox = (Button)findViewById(R.id.simulateToBeForceDepositeWithBackendIdCheckBox);
	    simulateForceDepositeCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	setMessagesWithBackendIdToBeDeposit(true, "5");
            	statusText.setText(R.string.engScreen_resetCounter);
            	showToastMsg("Messages With BackendIds Set to TO_BE_FORCE_DEPOSITE");
            }
        });
	    
	    mCopyDB.setTypeface(FontUtils.getCVTypeface(2, this));
		mResetDB.setTypeface(FontUtils.getCVTypeface(2, this));
		
		///TimeOutException
		boolean simulateTimeoutException = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulateTimeOutException", false);
		simulateSocketTimeOutCheckBox = (CheckBox)findViewById(R.id.simulateTimeOutSocketExceptionCheckBox);
		// The stored value is applied before the listener is attached, so restoring the checkbox
		// state does not write the setting back again.
		simulateSocketTimeOutCheckBox.setChecked(simulateTimeoutException);
		simulateSocketTimeOutCheckBox.setTypeface(FontUtils.getCVTypeface(2, this));
		
		// Each toggle writes its boolean immediately under the same key it was read from; this
		// read-then-listen pattern repeats for every simulation checkbox below.
		simulateSocketTimeOutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("simulateTimeOutException", isChecked, true);
            }
        });
		
		///HTTP500
		boolean simulateHttp500 = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulate500error", false);
		simulateHTTP500CheckBox = (CheckBox)findViewById(R.id.simulateHTTP500CheckBox);
		simulateHTTP500CheckBox.setChecked(simulateHttp500);
		simulateHTTP500CheckBox.setTypeface(FontUtils.getCVTypeface(2, this));
		
		simulateHTTP500CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("simulate500error", isChecked, true);
            }
        });
		
		///Force HTTP
		boolean forceHttpDisableHttps = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("forceHttpDisableHttps", false); //default is false
		forceHttpDisableHttpsCheckBox = (CheckBox)findViewById(R.id.forceHttpDisableHttps);
		forceHttpDisableHttpsCheckBox.setChecked(forceHttpDisableHttps);
		forceHttpDisableHttpsCheckBox.setTypeface(FontUtils.getCVTypeface(2, this));
		
		forceHttpDisableHttpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("forceHttpDisableHttps", isChecked, true);
            }
        });
		
		/// nimbus session generation failure
		boolean simulateFailureOnNimbusSessionGeneration = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulateNimbusSessionGenerationFailure", false);
		simulateFailureOnNimbusSessionGenerationCheckBox = (CheckBox)findViewById(R.id.simulateFailureOnNimbusSessionGenerationCheckBox);
		simulateFailureOnNimbusSessionGenerationCheckBox.setChecked(simulateFailureOnNimbusSessionGeneration);
		simulateFailureOnNimbusSessionGenerationCheckBox.setTypeface(FontUtils.getCVTypeface(2, this));
		
		simulateFailureOnNimbusSessionGenerationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("simulateNimbusSessionGenerationFailure", isChecked, true);
            }
        });
		
		// Mids screen 
	    forceMsisdnScreen = (CheckBox)findViewById(R.id.forceMsisdnCheckBox);
	    // Reads the stored flag inline with a false default, matching the other checkboxes.
	    forceMsisdnScreen.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
	                                    "forceMediaIdScreenKey", false));
	    forceMsisdnScreen.setTypeface(FontUtils.getCVTypeface(2, this));
	    forceMsisdnScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaIdScreenKey", isChecked, true);
			}
		});
	    
	    // failPAT
	    failPAT = (CheckBox)findViewById(R.id.failPAT);
	    // Uses the same key prefix as the other NimbusLogin simulation settings in
	    // initNimbusLoginSimulation.
	    failPAT.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
	    		             "NimbusLoginSimulatePatFailed", false));
	    failPAT.setTypeface(FontUtils.getCVTypeface(2, this));
	    
	    failPAT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MetaSwitchSettings.INSTANCE.saveInSettings("NimbusLoginSimulatePatFailed", isChecked, true);
			}
		});
	    
	    // simulateComet504
	    simulateComet504 = (CheckBox)findViewById(R.id.simulateComet504);
	    // Persisted the same way as the other simulation toggles: read with a false default, then
	    // saved on every change.
	    simulateComet504.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
	    		             "simulateComet504", false));
	    simulateComet504.setTypeface(FontUtils.getCVTypeface(2, this));
	    
	    simulateComet504.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MetaSwitchSettings.INSTANCE.saveInSettings("simulateComet504", isChecked, true);
			}
		});
	    
	    ////////////////// Authentication tests
	    cleanSessionId = (Button)findViewById(R.id.btnCleanSession);
	    fakeSessionId = (Button)findViewById(R.id.btnFakeSession);
	    cleanToken = (Button)findViewById(R.id.btnCleanToken);
	    fakePAT = (Button)findViewById(R.id.btnFakePAT);
    	cleanNimbusSession = (Button)findViewById(R.id.btnCleanNimbusSession);
	    fakeNimbusSession = (Button)findViewById(R.id.btnFakeNimbusSession);
    	cleanTGuardToken = (Button)findViewById(R.id.btnCleanTguredToken);
	    fakeTGuardToken = (Button)findViewById(R.id.btnFakeTguredToken);
	    
	    // Clears only the EP session ID, then resets the background-login flag, the
	    // "isNotReadyYet" setting, the login state and the provisioning flag so the app will start
	    // a fresh login.
	    cleanSessionId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// set session id to null
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);
				TCContactingScreen.setLoginInBackroundRunning(false);
				MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
				// Without this call the login controller would still consider the user logged in
				// even though no session ID is stored.
				LoginController.INSTANCE.setNotLoggedInWhenSessionExpiredOrNonExists();
            	MetaSwitchSettings.setUserInProvisioningProcess(false);
				Log.i(TAG ,"Clean EP session id");
            }
        });
	    
	    // Stores a fixed literal session ID so requests go out with a session the server will not
	    // recognise.
	    fakeSessionId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sessionID = "3e7e62f486ed4c5a";
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", sessionID, true);
				Log.i(TAG, "fake EP session id to " + sessionID);
            }
        });
	    
	    // Like cleanSessionId, but also clears the stored token; it does not reset the
	    // provisioning flag.
	    cleanToken.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// set session id to null
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);

				// set Token to null
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, true);
				TCContactingScreen.setLoginInBackroundRunning(false);
				MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
				LoginController.INSTANCE.setNotLoggedInWhenSessionExpiredOrNonExists();
				// Emptying the field means onPause skips it, so the stored smsAuthAtsToken is not
				// rewritten from this field.
				atsTokenEditText.setText("");
				Log.i(TAG ,"Clean EP Token,EP session id");
            }
        });
	    
	    fakePAT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String PAT = "MCwCFGIuOhyk5rryY5BzNobt6UxqSn12AhQk0VYQ+aE32LDBSy1koRwlvInEKQ==";
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", PAT, true);
				Log.i(TAG, "fake EP Token to " + PAT);
            }
        });
	    
	    // Clears the stored Nimbus cookies as well as the token and session ID, then resets login
	    // state the same way as cleanToken.
	    cleanNimbusSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// set nimbus cookies to null
            	MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", null, true);
            	
            	// set session id to null
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);

				// set Token to null
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, true);
				TCContactingScreen.setLoginInBackroundRunning(false);
				MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
				LoginController.INSTANCE.setNotLoggedInWhenSessionExpiredOrNonExists();
				atsTokenEditText.setText("");
				Log.i(TAG ,"Clean Nimbus Session,EP Token,EP session id");
            }
        });
	    
	    // Keeps each stored cookie but appends "rr" to it, so the cookies are still present yet no
	    // longer match what the server issued.
	    fakeNimbusSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String cookiesStr = MetaSwitchSettings.INSTANCE.getStringFromSettings("nimbusSessionCoockie", null);
            	String cookiesToSave = "";
            	StringBuilder newCookies = new StringBuilder();
            	if (!TextUtils.isEmpty(cookiesStr)) {
            		// corrupt every cookie by appending a suffix to it
                    StringTokenizer st = new StringTokenizer(cookiesStr, ";");
                    while (st.hasMoreTokens()) {
                    	newCookies.append(";").append(st.nextToken()).append("rr");
                    }
                    // The builder starts every token with ";", so the first character is dropped;
                    // for example "a=1;b=2" becomes ";a=1rr;b=2rr" and is saved as "a=1rr;b=2rr".
                    // With no stored cookies an empty string is saved instead.
                    cookiesToSave = newCookies.toString().substring(1);
            	} 
				MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", cookiesToSave, true);
				Log.i(TAG, "fake Nimbus Cookeis saved");
            }
        });
	    
	    // Resets the login state machine first, then clears the session ID, token, ATS token and
	    // Nimbus cookies, so the next login starts from the beginning.
	    cleanTGuardToken.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	LoginController.INSTANCE.resetStateToFirstLogin();
            	        	
            	// set session id to null
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);
				
				// set Token to null
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, true);
				
				LoginController.INSTANCE.setNotLoggedInWhenSessionExpiredOrNonExists();
				
            	// set token to null
				MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken", null, true);
				
				// set nimbus cookies to null
            	MetaSwitchSettings.INSTANCE.saveInSettings("nimbusSessionCoockie", null, true);
				TCContactingScreen.setLoginInBackroundRunning(false);
				MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
				Log.i(TAG ,"clean Tguard Token, Nimbus Session, EP Token, EP session id");
            }
        });
	    
	    // Stores a fixed literal ATS token in place of the real one; the edit text is not updated
	    // to match.
	    fakeTGuardToken.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tGuardToken = "Z9WqtTlTdOmCnCeC92mMfmOPrPs=";
				MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken", tGuardToken, true);
				Log.i(TAG, "fake  TGuard Token to " + tGuardToken);
            }
        });
	    
	    // Prefilled only when a value is stored; otherwise the field keeps its layout default.
	    atsTokenEditText = (EditText)findViewById(R.id.engAtsToken);
	    String atsToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("smsAuthAtsToken", null);
	    if (atsToken != null) {
	    	atsTokenEditText.setText(atsToken);
	    }
	    
	    outageTimerEditText = (EditText)findViewById(R.id.engOutageTimer);
	    String outageTime = MetaSwitchSettings.INSTANCE.getStringFromSettings("outageTimer", null);	    
	    if (outageTime != null) {
	    	outageTimerEditText.setText(outageTime);
	    }
	    
	    mswEditText = (EditText)findViewById(R.id.mswURI);
	    String mswURI = MetaSwitchSettings.INSTANCE.getStringFromSettings("Uri", null);	    
	    if (mswURI != null) {
	    	mswEditText.setText(mswURI);
	    }
	    
	    nimbusProvTimeEditText = (EditText)findViewById(R.id.nimbusProvTime);
	    // A missing timestamp shows as "0", and onPause writes that 0 back as a long because the
	    // field is no longer empty.
	    long nimbusProvisioningTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusProvisionTimeStamp", 0L);
	    nimbusProvTimeEditText.setText(String.valueOf(nimbusProvisioningTime));
	    
	    // initNimbusLoginSimulation must run before the activity can pause, because it assigns
	    // editTextDelayAfterNimbusError, which onPause reads.
	    initNimbusErrorList();
	    initNimbusProvisioningSimulation();
	    initNimbusLoginSimulation();
	    initDeleteUnReconciledCheckBox();
	    initMMSLocalHashCheckBox();
	    initSendLargeSmsAsSms();
		// initRetryList runs a second time here; each call writes "Off" to the retry setting and
		// rebuilds the spinner.
		initRetryList();
	}

    /**
     * Delegates to MBox; numberOfMessages is passed through as a string.
     */
    protected void setMessagesWithBackendIdToBeDeposit(boolean forceDeposite, String numberOfMessages) 
    {
		MBox.getInstance().setMessageWithBackendIdToBeDeposit(forceDeposite, numberOfMessages);
	}
    
    /**
     * Starts the copy asynchronously; the caller must already have disabled mCopyDB, since the
     * task re-enables it when done.
     */
    protected void copyApplicationDBToSDCard()
	{
		new ExportDatabaseFileTask().execute();
	}
    
    /**
     * Saves each free-text field only when it has text; an emptied field leaves its stored setting
     * unchanged rather than clearing it.
     */
    @Override
    protected void onPause() 
    {
    	String editTextField = atsTokenEditText.getText().toString();
    	if (!TextUtils.isEmpty(editTextField)) {
    		MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthAtsToken", editTextField, true);
    	}
    	
    	editTextField = outageTimerEditText.getText().toString();
    	if (!TextUtils.isEmpty(editTextField)) {
    		MetaSwitchSettings.INSTANCE.saveInSettings("outageTimer", editTextField, true);
    	}
    	
    	editTextField = mswEditText.getText().toString();
    	if (!TextUtils.isEmpty(editTextField)) {
    		MetaSwitchSettings.INSTANCE.saveInSettings("Uri", editTextField, true);
    	}
    	
    	editTextField = nimbusProvTimeEditText.getText().toString();
    	if (!TextUtils.isEmpty(editTextField)) {
    		// This field and the delay field below are parsed with Long.parseLong, so they are
    		// expected to hold decimal whole numbers, for example "1500" is stored as 1500L.
    		MetaSwitchSettings.INSTANCE.saveInSettings("nimbusProvisionTimeStamp", Long.parseLong(editTextField), true);
    	}
    	
    	editTextField = editTextDelayAfterNimbusError.getText().toString();
    	if (!TextUtils.isEmpty(editTextField)) {
    		MetaSwitchSettings.INSTANCE.saveInSettings("nimbusAfterErrorDelay", Long.parseLong(editTextField), true);
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() 
    {
    	// Finishes this screen directly instead of using the default back handling; onPause still
    	// runs and saves the fields.
    	finish();
    }
    
    /**
     * init Nimbus Error List
     */
    protected void initNimbusErrorList() {
    	// Builds the list of injectable Nimbus error codes, with 0L first and then each
    	// TGuardTokenErrorCodes value's code in enum order.
    	nimbusErrorSpinner = (Spinner) findViewById(R.id.nimbusErrorSpinner);
    	
    	List<Long> list = new ArrayList<Long>();
    	list.add(0L);
    	for (LoginConstants.TGuardTokenErrorCodes errorInstance : LoginConstants.TGuardTokenErrorCodes.values()) {
    		list.add(errorInstance.getErrorCode());
    	}

    	ArrayAdapter<Long> dataAdapter = new ArrayAdapter<Long>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nimbusErrorSpinner.setAdapter(dataAdapter);
        nimbusErrorSpinner.setPromptId(R.string.nimbusError);
        nimbusErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos,
        			long id) {
        		// The selected code goes into a static in UiConstants and is not written to
        		// settings, so the choice does not persist with the other simulation settings on
        		// this screen.
        		UiConstants.setNIMBUS_SIMULATE_ERROR((Long)parent.getItemAtPosition(pos));
        	}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    }
    
    /**
     * Binds the NimbusLogin simulation toggle, the post-error delay field and the scenario
     * spinner.
     */
    protected void initNimbusLoginSimulation() {
    	boolean isSimulateNimbusLogin = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusLoginSimulateIsSimulate", false);
    	simulateNimbusLogin = (CheckBox)findViewById(R.id.simulateNimbusLogin);
		simulateNimbusLogin.setChecked(isSimulateNimbusLogin);
		simulateNimbusLogin.setTypeface(FontUtils.getCVTypeface(2, this));
		simulateNimbusLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MetaSwitchSettings.INSTANCE.saveInSettings("NimbusLoginSimulateIsSimulate", isChecked, true);
			}
		});
		
		editTextDelayAfterNimbusError = (EditText) findViewById(R.id.engDelayAfterNimbusError);
    	
		nimbusLoginErrorSpinner = (Spinner) findViewById(R.id.nimbusLoginErrorSpinner);
    	
    	// The list follows values() order, so a spinner position equals the scenario's position in
    	// the enum.
    	List<NimbusLogin.SimulateNimbusLoginScenario> list = new ArrayList<NimbusLogin.SimulateNimbusLoginScenario>();
    	for (NimbusLogin.SimulateNimbusLoginScenario errorInstance : NimbusLogin.SimulateNimbusLoginScenario.values()) {
    		list.add(errorInstance);
    	}

    	ArrayAdapter<NimbusLogin.SimulateNimbusLoginScenario> dataAdapter = new ArrayAdapter<NimbusLogin.SimulateNimbusLoginScenario>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nimbusLoginErrorSpinner.setAdapter(dataAdapter);
        nimbusLoginErrorSpinner.setPromptId(R.string.nimbusLoginError);
        nimbusLoginErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos,
        			long id) {
        		// The stored value is the position, not the enum name, so reordering
        		// SimulateNimbusLoginScenario changes which scenario an existing stored code
        		// means.
        		MetaSwitchSettings.INSTANCE.saveInSettings("NimbusLoginSimulateScenarioCode", pos, true);
        	}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    }
   
    /**
     * Same structure as initNimbusLoginSimulation, but for provisioning: a toggle plus a scenario
     * spinner whose position is stored.
     */
    protected void initNimbusProvisioningSimulation() {
    	boolean isSimulateNimbusProvisioning = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("NimbusProvisioningSimulateIsSimulate", false);
    	simulateNimbusProvisioning = (CheckBox)findViewById(R.id.simulateNimbusProvisioning);
		simulateNimbusProvisioning.setChecked(isSimulateNimbusProvisioning);
		simulateNimbusProvisioning.setTypeface(FontUtils.getCVTypeface(2, this));
		simulateNimbusProvisioning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MetaSwitchSettings.INSTANCE.saveInSettings("NimbusProvisioningSimulateIsSimulate", isChecked, true);
			}
		});
    	
    	nimbusProvisioningErrorSpinner = (Spinner) findViewById(R.id.nimbusProvisioningErrorSpinner);
    	
    	List<NimbusProvisioningUtils.SimulateNimbusProvisioningScenario> list = new ArrayList<NimbusProvisioningUtils.SimulateNimbusProvisioningScenario>();
    	for (NimbusProvisioningUtils.SimulateNimbusProvisioningScenario errorInstance : NimbusProvisioningUtils.SimulateNimbusProvisioningScenario.values()) {
    		list.add(errorInstance);
    	}

    	ArrayAdapter<NimbusProvisioningUtils.SimulateNimbusProvisioningScenario> dataAdapter = new ArrayAdapter<NimbusProvisioningUtils.SimulateNimbusProvisioningScenario>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nimbusProvisioningErrorSpinner.setAdapter(dataAdapter);
        nimbusProvisioningErrorSpinner.setPromptId(R.string.nimbusProvisioningError);
        nimbusProvisioningErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos,
        			long id) {
        		// Like the login spinner, this stores a position that depends on the declaration
        		// order of SimulateNimbusProvisioningScenario.
        		MetaSwitchSettings.INSTANCE.saveInSettings("NimbusProvisioningSimulateScenarioCode", pos, true);
        	}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    
    }

	private void initDeleteUnReconciledCheckBox()
	{
		mIsDeleteUnreconciledMsgs = (CheckBox) findViewById(R.id.deleteUnreconMsgs);
		// The null check lets a layout without this checkbox skip the feature instead of failing;
		// the two init methods below follow the same pattern.
		if (mIsDeleteUnreconciledMsgs != null)
		{
			// The box is only ever checked here, never unchecked, so it keeps the layout's initial
			// state when the setting is false.
			if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("test_unreconciled_messages", false))
			{
				mIsDeleteUnreconciledMsgs.setChecked(true);
			}
			mIsDeleteUnreconciledMsgs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					MetaSwitchSettings.INSTANCE.saveInSettings("test_unreconciled_messages", isChecked, true);
				}
			});
		}

	}
	private void initMMSLocalHashCheckBox()
	{
		mIsMMSHeaderDownloadForHashCalc = (CheckBox) findViewById(R.id.LocalMMSHashCalcError);
		if (mIsMMSHeaderDownloadForHashCalc != null)
		{
			if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("test_mms_no_header_for_hash", false))
			{
				mIsMMSHeaderDownloadForHashCalc.setChecked(true);
			}
			mIsMMSHeaderDownloadForHashCalc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					MetaSwitchSettings.INSTANCE.saveInSettings("test_mms_no_header_for_hash", isChecked, true);
				}
			});
		}

	}
	private void initSendLargeSmsAsSms()
	{
		sendLargeSmsAsSmsCheckBox = (CheckBox) findViewById(R.id.sendLargeSmsAsSms);
		if (sendLargeSmsAsSmsCheckBox != null)
		{
			if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("send_large_sms_as_sms", false))
			{
				sendLargeSmsAsSmsCheckBox.setChecked(true);
			}
			sendLargeSmsAsSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					MetaSwitchSettings.INSTANCE.saveInSettings("send_large_sms_as_sms", isChecked, true);
				}
			});
		}
	}
    /**
     * Runs the count job off the main thread; the caller disables mCopyDB first and the task
     * re-enables it.
     */
    protected void calculateDBCountAsync()
	{
		new CalculateDBCountTask().execute();
	}
    
    /**
     * Builds a multi-line summary of app-database and native-provider counts in the background and
     * shows it in mDBCountsText.
     */
    private class CalculateDBCountTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Created with the activity as context when the task object is created, on the main
		 * thread, before execute is called.
		 */
		private final ProgressDialog dialog = new ProgressDialog(EngineeringScreenAdvanced.this);
		
		@Override
	    protected void onPreExecute() 
	    {
			statusText.setText(R.string.engScreen_dbReset);
			// Locking orientation keeps the activity from being recreated while the dialog is up,
			// so the task's views and dialog stay attached until onPostExecute unlocks it.
			lockScreenOrientation();
			dialog.setMessage("Please Wait...");
	        // Non-cancelable, so the user cannot dismiss the dialog and trigger another job before
	        // this one finishes.
	        dialog.setCancelable(false);
	        dialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			MBox mbox = MBox.getInstance();
			
			String dbCountsStr;
			int pendingToDepositCount = 0;
			Cursor cursor = null;
			try
			{
				/** GET COUNT OF MESSAGES PENDING TO DEPOSIT*/
				cursor = mbox.getMessagesDB().getAllMessagesBySyncStatus(4, 0L);
				// The pending count stays 0 if the cursor is null or empty, or if the query
				// throws, since the exception is only logged.
				if (cursor != null && cursor.moveToFirst())
				{
					pendingToDepositCount = cursor.getCount();
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, e);
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
			
			// For example, 3 conversations, 10 messages and 2 pending give "Total Conversations:
			// 3\nTotal Messages: 10\nPending to deposit: 2", followed by the native line.
			dbCountsStr = "Total Conversations: " + mbox.getNumberOfConversations() + 
					"\nTotal Messages: " + mbox.getTotalNumberOfMessages() + 
					"\nPending to deposit: " + pendingToDepositCount;
			// Runs three native provider queries one after another in this background thread: SMS,
			// MMS, then the call log.
			final String nativeCountS = "\nNative SMS: " + getCountNative(SMS_TYPE) + " MMS: " + getCountNative(MMS_TYPE) + " CALLS: " + getCountNative(CALL_LOG_TYPE);
			dbCountsStr+=  nativeCountS;
			
			Log.i(TAG, "getDbMessagesAndConversationsCount: " + dbCountsStr);
			Log.i(TAG, "getDbMessagesAndConversationsCount: native count -  " + nativeCountS);
			
			return dbCountsStr;
		}
		
		@Override
		protected void onPostExecute(String dbCountsStr)
		{
			// Dismisses the dialog before unlocking orientation, reversing the order used in
			// onPreExecute.
			if (dialog != null && dialog.isShowing()) 
	        {
	            dialog.dismiss();
	        }

			mDBCountsText.setText(dbCountsStr);
			unlockScreenOrientation();
			
			// Enable the copy button, it was disabled before counting the DB
			mCopyDB.setEnabled(true);
		}
	}

    
	/**
	 * Counts rows in the native SMS, MMS or call-log provider by querying every column with no
	 * filter and reading the cursor size.
	 */
	private int getCountNative(int type){
		
		Uri uri = null;
		if (type == SMS_TYPE) {
			uri = Telephony.Sms.CONTENT_URI;
		}
		else if (type == MMS_TYPE){
			// MMS is addressed through a literal content URI, while SMS and calls use the platform
			// constants.
			uri = Uri.parse("content://mms");
		}else if (type == CALL_LOG_TYPE){
			uri = CallLog.Calls.CONTENT_URI;
		}
		
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		// Hands the cursor to the activity, which manages and closes it with the activity
		// lifecycle, so it is not closed here.
		startManagingCursor(cursor);
		int count = cursor.getCount();

		if (cursor.getCount()>0){
			String countS = Integer.toString(cursor.getCount());
			Log.e("getCountNative Count = ",countS);	
		} else {
			// Only zero reaches this branch, so the count is unchanged; a positive count is logged
			// and returned, for example 42 returns 42.
			count = 0;
		}
		return count;
	}
	
	
	/**
	 * Copies the app's "encore.db" file byte for byte to "encoreCopy.db" in external storage,
	 * replacing any earlier copy.
	 */
	private class ExportDatabaseFileTask extends AsyncTask<Void, Void, Boolean>
	{
		private final ProgressDialog dialog = new ProgressDialog(EngineeringScreenAdvanced.this);
		
		@Override
	    protected void onPreExecute() 
	    {
			lockScreenOrientation();
			dialog.setMessage("Please Wait...");
	        dialog.setCancelable(false);
	        dialog.show();
		}
		
		@Override
        protected Boolean doInBackground(Void... params) 
		{
			boolean success = false;
			// getDatabasePath resolves the app's private database directory; the file is read as
			// raw bytes while the app may still have it open.
			File deviceDBFile = getDatabasePath("encore.db");
			FileInputStream deviceDBFileInputStream = null;
			FileOutputStream sdCardDBFileOutputStream = null;
	
			try
			{	
				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				// Falls back to a fixed mount path when no external storage directory is returned.
				File sdCardDBFile = new File(externalStorageDirectory == null ? 
						      new File("/mnt/sdcard"): externalStorageDirectory, "/encoreCopy.db");
				// Delete exist DB Copy file
				Log.i(sdCardDBFile.getPath().toString());
				// An existing copy is deleted and recreated so the output starts empty instead of
				// keeping bytes from a longer earlier copy.
				if(sdCardDBFile.exists())
				{
					if(sdCardDBFile.delete())
					{
						Log.i(TAG, "file deleted");
					}
				}
				
				// Creating new empty file to copy to
				if(sdCardDBFile.createNewFile())
				{
					Log.i(TAG, "file deleted");
				}
				
				deviceDBFileInputStream = new FileInputStream(deviceDBFile);
				sdCardDBFileOutputStream = new FileOutputStream(sdCardDBFile);
	 
				// Copies in 2048-byte chunks; a 5000-byte database takes three reads of 2048, 2048
				// and 904 bytes before read returns -1.
				byte[] buf = new byte[2048];
				int len;
				while ((len = deviceDBFileInputStream.read(buf)) != -1)
				{
					sdCardDBFileOutputStream.write(buf, 0, len);
					// success is set only after at least one chunk is written, so an empty source
					// file reports a failed copy even though no exception occurs.
					success = true;
				}
			}
			catch (Exception e)
			{
				// Any failure, including an unreadable source or unwritable target, is logged and
				// leaves success as it was.
				Log.e(TAG, "copyApplicationDBToSDCard() - Database file copy to SD card failed.", e);
			}
			finally 
			{
				// Each stream is closed in its own try so that a failure closing the input does
				// not stop the output from being closed.
				if(deviceDBFileInputStream != null)
				{
					try
					{
						deviceDBFileInputStream.close();
					}
					catch(Exception ex)
					{
						Log.e(TAG, "Catched Exception", ex);
					}
				}
				
				if(sdCardDBFileOutputStream != null)
				{
					try
					{
						sdCardDBFileOutputStream.close();
					}
					catch(Exception ex)
					{
						Log.e(TAG, "Catched Exception", ex);
					}
				}
			}
			// Returned after the finally block has closed both streams.
			return success;
		}

		@Override
		protected void onPostExecute(Boolean wasCopied)
		{
			if (dialog != null && dialog.isShowing()) 
	        {
	            dialog.dismiss();
	        }
			
			// The Boolean is unboxed here; doInBackground always returns a non-null value, so this
			// cannot be null.
			if(wasCopied)
			{
				showToastMsg("Database was copied to SD card root directory");
			}
			else
			{
				showToastMsg("Database wasn't copied to SD card root directory");
			}
			
			unlockScreenOrientation();
			
			// Enable the button, it was disable before copy the DB
			mCopyDB.setEnabled(true);
		}
	}

	/**
	 * Passes this activity into the task so doInBackground has a context for MessageManager.
	 */
	protected void doResetDb()
	{
		new ResetDBTask().execute(this);
	}
	
	/**
	 * Clears the app database and resets counters, notification marks, login credentials, caches
	 * and the login state machine, so the app behaves like a first launch.
	 */
	private class ResetDBTask extends AsyncTask<EngineeringScreenAdvanced, Void, Boolean>
	{
		private final ProgressDialog dialog = new ProgressDialog(EngineeringScreenAdvanced.this);
		
		@Override
	    protected void onPreExecute() 
	    {
			statusText.setText(R.string.engScreen_dbReset);
			lockScreenOrientation();
			dialog.setMessage("Please Wait...");
	        dialog.setCancelable(false);
	        dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(EngineeringScreenAdvanced... params) 
		{
			// Stays false unless every step in the try completes; only UInboxException is caught,
			// and it leaves this false.
			boolean success = false;
			try 
			{
				// The database is cleared before the counters are reset, so the counters are not
				// rebuilt from old rows.
				UInboxManager.INSTANCE.clearDB();
				MessageManager manager = new MessageManager(params[0]);
				// params[0] is the activity passed by doResetDb; it serves both as the manager's
				// context and as the target of the counter reset.
				manager.resetCounter(params[0]);
				
				//to reset application in full
				resetUINBOXsettings();
				// Sync state, token and session ID are cleared so the next start performs a full
				// login and sync.
				MetaSwitchSettings.INSTANCE.saveInSettings("syncState", null, false);
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, false);
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, false);
				MetaSwitchSettings.INSTANCE.saveInSettings("HasVvmSavedData", false, false);
				ContactUtils.resetCache();
				TimeDateUtils.resetCache();
				//here we will set the state to LOGIN machine and reset anything that related
				LoginController.INSTANCE.resetStateToFirstLogin(true);
				
    		   	// Written after the login state is reset and before finish() is called on the
    		   	// settings.
    		   	MetaSwitchSettings.INSTANCE.saveInSettings("isProdVersion", true, false);
				MetaSwitchSettings.INSTANCE.finish();
				// The alarm mediator is fetched from the app services and asked to cancel the
				// Comet terminate alarm, so no alarm scheduled before the reset fires afterwards.
				AlarmManagerMediator alarmMediator = getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
				alarmMediator.cancelCometTerminateAlarm(EngineeringScreenAdvanced.this);
				success = true;
			}
			catch (UInboxException e)
			{
				Log.e(TAG, e);
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean wasReseted)
		{
			if (dialog != null && dialog.isShowing()) 
	        {
	            dialog.dismiss();
	        }
			
			// On success the status line is updated as well; on failure only a toast is shown, and
			// the status line keeps the text set in onPreExecute.
			if(wasReseted)
			{
				statusText.setText(R.string.engScreen_resetCounter);
				showToastMsg("Reset database");
			}
			else
			{
				showToastMsg("Failed to reset database");
			}
			
			unlockScreenOrientation();
			
			// Enable the button, it was disabled before the DB reset
			mResetDB.setEnabled(true);
		}
	}

	/**
     * Resets the notification marks and the reply-all setting
     */
    private void resetUINBOXsettings() {
    	// All values are written as longs, the last one through a cast of 0, then finish() is
    	// called on the settings once after the five writes.
    	MetaSwitchSettings.INSTANCE.saveInSettings("MarkNotificationCreatedMessage", 0L, false);
    	MetaSwitchSettings.INSTANCE.saveInSettings("MarkNotificationCreateCallMessage", 0L, false);
    	MetaSwitchSettings.INSTANCE.saveInSettings("MarkNotificationCreatedVoiceMessage", 0L, false);
    	MetaSwitchSettings.INSTANCE.saveInSettings("MarkNotificationCreatedMessageTime", (long) 0, false);
    	MetaSwitchSettings.INSTANCE.saveInSettings("ReplyAllDoNotShowAgain", 0L, false);
 		MetaSwitchSettings.INSTANCE.finish();
     }

	/**
	 * lock Screen Orientation
	 */
    private void lockScreenOrientation() {
	    // Maps the current orientation to a fixed one; anything that is not portrait is locked to
	    // landscape.
	    int currentOrientation = getResources().getConfiguration().orientation;
	    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	}
	
    /**
     * unlockScreenOrientation
     */
    private void unlockScreenOrientation() {
	    // SCREEN_ORIENTATION_SENSOR lets the device sensor choose the orientation again, rather
	    // than restoring whatever was requested before the lock.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
    
    protected void initRetryList() {
    	
    	// Writes "Off" on each call, so opening this screen always resets the retry setting
    	// regardless of its earlier value.
    	MetaSwitchSettings.INSTANCE.saveInSettings("test_retry", "Off", true);
    	mRetrySpinner = (Spinner) findViewById(R.id.retryTimes);
    	
    	// Choices are "Off" and the counts 2 to 6; the selected label is stored as a string, for
    	// example "4".
    	List<String> list = new ArrayList<String>();
    	list.add("Off");
    	list.add("2");
       	list.add("3");
       	list.add("4");
       	list.add("5");
       	list.add("6");

    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRetrySpinner.setAdapter(dataAdapter);
        mRetrySpinner.setPromptId(R.string.retry_selector);
        mRetrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos,
        			long id) {
        		// Stores the label text itself, so "Off" and the numbers share one string setting.
        		String value = parent.getItemAtPosition(pos).toString();
        		MetaSwitchSettings.INSTANCE.saveInSettings("test_retry", value, true);
        	}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    }
    
    /**
     * Splits the start and end backend IDs and asks MBox to mark every message in that range as
     * system deleted.
     */
    private class UpdateMessageNonDepositbleAsync extends AsyncTask<String, Void, Boolean>{

        private final ProgressDialog dialog = new ProgressDialog(EngineeringScreenAdvanced.this);

        @Override
        protected void onPreExecute() {
            lockScreenOrientation();
            dialog.setMessage("Please Wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String ... params) {
            // doInBackground expects exactly two parameters, start then end, as passed by the
            // system-deletion click handler.
            String sid = params[0];
            String eid = params[1];
            MBox mBox = MBox.getInstance();
            String[] splitStartBackendID = MessageUtils.splitBackendID(sid);
            String[] splitEndBackendID = MessageUtils.splitBackendID(eid);
            // If either ID cannot be split, nothing is marked but true is still returned, so the
            // user sees no failure toast.
            if (splitStartBackendID != null && splitEndBackendID != null) {
                // Only the start ID's prefix is used; the end ID contributes just its second part
                // as the upper bound.
                final String chunkBackendIDsStringPrefix = splitStartBackendID[0];
                try {
                    mBox.markMessagesAsSystemDeleted(chunkBackendIDsStringPrefix, splitStartBackendID[1], splitEndBackendID[1]);
                } catch (UInboxException e) {
                    Log.e(TAG, "unable to updateMessagesToNonDepositble");
                    return false;
                }
                // A failed update returns false, which onPostExecute reports to the user.
                return true;
            }
            else return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            // Only failure produces a toast; on success the dialog simply closes and orientation
            // is unlocked.
            if (!result)
            {
                showToastMsg("Failed to mark messages as system deleted");
            }
            unlockScreenOrientation();
        }
    }
}
