/*
 * Lets the user enter a new voicemail PIN and posts it over HTTP on a background thread. A Save
 * click disables the button, shows the gauge and runs ChangePinTask, whose doInBackground calls
 * changePin and whose onPostExecute stops the gauge and either shows error dialog 26 or finishes.
 * When opened from the congratulations screen, success, back and the error dialog also set a
 * result for the caller. init builds the layout on creation and after each configuration change,
 * keeping the typed text, cursor and gauge visibility. currentActivity is set in onCreate and
 * nulled in onDestroy, and the task checks it before touching the UI.
 */
package com.att.ui.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.android.internal.http.multipart.MultipartEntity;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.PasswordTextWatcher;
import com.att.ui.utils.Utils;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * The Class VoicemailPinNumberScreen is used for PIN number changing for
 * Networks based mail boxes.
 */
public class VoicemailPinNumberScreen extends EncoreActivity implements View.OnClickListener {

    /** The edit text. */
    private EditText editText;
    
    /** The save button. */
    private Button bSave;
    
    /** The gauge. */
    protected ProgressBar gauge;
    
    /** The Constant TAG. */
    private static final String TAG = "VoicemailPinNumberScreen";
    
    /** The minimum PIN length. */
    private final int MIN_PIN_NUBMER = 4;
    
    /** The maximum PIN length. */
    private final int MAX_PIN_NUBMER = 15;
    
    /**
     * Read from the intent in init; only when true does the screen set results for its caller.
     */
    private boolean isCalledFromCongratulationsScreen = false;
    
