/*
 * Lets a user view and edit the counters that drive video notifications, plus two flags. onCreate
 * fills the fields from values the synchronizer loads from shared preferences, and sets the
 * checkboxes from UiConstants and VideoConsts. Nothing is written until back is pressed.
 * onBackPressed then writes the five counters through MetaSwitchSettings only when the
 * use-parameters box is checked, and mirrors both checkboxes into their static flags.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.data.UiConstants;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.video.VideoConsts;
import com.att.video.VideoParametersSynchronizer;

/**
 * This screen is used only for the eng version
 *
 */
public class VideoParametersEngScreen extends EncoreBaseActivity {

	private EditText dontShowMeAgainCountEditText;
	private EditText sessionCountEditText;
	private EditText sessionCountReminderEditText;
	private EditText daysCountEditText;
	private EditText daysCountReminderEditText;
	private CheckBox useParametersCheckBox;
	private CheckBox forceVideoOnMarketCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_parameters_eng_screen);
		
		dontShowMeAgainCountEditText = (EditText) findViewById(R.id.dontShowMeAgainCountEditText);
		sessionCountEditText = (EditText) findViewById(R.id.SessionCountEditText);
		sessionCountReminderEditText = (EditText) findViewById(R.id.sessionCountReminderEditText);
		daysCountEditText = (EditText) findViewById(R.id.daysCountEditText);
		daysCountReminderEditText = (EditText) findViewById(R.id.daysCountReminderEditText);
		useParametersCheckBox = (CheckBox) findViewById(R.id.useVideoParametersCheckBox);
		forceVideoOnMarketCheckBox = (CheckBox) findViewById(R.id.forceVideoOnMarketCheckBox);
		
		// Only checks the box when the flag is on; otherwise the layout's default state stays.
		if (UiConstants.isUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN()){
			useParametersCheckBox.setChecked(true);
		}
		// A new synchronizer is created just for reading, and the load call runs before the
		// getters so the fields show the values held in shared preferences.
		VideoParametersSynchronizer sync = new VideoParametersSynchronizer();
		sync.loadParametersFromSharedPrefrences();
		
		dontShowMeAgainCountEditText.setText(Integer.toString(sync.getDontShowMeAgainCount()));
		sessionCountEditText.setText(Integer.toString(sync.getSessionCount()));
		sessionCountReminderEditText.setText(Integer.toString(sync.getReminderSessionCount()));
		daysCountEditText.setText(Integer.toString(sync.getDaysCount()));
		daysCountReminderEditText.setText(Integer.toString(sync.getReminderDaysCount()));
		if (VideoConsts.isFORCE_VIDEO_ON_MARKET()) {
			forceVideoOnMarketCheckBox.setChecked(true);
		}

	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs first, and the saving below still runs within this same
		// call.
		super.onBackPressed();
		if (useParametersCheckBox.isChecked()){
			UiConstants.setUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN(true);
			try {
				// Each counter is parsed as a long and stored under the name of its enum constant.
				// Any exception, such as the NumberFormatException from an empty field or from
				// text like 12a, is logged and the key is stored as 0 instead; for example, a
				// blank days field saves DAYS_COUNT as 0. Each field has its own try block, so one
				// bad value does not stop the others.
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.DONT_SHOW_ME_AGAIN_COUNT.name(), Long.parseLong(dontShowMeAgainCountEditText.getText().toString()), false);
			} catch (Exception e) {
				Log.e(VideoParametersEngScreen.class.getName(), e);
				Log.v(VideoParametersEngScreen.class.getName(), "unvalid parameter : dont show me again to 0");
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.DONT_SHOW_ME_AGAIN_COUNT.name(), 0L, true);
			}
			try {
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.REMINDER_DAYS_COUNT.name(), Long.parseLong(daysCountReminderEditText.getText().toString()), false);
			} catch (Exception e) {
				Log.e(VideoParametersEngScreen.class.getName(), e);
				Log.v(VideoParametersEngScreen.class.getName(), "unvalid parameter : set reminder days count to 0");
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.REMINDER_DAYS_COUNT.name(), 0L, true);
			}
			try {
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.DAYS_COUNT.name(), Long.parseLong(daysCountEditText.getText().toString()), true);
			} catch (Exception e) {
				Log.e(VideoParametersEngScreen.class.getName(), e);
				Log.v(VideoParametersEngScreen.class.getName(), "unvalid parameter : days count to 0");
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.DAYS_COUNT.name(), 0L, true);
			}
			try {
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.SESSION_COUNT.name(), Long.parseLong(sessionCountEditText.getText().toString()), true);
			} catch (Exception e) {
				Log.e(VideoParametersEngScreen.class.getName(), e);
				Log.v(VideoParametersEngScreen.class.getName(), "unvalid parameter : set session count to 0");
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.SESSION_COUNT.name(), 0L, true);
			}
			try {
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.REMINDER_SESSION_COUNT.name(), Long.parseLong(sessionCountReminderEditText.getText().toString()), true);
			} catch (Exception e) {
				Log.e(VideoParametersEngScreen.class.getName(), e);
				Log.v(VideoParametersEngScreen.class.getName(), "unvalid parameter : set reminder session count to 0");
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoParametersSynchronizer.VideoNotificationParameters.REMINDER_SESSION_COUNT.name(), 0L, true);
			}
		}else{
			// With the box cleared, the stored counters are left as they are and only the flag is
			// turned off.
			UiConstants.setUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN(false);
		}
		// Set on every back press, whether or not the counters were saved.
		if (forceVideoOnMarketCheckBox.isChecked()) {
			VideoConsts.setFORCE_VIDEO_ON_MARKET(true);
		} else {
			VideoConsts.setFORCE_VIDEO_ON_MARKET(false);
		}
		// Shown on every back press, including when no counter was written.
		Toast.makeText(this, "Parameters saved", Toast.LENGTH_LONG).show();
	}
}
