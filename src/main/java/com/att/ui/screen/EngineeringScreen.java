/*
 * Presents an engineering settings screen that shows stored configuration from
 * MetaSwitchSettings.INSTANCE and lets the user edit it. Most checkboxes and spinners write their
 * key as soon as they change. The environment spinner and the app id, TGuard URL and Nimbus URL
 * fields instead go through a confirmation dialog. Confirming runs the Env AsyncTask, which wipes
 * settings and the message database, writes either the chosen environment's presets or the typed
 * values, and then refreshes the widgets through MyHandler. changeToEnv carries the chosen
 * environment ordinal between the spinner listener, the dialogs and Env, and a wipe sets
 * needStopApp so onDestroy ends the process.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.networkperformance.NetworkPerformanceEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.model.UInboxManager;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.video.VideoConsts;
import com.att.video.VideoParametersSynchronizer;
import com.att.video.VideoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Besides the widget references bound in onCreate, changeToEnv, needStopApp and gaugeLayout carry
 * state between listeners, dialogs and the background Env task.
 */
public class EngineeringScreen extends EncoreBaseActivity {

	private TextView versionText;
	private EditText spamServiceNumberEdit;
	private EditText directoryNumberEditText;
	private EditText ctnSimulateEdit;
	private CheckBox simulateCtnCheckBox;
	private static final String TAG = "EngineeringScreen";
	/**
	 * Created on the UI thread in onCreate, so the message Env.onPostExecute sends is handled
	 * there and reloads the widgets from stored settings.
	 */
	private Handler uiHandler;
	private Spinner tguardEnvironmentSpinner;	
	private Spinner serviceProviderSpinner;
	private EditText appIdEditTxt;
	private EditText tguardUrlEditTxt;
	private EditText messageTimeEditText;
    private CheckBox isNonAttSim;
	private Button videoExperienceButton;
	private CheckBox forceMediaId;
	private Button cleanUnreconcileDB;
	private LinearLayout gaugeLayout;
	/**
	 * Set only by clearData and reset at the end of onCreate; onDestroy reads it to decide whether
	 * to end the process.
	 */
	private boolean needStopApp;
	protected Spinner mDeviceCertSpinner,mRetrySpinner;
	private CheckBox isToMonitorNetworkPerformanceCheckBox;
	private Button printAllNetworkPerformanceTagsToLogButton;
	private EditText nimbusProvServerUelEdit;
	private TextView clientIdText;

	/**
	 * Task types passed to Env.execute: EDIT re-saves the typed values after the wipe, CHANGE
	 * writes the chosen environment's presets, and CANCEL does no background work, so only the
	 * refresh in onPostExecute happens.
	 */
	private static final int MSG_EDIT_ENV = 1;
	private static final int MSG_CHANGE_ENV = 2;
	private static final int MSG_CANCEL = 3;	
	/**
	 * View ids given to the gauge overlay so startGauge can find an existing overlay with
	 * findViewById instead of adding a second one.
	 */
	private static final int GAUGE_LAYOUT_ID = 536149756;
	private static final int GAUGE_ID = 536149757; 

	/**
	 * Pending environment ordinal; -1 only until onCreate sets it from storage, then replaced by
	 * spinner picks and reset on cancel.
	 */
	private int changeToEnv = -1;
	
	/**
	 * Compares the field text with the stored string exactly, reading a missing key as empty and
	 * without trimming, so stored "abc" against typed "abc " counts as changed. onBackPressed and
	 * LossFocusListener use it to decide whether the data-clearing dialog is needed.
	 */
	private boolean isEnvChanged(EditText editText, String settingsKey){
		String savedText = MetaSwitchSettings.INSTANCE.getStringFromSettings(settingsKey,"");
		String editedText = editText.getText().toString();
		boolean b = savedText.equals(editedText);
		return !b;
	}

