/*
 * Collects the user's phone number twice, enables Continue only when both fields hold exactly ten
 * characters, and on Continue compares the two entries. A match saves the number in
 * MetaSwitchSettings and returns RESULT_OK; a mismatch hides the keyboard and shows the warning
 * view. Each field's text watcher snapshots the text before every edit and restores that snapshot
 * when an edit pushes past the limit. Any edit, touch or click in either field hides the warning
 * again. Back either exits the whole flow or just closes this screen, depending on an intent
 * extra.
 */
package com.att.ui.tc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.views.CustomTextView;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCEnterMSISDN extends EncoreBaseActivity
{
	private static final String TAG = "EnterMSISDN";

	private View bContine;
	private EditText msisdnText;
	/**
	 * Snapshot written by beforeTextChanged on every edit and put back by afterTextChanged when
	 * the new text is longer than MAX_MSISDN_LENGTH.
	 */
	private CharSequence msisdnTextOldText;
	private EditText retypeMsisdnText;
	private CharSequence retypeMsisdnOldText;
	private CustomTextView phoneProblem;
	/**
	 * Comes from the launching intent; when true, back only finishes this screen instead of
	 * calling EncoreActivity.exit.
	 */
	private boolean invokedFromSteadyState = false;

	/**
	 * Both a cap and an exact requirement: typing is blocked past 10, and Continue stays disabled
	 * unless both fields are exactly 10 long, so 9 and 10 still leaves it off.
	 */
	private final int MAX_MSISDN_LENGTH = 10; // maximum number of digits in MSISDN string

	/**
	 * NONE leaves the warning hidden; PHONE_DONT_MATCH makes it visible.
	 */
	private enum WarningType {NONE, PHONE_DONT_MATCH};

	public TCEnterMSISDN()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		setContentView(R.layout.tc_msisdn_screen);
		phoneProblem = (CustomTextView) findViewById(R.id.phoneErrorWarning);
		bContine = findViewById(R.id.enterMsisdnContinue);
        
		invokedFromSteadyState = getIntent().getBooleanExtra("enterMSISDNInvokedFromSteadyState", false);

		// Get Text View assigned to MSISDN
		msisdnText = (EditText) findViewById(R.id.msisdnText);
		retypeMsisdnText = (EditText) findViewById(R.id.retypeMsisdn);

		// Prefill MSISDN if found in settings
		String smsAuthMsisdn = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), "");
		// Both fields get the same stored value, so a saved number already matches itself, and
		// validateMsisdnLength enables Continue at once if it is ten characters.
		if (smsAuthMsisdn != null)
		{
			msisdnText.setText(smsAuthMsisdn);
			retypeMsisdnText.setText(smsAuthMsisdn);
			validateMsisdnLength();
		}

		msisdnText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				validateMsisdnLength();
				// For example, pasting into a 10-character field gives 11: validation first
				// disables Continue, then the beep and restore put back the 10-character snapshot.
				// setText fires this watcher again, which re-validates at length 10 and stops
				// because the length is within the limit.
				if (s.length() > MAX_MSISDN_LENGTH)
				{
					Utils.beep(EncoreApplication.getContext());
					msisdnText.setText(msisdnTextOldText);
					// After setText the cursor would sit at the start, so it is moved to the end.
					msisdnText.setSelection(msisdnText.length());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				msisdnTextOldText = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				setWarningMessage(WarningType.NONE);
			}
		});
		msisdnText.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				setWarningMessage(WarningType.NONE);
				// Returning false lets the EditText still take focus and place the cursor.
				return false;
			}
		});
		msisdnText.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				setWarningMessage(WarningType.NONE);
			}
		});
		msisdnText.setOnEditorActionListener(new OnEditorActionListener()
		{

			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2)
			{
				// Done or Next on the first field jumps to the retype field; returning false keeps
				// the keyboard's default handling as well.
				if (arg1 == EditorInfo.IME_ACTION_DONE || arg1 == EditorInfo.IME_ACTION_NEXT)
					retypeMsisdnText.requestFocus();

				return false;
			}
		});
		retypeMsisdnText.setOnEditorActionListener(new OnEditorActionListener()
		{

			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2)
			{
				if (arg1 == EditorInfo.IME_ACTION_DONE)
				{
					// Done submits only when Continue is enabled, meaning both fields are at full
					// length; Next just moves focus to the button.
					if (bContine.isEnabled())
						bContine.performClick();
				}
				else if (arg1 == EditorInfo.IME_ACTION_NEXT)
				{
					bContine.requestFocus();
				}
				return false;
			}
		});

		retypeMsisdnText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				validateMsisdnLength();
				if (s.length() > MAX_MSISDN_LENGTH)
				{
					Utils.beep(EncoreApplication.getContext());
					retypeMsisdnText.setText(retypeMsisdnOldText);
					retypeMsisdnText.setSelection(retypeMsisdnText.length());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				retypeMsisdnOldText = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				setWarningMessage(WarningType.NONE);
			}
		});
		retypeMsisdnText.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				setWarningMessage(WarningType.NONE);
			}
		});
		retypeMsisdnText.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				setWarningMessage(WarningType.NONE);
				return false;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (!invokedFromSteadyState) // Go to Exit screen only during initial Welcome process (not from settings)
			EncoreActivity.exit(this);
		else // If we are here during runtime go to Previous screen (so terminating Activity)
			finish();		
	}

	public void clickOnContinue(View pushed)
	{
		Log.i(TAG, "Press on Continue");
		String msisdn = msisdnText.getText().toString();
		setWarningMessage(WarningType.NONE);
		// Only the raw strings are compared, so a number with different spacing counts as a
		// mismatch.
		if (!msisdn.equals(retypeMsisdnText.getText().toString()))
		{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed so the mismatch warning is not hidden behind it.
            imm.hideSoftInputFromWindow(msisdnText.getWindowToken(), 0);

			setWarningMessage(WarningType.PHONE_DONT_MATCH);
		}
		else
		{
			Log.d(TAG, "Save user entered MSISDN in settings, MSISDN=" + msisdn); 
			MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), msisdn, true);
			// When the isIsraeliMailBox flag is set, the number is also stored under
			// USED_CTN_VERIFIED.
			if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox", false)) {
				MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), msisdn, true);
				MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), msisdn, true);
			}
			
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void setWarningMessage(WarningType warning)
	{
		// Hiding first means each call leaves at most the requested warning visible.
		phoneProblem.setVisibility(View.GONE);
		switch (warning)
		{
		case NONE:
			break;
		case PHONE_DONT_MATCH:
			phoneProblem.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void validateMsisdnLength()
	{
		// This checks length only; whether the two entries are equal is decided later in
		// clickOnContinue.
		if (msisdnText.length() == MAX_MSISDN_LENGTH && retypeMsisdnText.length() == MAX_MSISDN_LENGTH)
			bContine.setEnabled(true);
		else
			bContine.setEnabled(false);
	}
}