    /**
     * Non-null only between onCreate and onDestroy; ChangePinTask uses it to skip UI work once the
     * screen is gone.
     */
    private Activity currentActivity = null;
    /**
     * Consulted in changePin to refuse the request after EOL.
     */
    private EolManager mEolManager = new EolManager();

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        init();
    }

    private void init() {

        // State is captured from the old views before setContentView replaces them; on the first
        // call the defaults are empty text, cursor 0 and a hidden gauge.
        String savedText = "";
        int cursorPosotion = 0;
        int gaugeVisibility = View.GONE;
        if (editText != null) {
            savedText = editText.getText().toString();
        }
        if (!TextUtils.isEmpty(savedText)) {
            cursorPosotion = editText.getSelectionEnd();
        }

        if (gauge != null) {
            gaugeVisibility = gauge.getVisibility();
        }

        Intent intent = getIntent();
        if(intent != null) {
            isCalledFromCongratulationsScreen = intent.getBooleanExtra("is_called_from_congratulations_screen", false);
        }
        
        setContentView(R.layout.voicemail_pin_number);

        gauge = (ProgressBar) findViewById(R.id.gaugeProgress);
        // Restoring visibility keeps the spinner up across a rotation while a request is still
        // running.
        gauge.setVisibility(gaugeVisibility);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setTypeface(FontUtils.getCVTypeface(2, this));
        TextView tvBody = (TextView) findViewById(R.id.body);
        tvBody.setTypeface(FontUtils.getCVTypeface(2, this));
        bSave = (Button) findViewById(R.id.save);
        bSave.setTypeface(FontUtils.getCVTypeface(2, this));
        bSave.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.pinText);
        editText.setTypeface(FontUtils.getCVTypeface(2, this));
        editText.setTransformationMethod(new PasswordTransformationMethod());
        editText.requestFocus();
        // The PIN must be 4 to 15 characters for Save to be enabled; the error callback beeps.
        editText.addTextChangedListener(new PasswordTextWatcher(editText, MIN_PIN_NUBMER, MAX_PIN_NUBMER) {

            @Override
            public void onPasswordValid() {
                setSaveButtonEnabled(true);
            }

            @Override
            public void onPasswordInvalid() {
                setSaveButtonEnabled(false);
            }

            @Override
            public void onPasswordError() {
                Utils.beep(VoicemailPinNumberScreen.this);
            }
        });
        if (savedText != null) {
            // The text is appended after the watcher is attached, so the watcher sees the restored
            // PIN.
            editText.append(savedText);
            editText.setSelection(cursorPosotion);
        }
    }

    /**
     * Enabled and clickable are changed together so a disabled Save ignores clicks.
     */
    private void setSaveButtonEnabled(boolean enabled) {
        bSave.setEnabled(enabled);
        bSave.setClickable(enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this makes a task finishing after destruction skip stopGauge, the dialog and
        // finish.
        currentActivity = null;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == bSave.getId()) {
		    // Save is disabled at once so a second tap cannot start another request while the task
		    // runs.
		    setSaveButtonEnabled(false);
			startGauge();
			
			ChangePinTask changePinTask = new ChangePinTask();
			changePinTask.execute();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back stops the gauge and, for the congratulations flow, reports RESULT_CANCELED to the
		// caller before closing.
		stopGauge();
		if(isCalledFromCongratulationsScreen){
			Intent intent = new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
		}
		super.onBackPressed();
		finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 26 is the PIN error shown when changePin returns false; its primary button sets
		// result 1 and finishes only in the congratulations flow.
		case 26:
			AlertDlg.Builder abuilder = new AlertDlg.Builder(this);
    		AlertDlg adialog = abuilder.addTitle(getString(R.string.pinErrorTitle)).
    				addBody(getString(R.string.pinErrorbodyOne)).
    				addPrimaryButton(getString(R.string.ok)).
    				build();
    		dialog = adialog;
    		adialog.setAlertDlgInterface(new AlertDlgInterface() {					
    			@Override
    			public void handleSecondary2Button(View v, boolean ok) {
    				Log.d(TAG, "handleSecondary2Button");
    			}
    			@Override
    			public void handleSecondary1Button(View v, boolean ok) {
    				Log.d(TAG, "Clicked Cancel");
    			}
    			@Override
    			public void handlePrimaryButton(View v, boolean ok) {
    				if(isCalledFromCongratulationsScreen){
    					Intent intent = new Intent();
    					setResult(1, intent);
    					finish();
    				}
    			}
    		});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Changes PIN for Networks based mail boxes.
	 * 
	 * @return true, if successful
	 */
	protected boolean changePin() {
	    // After EOL no request is sent and false is returned, which leads to dialog 26.
	    if (mEolManager.isAfterEol()) {
            Log.d(TAG, "after EOL, aborting");
            return false;
        }
        StringBuilder builder = new StringBuilder();
		// Backslashes are escaped before quotes so the added escapes are not doubled; for example
		// the PIN a"b becomes {"PIN":"a\"b"}.
		String text = editText.getText().toString();
		// escape the PIN so it cannot break out of the JSON string
		builder.append("{\"PIN\":\"").append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		
		// The JSON is sent as a multipart entity under the name SubscriberMessageSecurity.
		MultipartEntity requestEntity = 
			HTTPRequestHandler.buildMultiPartEntity("SubscriberMessageSecurity", builder.toString());
		try {
			// Posts to the URI from settings plus "session"; success requires value[1] to equal
			// "200", and a null response or a caught exception returns false.
			String[] value = HttpController.INSTANCE.handlePost(MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings() + "session", 
					"/line/data.js?", requestEntity, null, true);
			if (value != null && value[1].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
				return true;
			} 
		} catch (EncoreHTTPRequestHandlerException e) {
			Log.e(TAG, e);
		}
		return false;
	}

	/**
	 * Starts gauge.
	 */
	protected void startGauge() {
	    Log.i(TAG, " showGauge");
        // Only the field is disabled here; onClick has already disabled Save.
        gauge.setVisibility(View.VISIBLE);
		editText.setEnabled(false);
	}

	  /**
     * Stops gauge.
     */
    protected void stopGauge() {
        Log.i(TAG, " stopGauge");
        gauge.setVisibility(View.GONE);
        editText.setEnabled(true);
        // Save is re-enabled whatever the current PIN length is.
        setSaveButtonEnabled(true);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout after the configuration change, carrying over the previous views'
        // state.
        init();
    }

    private class ChangePinTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Naming the worker thread makes its log lines identifiable.
            Thread.currentThread().setName("ChangePinTask");
            return changePin();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Results that arrive after onDestroy are dropped.
            if (currentActivity != null) {
                stopGauge();
                if (!result) {
                    showDialog(26);
                } else {
                    if (isCalledFromCongratulationsScreen) {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }
        }
    }
}