	/**
	 * Binds every widget and loads its stored value. The environment settings are written before
	 * showSavedDefaultParameters reads them back, so the spinner selection equals the stored
	 * ordinal and its first selection callback opens no dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.engineering_screen);
		
		videoExperienceButton = (Button)findViewById(R.id. engScreenVideoExperience );
		cleanUnreconcileDB = (Button)findViewById(R.id.cleanUnreconcileButton);
		
		videoExperienceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent videoParameterEngScn = new Intent(getBaseContext(), VideoParametersEngScreen.class);
				startActivity(videoParameterEngScn);
			}
		});
		
		cleanUnreconcileDB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MBox.getInstance().deleteAllFromUnreconcile();
			}
		});
		
		versionText = (TextView) findViewById(R.id.engScreenVersionString);
		versionText.setText("x-att-clientVersion: " + MetaSwitchSettings.INSTANCE.getVersionString());
		
		clientIdText = (TextView) findViewById(R.id.engScreenClientIdString);
		clientIdText.setText("x-att-clientId: " + "CLIENT_ID_PLACEHOLDER");
		

		directoryNumberEditText = (EditText) findViewById(R.id.engScreenUserNameEdit);
		spamServiceNumberEdit = (EditText) findViewById(R.id.spamServiceNumber);
		ctnSimulateEdit = (EditText) findViewById(R.id.simulateCtnNumber);
		simulateCtnCheckBox = (CheckBox) findViewById(R.id.simulateCtnCheckBox);
		
		isToMonitorNetworkPerformanceCheckBox = (CheckBox)findViewById(R.id.engScreenIsNetworkPerformance);
		printAllNetworkPerformanceTagsToLogButton = (Button) findViewById(R.id.printAllTagsToLog);
		

		// When network performance is disabled, no listeners are attached and both controls are
		// disabled, so the stored flag cannot be changed from this screen.
		if (NetworkPerformanceEnhancer.isNetworkPerformanceEnabled()) {
			printAllNetworkPerformanceTagsToLogButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							NetworkPerformanceEnhancer.pringLog();
						}
					});

			isToMonitorNetworkPerformanceCheckBox
					.setChecked(MetaSwitchSettings.INSTANCE
							.getBooleanFromSettings(
									"isNetworkPerformanceEnabled", false));

			isToMonitorNetworkPerformanceCheckBox.setTypeface(FontUtils.getCVTypeface(2,this));
			isToMonitorNetworkPerformanceCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							MetaSwitchSettings.INSTANCE.saveInSettings(
									"isNetworkPerformanceEnabled", isChecked,
									true);

							// Turning monitoring off also discards the collected maps, so turning
							// it on again starts from empty.
							if (!isChecked) {
								NetworkPerformanceEnhancer.clearAllMaps();
							}

						}
					});
		} else {
			isToMonitorNetworkPerformanceCheckBox.setEnabled(false);
			printAllNetworkPerformanceTagsToLogButton.setEnabled(false);
		}

		// A result equal to the literal "Directory Number" is not copied into the field; any other
		// result replaces the field text.
		String directoryNumber = PlatformUtils.getCTNFromSim();
		if (!"Directory Number".equals(directoryNumber)) {
			directoryNumberEditText.setText(directoryNumber);
		}

		// Must exist before any Env task can finish, since onPostExecute sends its refresh through
		// it.
		uiHandler = new MyHandler();
		initEnvironmentDropDwonList();
		initServiceProviderDropDwonList();
		
		// Defaults to -1 so a missing key falls below every enum ordinal.
		long smsAuthEnvironment = MetaSwitchSettings.INSTANCE.getLongFromSettings("smsAuthEnvironment", -1);
		
		appIdEditTxt = (EditText) findViewById (R.id.editAppID);
		tguardUrlEditTxt = (EditText) findViewById(R.id.editURL);
		nimbusProvServerUelEdit= (EditText)findViewById(R.id.engScreenNimbusUrlEdit);
		
		// Leaving one of these three fields with text that differs from its stored value opens the
		// edit dialog 56.
		appIdEditTxt.setOnFocusChangeListener(new LossFocusListener(appIdEditTxt, "appIdStr"));
		tguardUrlEditTxt.setOnFocusChangeListener(new LossFocusListener(tguardUrlEditTxt, "tguardServerUrl"));
		nimbusProvServerUelEdit.setOnFocusChangeListener(new LossFocusListener(nimbusProvServerUelEdit, "nimbusUrl"));

		messageTimeEditText = (EditText)findViewById(R.id.engScreenMessageTime);
		messageTimeEditText.setTypeface(FontUtils.getCVTypeface(2,this));
		
		// Example: with no stored environment the read gives -1, which is below any ordinal, so
		// production presets are written and become the pending environment.
		if(smsAuthEnvironment < MetaSwitchSettings.Environment.PRODUCTION.ordinal()) {
			changeToEnv = MetaSwitchSettings.Environment.PRODUCTION.ordinal();
			initEnviromentStringsAndEditTexts(changeToEnv);			
		} else {
			changeToEnv = (int) smsAuthEnvironment;
			// A stored environment keeps its saved values; only missing keys receive that
			// environment's defaults.
			initEnvironmentFromSharedPrefs(changeToEnv);
		}
		
		// Runs after the environment values are written, so the fields and spinner show what is
		// now stored.
		showSavedDefaultParameters();

        isNonAttSim = (CheckBox)findViewById(R.id.engScreenNonATT_SIM);
        isNonAttSim.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox", false));
		isNonAttSim.setTypeface(FontUtils.getCVTypeface(2,this));
        isNonAttSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("isIsraeliMailBox", isChecked, true);
            }
        });
        
        forceMediaId = (CheckBox)findViewById(R.id.checkBoxForceMediaId);
        forceMediaId.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("forceMediaId", false));
        forceMediaId.setTypeface(FontUtils.getCVTypeface(2,this));
        forceMediaId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaId", isChecked, true);
            }
        });
        
        // The field is filled only from a non-empty stored value; an empty or missing one leaves
        // the layout text.
        String ctnSimulate = MetaSwitchSettings.INSTANCE.getStringFromSettings("simulateCtn", "");
		if(!TextUtils.isEmpty(ctnSimulate)) {
			ctnSimulateEdit.setText(ctnSimulate);
		}
		simulateCtnCheckBox.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulateCtnCheckBox", false));
		simulateCtnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Checking saves the current field text, or an empty string when blank; unchecking
            	// leaves the stored simulateCtn untouched.
            	MetaSwitchSettings.INSTANCE.saveInSettings("simulateCtnCheckBox", isChecked, true);
            	if(isChecked) {
            		String ctnSimulate = ctnSimulateEdit.getText().toString();
    				if(TextUtils.isEmpty(ctnSimulate)) {
    					MetaSwitchSettings.INSTANCE.saveInSettings("simulateCtn", "", true);
    				} else {
    					MetaSwitchSettings.INSTANCE.saveInSettings("simulateCtn", ctnSimulate, true);
    				}
            	}
            }
        });
		
		CheckBox isProdVersionCB = (CheckBox)findViewById(R.id.engScreenIsProdVersion);
		isProdVersionCB.setTypeface(FontUtils.getCVTypeface(2,this));
		isProdVersionCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("isProdVersion", isChecked, true);
            }
        });
		
		CheckBox isMessageIdEncoded = (CheckBox)findViewById(R.id.engScreenIsMessageIdEncoded);
		isMessageIdEncoded.setTypeface(FontUtils.getCVTypeface(2,this));
		isMessageIdEncoded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("isMessageIdEncoded", isChecked, true);
            }
        });
		
		CheckBox displayMessageIdsOnBubble = (CheckBox)findViewById(R.id.engScreenDisplayMessageIdsOnBubble);
		displayMessageIdsOnBubble.setTypeface(FontUtils.getCVTypeface(2,this));
		displayMessageIdsOnBubble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("displayMessageIdsOnBubble", isChecked, true);
            }
        });
		// The listener is attached before setChecked, so restoring a stored true fires it once and
		// writes the same value back.
		displayMessageIdsOnBubble.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("displayMessageIdsOnBubble",false));
		
		
		
		CheckBox treatUnknownSmsResultCodeAsSuccess = (CheckBox)findViewById(R.id.engScreenTreatUnknownSmsResultCodeAsSuccess);
		treatUnknownSmsResultCodeAsSuccess.setTypeface(FontUtils.getCVTypeface(2,this));
		treatUnknownSmsResultCodeAsSuccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("treatUnknownSmsResultCodeAsSuccess", isChecked, true);
            }
        });
		treatUnknownSmsResultCodeAsSuccess.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("treatUnknownSmsResultCodeAsSuccess",false));
		
		CheckBox setNativeMessageTime = (CheckBox)findViewById(R.id.engScreenSetNativeMessageTime);
		setNativeMessageTime.setTypeface(FontUtils.getCVTypeface(2,this));
		setNativeMessageTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("setNativeMessageTime", isChecked, true);
            }
        });
		setNativeMessageTime.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("setNativeMessageTime",false));
		
		// A null default tells a missing key apart from a stored empty string, which still
		// replaces the field text.
		String nativeMessageTime = MetaSwitchSettings.INSTANCE.getStringFromSettings("nativeMessageTime",null);
		if(nativeMessageTime != null) {
			messageTimeEditText.setText(nativeMessageTime);
		}
		
		versionText.setTypeface(FontUtils.getCVTypeface(2,this));
		directoryNumberEditText.setTypeface(FontUtils.getCVTypeface(2,this));
		nimbusProvServerUelEdit.setTypeface(FontUtils.getCVTypeface(2,this));
		
		
		directoryNumberEditText.setVisibility(View.VISIBLE);
		nimbusProvServerUelEdit.setVisibility(View.VISIBLE);
		
		TextView userNameText = (TextView)findViewById(R.id.engScreenUserName);
		userNameText.setVisibility(View.VISIBLE);
		userNameText.setTypeface(FontUtils.getCVTypeface(2,this));

		CheckBox testVideoPlugin = (CheckBox)findViewById(R.id.checkBoxVoicePlugin);
		testVideoPlugin.setChecked(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("testVideoPlugin", false));
		testVideoPlugin.setTypeface(FontUtils.getCVTypeface(2,this));
		testVideoPlugin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MetaSwitchSettings.INSTANCE.saveInSettings("testVideoPlugin", isChecked, true);
            }
        });
		
		directoryNumberEditText.setTypeface(FontUtils.getCVTypeface(2,this));
		
		// Also resets DeviceSURL to the production entry each time the screen is created.
		initVideoServersList();
		
		// Cleared last; only a confirmed wipe through Env sets it again.
		needStopApp = false;
	}

	/**
	 * The spinner position itself is stored, so the order of R.array.serviceProviders defines what
	 * each saved number means; the initial selection callback writes back the same position.
	 */
	private void initServiceProviderDropDwonList() {
		
		serviceProviderSpinner = (Spinner) findViewById(R.id.serviceProviderSpin);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(EngineeringScreen.this, R.array.serviceProviders, 
																		 android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		serviceProviderSpinner.setAdapter(adapter);
		serviceProviderSpinner.setSelection(MetaSwitchSettings.INSTANCE.getServiceProviderSelectionInSettins());
		serviceProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				MetaSwitchSettings.INSTANCE.saveServiceProviderInSettins(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	protected void showToastMsg(String message) {
		final int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, message, duration);
		toast.show();
	}

	/**
	 * Saves the message time on every back press. It then opens the plain save dialog 52 when all
	 * three environment fields match storage, or the data-clearing edit dialog 56 otherwise;
	 * within this screen, leaving by back only happens through dialog 52's OK.
	 */
	@Override
	public void onBackPressed() {
		MetaSwitchSettings.INSTANCE.saveInSettings("nativeMessageTime", messageTimeEditText.getText().toString(), true);
		if(!isEnvChanged(appIdEditTxt,"appIdStr") && !isEnvChanged(tguardUrlEditTxt,"tguardServerUrl") && !isEnvChanged(nimbusProvServerUelEdit,"nimbusUrl")){
			showDialog(52);
		}else{
			showDialog(56);
		}
	}

	@Override
	protected void onPause() {
		// Saves before the base pause, so the number is kept whenever the screen leaves the
		// foreground.
		saveDirectoryNumber();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// After the data was cleared the process is restarted from scratch
		if(needStopApp) {
			// Ending the process drops every in-memory singleton such as
			// MetaSwitchSettings.INSTANCE, so nothing cached from before the wipe carries into the
			// next start.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Trimmed first; a blank field is not saved, so a previously stored DirectoryNumber stays.
	 */
	private void saveDirectoryNumber() {
		String editedText = directoryNumberEditText.getText().toString().trim();

		if (!TextUtils.isEmpty(editedText)) {
			MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", editedText, true);
		}
	}

	/**
	 * Runs inside Env after clearData, so it rebuilds settings from what the widgets still show. A
	 * blank spam field falls back to "7726", a blank Nimbus field to getNimbusProvServerUrl(), and
	 * the pending changeToEnv becomes the stored environment.
	 */
	private void initDefaultParametersFromEditTxt() {

		String spamNumber = spamServiceNumberEdit.getText().toString();
		if (!TextUtils.isEmpty(spamNumber)) {
			MetaSwitchSettings.INSTANCE.saveInSettings("spamNumber", spamNumber, true);
		} else {
			MetaSwitchSettings.INSTANCE.saveInSettings("spamNumber", "7726", true);
		}

		// Saved only when non-empty, so after the wipe a blank field leaves simulateCtn absent.
		String ctnSimulate = ctnSimulateEdit.getText().toString();
		if(!TextUtils.isEmpty(ctnSimulate)) {
			MetaSwitchSettings.INSTANCE.saveInSettings("simulateCtn", ctnSimulate, true);
		}

		String NimbusUrlst = nimbusProvServerUelEdit.getText().toString();
		if(TextUtils.isEmpty(NimbusUrlst)){
			NimbusUrlst = MetaSwitchSettings.INSTANCE.getNimbusProvServerUrl();
		}
		 
		MetaSwitchSettings.INSTANCE.saveInSettings("smsAuthEnvironment", changeToEnv, false);
		
		String appId = appIdEditTxt.getText().toString();
		String tguardServerUrlst = tguardUrlEditTxt.getText().toString();
		// The app id and TGuard URL are saved as typed, even when blank, unlike the spam and
		// Nimbus fields, which have fallbacks.
		MetaSwitchSettings.INSTANCE.saveInSettings("appIdStr", appId, false);
		MetaSwitchSettings.INSTANCE.saveInSettings("tguardServerUrl", tguardServerUrlst , false);
		MetaSwitchSettings.INSTANCE.saveInSettings("nimbusUrl", NimbusUrlst , false);
		
		MetaSwitchSettings.INSTANCE.finish();
	}

	/**
	 * Shared by onCreate and MyHandler. A missing environment reads as 0, so the spinner falls
	 * back to its first entry, and the three fields fall back to the production values.
	 */
	private void showSavedDefaultParameters() {
		
		long smsAuthEnvironment = MetaSwitchSettings.INSTANCE.getLongFromSettings("smsAuthEnvironment", 0);
		tguardEnvironmentSpinner.setSelection((int) smsAuthEnvironment);

		String NimbusUrlst = MetaSwitchSettings.INSTANCE.getStringFromSettings("nimbusUrl", "sms-gateway.example");
		String appIdStr = MetaSwitchSettings.INSTANCE.getStringFromSettings("appIdStr", getString(R.string.appIdProd));
		String tGuardURL = MetaSwitchSettings.INSTANCE.getStringFromSettings("tguardServerUrl", getString(R.string.tGuardUrlProd));

		nimbusProvServerUelEdit.setText(NimbusUrlst);
		appIdEditTxt.setText(appIdStr);
		tguardUrlEditTxt.setText(tGuardURL);
		
		Log.i(TAG, "Initialization of environment EditText elements");
		Log.i(TAG, "App Id: " + appIdStr);
		Log.i(TAG, "TGuard URL: " + tGuardURL);
		Log.i(TAG, "Nimbus URI: " + NimbusUrlst);

	}

	protected void runDataCreator() {	
		
		startActivity(new Intent(getApplicationContext(), DataCreatorScreen.class));	
	}

	/**
	 * Entries of R.array.versionsNames are matched to MetaSwitchSettings.Environment by position,
	 * so their order must follow the enum and the array may not be longer than it.
	 */
	private void initEnvironmentDropDwonList() {
		tguardEnvironmentSpinner = (Spinner) findViewById(R.id.envSpin);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(EngineeringScreen.this, R.array.versionsNames, 
																		 android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		tguardEnvironmentSpinner.setAdapter(adapter);

		long smsAuthEnvironment = MetaSwitchSettings.INSTANCE.getLongFromSettings("smsAuthEnvironment", 0);
		tguardEnvironmentSpinner.setSelection((int)smsAuthEnvironment);


		tguardEnvironmentSpinner.setOnItemSelectedListener(new OnEnvSelectedListener());
	}

	/**
	 * values()[pos].ordinal() equals pos, so position 2 means ordinal 2, and a position past the
	 * enum throws ArrayIndexOutOfBoundsException. Picking the stored environment again does
	 * nothing; any other pick is recorded in changeToEnv and opens dialog 55.
	 */
	private class OnEnvSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// On selecting a spinner item
			int enviroment = MetaSwitchSettings.Environment.values()[pos].ordinal();			
			// The -1 default makes any selection count as a change when no environment is stored.
			long oldSmsAuthEnvironment = MetaSwitchSettings.INSTANCE.getLongFromSettings("smsAuthEnvironment", -1);

			if(oldSmsAuthEnvironment != enviroment) {
				changeToEnv = enviroment;
				showDialog(55);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> args0) {
		}
	}

	/**
	 * Ignores the message contents; any message reloads the widgets from settings on the UI
	 * thread.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			showSavedDefaultParameters();
		} 
	};

	/**
	 * Does the wipe and rewrite off the UI thread; the single Integer parameter is one of the MSG_
	 * task types. The gauge is shown first and hidden after the refresh.
	 */
	private class Env extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			
			// startGauge posts its view work to the UI thread, because views cannot be touched
			// from this background thread.
			startGauge();
			
			final int type = params[0];
			
			Log.i(TAG, "asynctask: " + type);

			switch (type) {
				case MSG_EDIT_ENV:
					// clearData must run before the rewrite, otherwise the wipe would erase the
					// values that were just saved.
					clearData();
					initDefaultParametersFromEditTxt();
					break;
				case MSG_CHANGE_ENV:
					clearData();
					initEnviromentStringsAndEditTexts(changeToEnv);				
					break;
				// Cancel still reaches onPostExecute, whose refresh puts back the stored
				// environment and field values.
				case MSG_CANCEL:
					break;
				default:
					Log.i(TAG, "unknown message: " + type);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread; the refresh sets the spinner to the stored ordinal, which now
			// matches storage, so no further change dialog opens.
			uiHandler.sendEmptyMessage(0);
			stopGauge();
			
		}
	};

	/**
	 * Wipes all settings and the message database; a database failure is only logged, and the
	 * method carries on as if it had succeeded.
	 */
	private void clearData() {
		MetaSwitchSettings.INSTANCE.clearSettings();
		try {
			UInboxManager.INSTANCE.clearDB();
		} catch (UInboxException e) {
			Log.e(TAG, "Error clear DB : ", e);
		}
		// Written after the wipe, so this one flag is the only key that survives it.
		MetaSwitchSettings.INSTANCE.saveInSettings("isIconCreated", true, true); 
		MetaSwitchSettings.INSTANCE.forceCommit();		
		// Read by onDestroy, which ends the process once the screen closes.
		needStopApp = true;
	}

	/**
	 * Touches no widgets: it overwrites the stored app id, TGuard URL and Nimbus URL with the
	 * chosen environment's presets and saves that ordinal. Callers must pass one of the five
	 * ordinals handled here, since otherwise both resource ids stay 0 and res.getString(0) throws
	 * Resources.NotFoundException.
	 */
	private void initEnviromentStringsAndEditTexts(int enviroment) {
		Resources res = getResources();
		int appIdStrInd = 0;
		int tGuardUrlStrInd = 0;
		String nimbusUrl = null;

		MetaSwitchSettings msSettings = MetaSwitchSettings.INSTANCE;
		
		Log.i(TAG, "Change environment settings to " + enviroment + " : " + msSettings.getAuthEnvironment(enviroment));
		
		if (enviroment == MetaSwitchSettings.Environment.PRODUCTION.ordinal()){
			appIdStrInd = R.string.appIdProd;
			tGuardUrlStrInd = R.string.tGuardUrlProd;
			// The same literal that showSavedDefaultParameters and initEnvironmentFromSharedPrefs
			// use as the production default, so the three must agree.
			nimbusUrl = "sms-gateway.example";
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.PRODUCTION.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.AFU.ordinal()){
			appIdStrInd = R.string.appIdAfu;
			tGuardUrlStrInd = R.string.tGuardUrlAfu;
			nimbusUrl = getString(R.string.nimbusUrlAfu);
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.AFU.ordinal(), true);
		} else if(enviroment == MetaSwitchSettings.Environment.PSL.ordinal()){
			appIdStrInd = R.string.appIdPsl;
			tGuardUrlStrInd = R.string.tGuardUrlPsl;
			nimbusUrl = getString(R.string.nimbusUrlPsl);
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.PSL.ordinal(), true);
		} else if(enviroment == MetaSwitchSettings.Environment.SIL.ordinal()){
			appIdStrInd = R.string.appIdSil;
			tGuardUrlStrInd = R.string.tGuardUrlSil;
			nimbusUrl = getString(R.string.nimbusUrlSil);
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.SIL.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.FFA.ordinal()){
			appIdStrInd = R.string.appIdFFA;
			tGuardUrlStrInd = R.string.tGuardUrlFFA;
			nimbusUrl = getString(R.string.nimbusUrlFFA);
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.FFA.ordinal(), true);
		}

		String appIdStr = res.getString(appIdStrInd);
		String tGuardURL = res.getString(tGuardUrlStrInd);
		
		msSettings.saveInSettings("appIdStr", appIdStr, false);
		msSettings.saveInSettings("tguardServerUrl", tGuardURL, false);
		msSettings.saveInSettings("nimbusUrl", nimbusUrl, true);		
	}

