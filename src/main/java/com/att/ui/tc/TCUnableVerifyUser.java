/*
 * Tells the user that verification failed and offers Retry or Exit. Retry resets login to first
 * login and starts TCContactingScreen with the validating gauge text. Exit calls
 * EncoreActivity.exit. In both cases the screen finishes itself.
 */
package com.att.ui.tc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;

public class TCUnableVerifyUser extends EncoreBaseActivity implements
		OnClickListener {

	private static final String TAG = "TCUnableVerifyUser";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.tc_unable_verify_user);
		overridePendingTransition(0, 0);

		bRetry = (Button) findViewById(R.id.retryBtn);

		exit = (Button) findViewById(R.id.exitBtn);

		bRetry.setOnClickListener(this);
		exit.setOnClickListener(this);

	}

	/**
	 * These package-private fields are assigned in onCreate. onClick dereferences them, so it must
	 * not run before onCreate.
	 */
	Button bRetry;
	Button exit;

	@Override
	public void onClick(View v) {

		if (v.getId() == bRetry.getId()) {
			// The reset happens before TCContactingScreen starts, so validation begins from a
			// clean first-login state.
			LoginController.INSTANCE.resetStateToFirstLogin();			
			Intent intent = new Intent(getApplicationContext(), TCContactingScreen.class);
			// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is added to the intent together with the gauge
			// text resource id.
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intent.putExtra("gaugetext", R.string.tcValidatingGaugeText);			
			startActivity(intent);

		} else if (v.getId() == exit.getId()) {

			EncoreActivity.exit(this);
		}
		// finish() runs after either branch, and also for a view id that matches neither button.
		finish();
	}

	@Override
	public void onBackPressed() {

		// The app-wide exit is requested before the base back handling.
		EncoreActivity.exit(this);

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
