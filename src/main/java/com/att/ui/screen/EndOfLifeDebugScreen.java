/*
 * Lets the user edit a token notification that is stored as JSON under the "tokenNotification"
 * setting. On create it finds the form views, wires the adapters and listeners, then fills the
 * form from any stored JSON. Save builds a TokenNotification from the fields and stores it, and it
 * also clears the session id and token and resets the login state. If the checkbox is unchecked,
 * save calls EolManager.clear() instead. Spinner positions are read and written as enum ordinals,
 * so each spinner's list order has to match its enum.
 */
package com.att.ui.screen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.eol.TokenNotification;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.Gson;

public class EndOfLifeDebugScreen extends EncoreActivity {

	private static final String TAG = EndOfLifeDebugScreen.class.getSimpleName();

	private Spinner mTypeSpinner;
	private Spinner mTtlSpiner;
	private EditText mXHours;
	private EditText mTitleEng;
	private EditText mMsgEng;
	private EditText mFaqUrlName;
	private EditText mFaqUrl;
	private EditText mButton1Name;
	private EditText mButton2Name;
	private EditText mButton1Url;
	private EditText mButton2Url;

	private CheckBox mEOLCheckBox;
	private View mEOLContainer;

	private Gson mGson= new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_of_life_screen);
		init();
	}

	@SuppressWarnings("ConstantConditions")
	private void init (){

		mEOLCheckBox = (CheckBox) findViewById(R.id.eol_checkbox);
		mEOLContainer = findViewById(R.id.eol_container);

		mTypeSpinner = (Spinner) findViewById(R.id.type_spinner);
		mTtlSpiner = (Spinner) findViewById(R.id.ttl_spinner);
		mXHours = (EditText) findViewById(R.id.hours);

		mTitleEng = (EditText) findViewById(R.id.title_eng);
		mMsgEng = (EditText)  findViewById(R.id.msg_eng);
		mFaqUrlName = (EditText)  findViewById(R.id.faq_url_name);
		mFaqUrl = (EditText)  findViewById(R.id.faq_url);
		mButton1Name = (EditText)  findViewById(R.id.button_1_name);
		mButton2Name = (EditText) findViewById(R.id.button_2_name);
		mButton1Url = (EditText) findViewById(R.id.button_1_url);
		mButton2Url = (EditText) findViewById(R.id.button_2_url);

		// Listeners and adapters are set up before the values are loaded, because
		// initFromEOLObject selects spinner positions, and those positions need an adapter to be
		// in place.
		initListeners();
		initValues();
	}

	private void initValues() {
		String payload = MetaSwitchSettings.INSTANCE.getStringFromSettings("tokenNotification", null);
		// A null payload means nothing is stored, so the form starts unchecked and hidden.
		if (payload == null) {
			mEOLCheckBox.setChecked(false);
			mEOLContainer.setVisibility(View.GONE);
		} else {
			mEOLCheckBox.setChecked(true);
			mEOLContainer.setVisibility(View.VISIBLE);

			TokenNotification eol = mGson.fromJson(payload,TokenNotification.class);
			// If Gson returns null, the fields keep their layout defaults while the container
			// stays visible.
			if (eol != null) {
				initFromEOLObject(eol);
			}
		}
	}

	private void initFromEOLObject(@NonNull TokenNotification eol) {
		// If the stored JSON lacks a token type or interval, ordinal() throws, and the error is
		// only logged; fields set before that keep their values and the rest stay at defaults.
		try {
			mTypeSpinner.setSelection(eol.getTokenType().ordinal());
			TokenNotification.MessageInterval ttl = eol.getMessageIntervalType();
			mTtlSpiner.setSelection(ttl.ordinal());
			// This shows the hours field only for FixedPeriod, the same rule the interval spinner
			// listener applies when the selection changes.
			if (ttl == TokenNotification.MessageInterval.FixedPeriod) {
				mXHours.setVisibility(View.VISIBLE);
				mXHours.setText(String.valueOf(eol.getMessageIntervalTime()));
			} else {
				mXHours.setVisibility(View.GONE);
			}

			mTitleEng.setText(eol.getTitle());
			mMsgEng.setText(eol.getMessage());
			mFaqUrlName.setText(eol.getFaqUrlName());
			mFaqUrl.setText(eol.getFaqUrl());
			mButton1Name.setText(eol.getButton1Name());
			mButton2Name.setText(eol.getButton2Name());
			mButton1Url.setText(eol.getButton1Url());
			mButton2Url.setText(eol.getButton2Url());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Could not parse EOL Object");
		}
	}

	private void initListeners() {

		mEOLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEOLContainer.setVisibility(isChecked ? View.VISIBLE:View.GONE);
			}
		});
		
		// The spinner shows the i-th string at position i and reads it back as
		// TokenType.values()[i].
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TokenNotification.TokenType.getStringList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(adapter);

		ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TokenNotification.MessageInterval.getStringList());
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTtlSpiner.setAdapter(adapter1);

		mTtlSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// For example, choosing FixedPeriod shows the hours field, and any other interval
				// hides it.
				mXHours.setVisibility(TokenNotification.MessageInterval.values()[position] == TokenNotification.MessageInterval.FixedPeriod ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.copy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyToClipboard();
			}

			private void copyToClipboard() {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				// The copied JSON is built from the current form, not from the saved setting, so
				// unsaved edits are included.
				ClipData clip = ClipData.newPlainText("copied to clipboard", mGson.toJson(buildEolNotification()));
				clipboard.setPrimaryClip(clip);
			}
		});
		
	}


	public void save() {

		TokenNotification eol = null;
		// When checked, the notification is stored even if mandatory parameters are missing; the
		// toast only warns about it.
		if (mEOLCheckBox.isChecked()) {
			eol = buildEolNotification();
			MetaSwitchSettings.INSTANCE.saveInSettings("tokenNotification", mGson.toJson(eol), true);
			initExpireToken();
		} else {
			EolManager.clear();
		}

		// eol stays null when the checkbox is unchecked, so that path always reports "Saved".
		boolean missingParams = eol != null && eol.isMandatoryParametersMissing();
		if (missingParams) {
			Toast.makeText(this, "saved with missing mandatory parameters", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
		}
	}

	@NonNull
	private TokenNotification buildEolNotification() {
		TokenNotification eol = new TokenNotification();
		eol.setMessageType(TokenNotification.TokenType.values()[mTypeSpinner.getSelectedItemPosition()].getValue());
		TokenNotification.MessageInterval interval = TokenNotification.MessageInterval.values()[mTtlSpiner.getSelectedItemPosition()];
		// For FixedPeriod, the raw hours text becomes the interval value; any other interval
		// stores its own value and ignores the hours field.
		eol.setMessageInterval(interval == TokenNotification.MessageInterval.FixedPeriod ? mXHours.getText().toString() : interval.getValue());

		eol.setTitle(mTitleEng.getText().toString());
		eol.setMessage(mMsgEng.getText().toString());
		eol.setFaqUrlName(mFaqUrlName.getText().toString());
		eol.setFaqUrl(mFaqUrl.getText().toString());
		eol.setButton1Name(mButton1Name.getText().toString());
		eol.setButton1Url(mButton1Url.getText().toString());
		eol.setButton2Name(mButton2Name.getText().toString());
		eol.setButton2Url(mButton2Url.getText().toString());
		return eol;
	}

	private void initExpireToken() {
		// Both credentials are cleared and the login state is reset to first login, so the saved
		// notification takes effect from a fresh login.
		MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, true);
		LoginController.INSTANCE.resetStateToFirstLogin(true);
	}
}