	/**
	 * Keeps each stored value and substitutes the environment's resource default only for missing
	 * keys, then writes all three back, so afterwards every key is present. Example: stored
	 * environment AFU with no nimbusUrl key gets nimbusUrlAfu saved. An ordinal outside the five
	 * branches leaves all three values null.
	 */
	private void initEnvironmentFromSharedPrefs(int enviroment) {
		Resources res = getResources();
		String appId = null;
		String tGuardUrl = null;
		String nimbusUrl = null;
		
		MetaSwitchSettings msSettings = MetaSwitchSettings.INSTANCE;

		Log.i(TAG, "Init environment settings to " + enviroment + " : " + msSettings.getAuthEnvironment(enviroment));

		if (enviroment == MetaSwitchSettings.Environment.PRODUCTION.ordinal()) {
			appId = msSettings.getStringFromSettings("appIdStr", res.getString(R.string.appIdProd));
			tGuardUrl = msSettings.getStringFromSettings("tguardServerUrl", res.getString(R.string.tGuardUrlProd));
			nimbusUrl = msSettings.getStringFromSettings("nimbusUrl", "sms-gateway.example");
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.PRODUCTION.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.AFU.ordinal()) {
			appId = msSettings.getStringFromSettings("appIdStr", getString(R.string.appIdAfu));
			tGuardUrl = msSettings.getStringFromSettings("tguardServerUrl", getString(R.string.tGuardUrlAfu));
			nimbusUrl = msSettings.getStringFromSettings("nimbusUrl", getString(R.string.nimbusUrlAfu));
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.AFU.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.PSL.ordinal()) {
			appId = msSettings.getStringFromSettings("appIdStr", getString(R.string.appIdPsl));
			tGuardUrl = msSettings.getStringFromSettings("tguardServerUrl", getString(R.string.tGuardUrlPsl));
			nimbusUrl = msSettings.getStringFromSettings("nimbusUrl", getString(R.string.nimbusUrlPsl));
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.PSL.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.SIL.ordinal()) {
			appId = msSettings.getStringFromSettings("appIdStr", getString(R.string.appIdSil));
			tGuardUrl = msSettings.getStringFromSettings("tguardServerUrl", getString(R.string.tGuardUrlSil));
			nimbusUrl = msSettings.getStringFromSettings("nimbusUrl", getString(R.string.nimbusUrlSil));
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.SIL.ordinal(), true);
		} else if (enviroment == MetaSwitchSettings.Environment.FFA.ordinal()) {
			appId = msSettings.getStringFromSettings("appIdStr", getString(R.string.appIdFFA));
			tGuardUrl = msSettings.getStringFromSettings("tguardServerUrl", getString(R.string.tGuardUrlFFA));
			nimbusUrl = msSettings.getStringFromSettings("nimbusUrl", getString(R.string.nimbusUrlFFA));
			msSettings.saveInSettings("smsAuthEnvironment", MetaSwitchSettings.Environment.FFA.ordinal(), true);
		}

		msSettings.saveInSettings("appIdStr", appId, false);
		msSettings.saveInSettings("tguardServerUrl", tGuardUrl, false);
		msSettings.saveInSettings("nimbusUrl", nimbusUrl, true);
	}
	
	/**
	 * nameValuePairs and list must keep the same order, since the spinner position indexes the
	 * pairs. DeviceSURL is first written as the production entry and selection 2 picks that same
	 * entry, so the initial callback sees no difference and starts no reload.
	 */
	protected void initVideoServersList(){
		MetaSwitchSettings.INSTANCE.saveInSettings("DeviceSURL", "http://video-prod.example/provisioning/v1/devices/plguinMetaData/model/", true);
		mDeviceCertSpinner = (Spinner) findViewById(R.id.spinner1);
		final ArrayList<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("D2D","http://video-d2d.example/provisioning/v1/devices/plguinMetaData/model/"));
		nameValuePairs.add(new BasicNameValuePair("COLO","http://video-colo.example/provisioning/v1/devices/plguinMetaData/model/"));
		nameValuePairs.add(new BasicNameValuePair("PRODUCTION","http://video-prod.example/provisioning/v1/devices/plguinMetaData/model/"));
				
		List<String> list = new ArrayList<String>();
		list.add("D2D");
		list.add("COLO");
		list.add("PRODUCTION");
				
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 mDeviceCertSpinner.setAdapter(dataAdapter);
		mDeviceCertSpinner.setSelection(2);
		mDeviceCertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
  
		String value = nameValuePairs.get(pos).getValue();	
		// Only a different URL is saved; it also marks device certification as not checked and
		// starts a VideoParametersSynchronizer load.
		if (!(value.equals(
				MetaSwitchSettings.INSTANCE.getStringFromSettings("DeviceSURL", "http://video-prod.example/provisioning/v1/devices/plguinMetaData/model/")))) {
			MetaSwitchSettings.INSTANCE.saveInSettings("DeviceSURL", value, true);
			VideoUtils.setDeviceCertificationStatus(VideoConsts.DeviceCertificationStatus.NOT_CHECKED_YET);

			VideoParametersSynchronizer sync = new VideoParametersSynchronizer();
			sync.loadParametersFromServer();
		}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
				
		}
		});
	}

	/**
	 * The framework calls this the first time showDialog is used with an id and reuses the built
	 * dialog for later calls with that id, so each case runs once per activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Log.i(TAG, "onCreateDialog: " + dialogID);
		Dialog dialog = null;

		switch (dialogID){

		case 52:
			{
				saveDirectoryNumber();
				String message = "Your changes were saved.\nYou are currently configured with directory number: " + PlatformUtils.getMyPhoneNumber();
				AlertDlg engAlertDialog = new AlertDlg.Builder(this).addTitle("Save configuration").addBody(message).
						addPrimaryButton(getString(R.string.ok)).addSecondaryButton1(getString(R.string.cancel)).build();
				engAlertDialog.setAlertDlgInterface(new AlertDlgInterface() {

					@Override
					public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
						// Calls the base onBackPressed directly, because this class's override
						// would open this dialog again instead of leaving.
						finish();
						EngineeringScreen.super.onBackPressed();
					}

					@Override
					public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {

					}

					@Override
					public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {
						
					}
				});
				dialog = engAlertDialog;
				break;
			}
		// Dialog 55 comes from the environment spinner and dialog 56 from edited fields; both wipe
		// data on OK and differ only in their message and task type.
		case 55:
		case 56:
			{
				boolean isEditEnv = (dialogID == 56);

				String changeEnvMsg;
				if(isEditEnv) {
					changeEnvMsg = "Environment was edited" + " \n" + "By saving, all data will be cleared";
				} else {
					changeEnvMsg = "Environment was changed" + " \n" + "By saving, all data will be cleared";
				}				
					
				// Fixed when the dialog is first built, which matches because each id always maps
				// to one task type.
				final int changeType = isEditEnv ? MSG_EDIT_ENV : MSG_CHANGE_ENV;

				Log.i(TAG, "onCreateDialog: isEditEnv " + isEditEnv + " changeType " + changeType);
					
				AlertDlg changeEnvAlertDialog = new AlertDlg.Builder(this)
																.addBody(changeEnvMsg)
																.addPrimaryButton(getString(R.string.ok))
																.addSecondaryButton1(getString(R.string.cancel))
																.build();
				changeEnvAlertDialog.setAlertDlgInterface(new AlertDlgInterface() {

					@Override
					public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {
						
					}
						
					@Override
					public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {
						// Resets the pending environment to the stored one, or keeps the current
						// value if none is stored, and runs an empty task whose refresh reverts
						// the spinner and fields.
						changeToEnv = (int) MetaSwitchSettings.INSTANCE.getLongFromSettings("smsAuthEnvironment", changeToEnv);
						new Env().execute(MSG_CANCEL); 
					}

					@Override
					public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
						// Starts the wipe and rewrite; the screen stays open and shows the gauge
						// meanwhile.
						new Env().execute(changeType);
					}
				});
				dialog = changeEnvAlertDialog;
				break;
			}
					
			default:
				dialog = super.onCreateDialog(dialogID);

		}

		return dialog;
}

	/**
	 * Posts its work with runOnUiThread, so Env can call it from doInBackground. The first call
	 * overlays a full-screen layout with a centered 80 dp progress bar (160 px at density 2);
	 * later calls find it by GAUGE_LAYOUT_ID and make it visible again.
	 */
	protected void startGauge() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "EngineeringScreen showGauge");
				View gaugeView = EngineeringScreen.this.findViewById(GAUGE_LAYOUT_ID);
				if(gaugeView == null) {
					gaugeLayout = new LinearLayout(getApplicationContext());
					ProgressBar gauge = new ProgressBar(getApplicationContext());
					
					gaugeLayout.setId(GAUGE_LAYOUT_ID);
					gaugeLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	
					gauge.setId(GAUGE_ID);
	
					gauge.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_indicator_animator));
					
					int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
					LinearLayout.LayoutParams lpGauge = new LinearLayout.LayoutParams(height, height);
					gaugeLayout.addView(gauge,lpGauge);
	
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					
					addContentView(gaugeLayout, lp);
				} else {
					gaugeLayout = (LinearLayout) gaugeView;
					gaugeLayout.setVisibility(View.VISIBLE);
				}
			}

			});

		}

	/**
	 * gaugeLayout is null until startGauge's runnable has run once; GONE removes the overlay from
	 * layout so it no longer covers the screen.
	 */
	protected void stopGauge() {
		if(gaugeLayout != null) {
			gaugeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks one field against its stored key each time focus leaves it; gaining focus does
	 * nothing. Dialog 56 is the same instance that onBackPressed shows for edited fields.
	 */
	class LossFocusListener implements View.OnFocusChangeListener {


		private EditText _editText;
		private String _settingsKey;

		LossFocusListener(EditText editText, String settingsKey) {
			_editText = editText;
			_settingsKey = settingsKey;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus) {
				if(isEnvChanged(_editText, _settingsKey)) {
					showDialog(56);
				}
				
			}
		}
	}

	
}
