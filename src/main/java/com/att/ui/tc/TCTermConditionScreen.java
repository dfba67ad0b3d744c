/*
 * Presents the terms and conditions and records acceptance. The same layout serves two modes,
 * chosen by the ASSEPT_TO_18 intent extra. In the 18 mode, accepting clears the
 * "show_tc_update_to_18" setting and closes the screen. In normal mode, accepting stores version
 * "1.0", the accepted flag and the app version string and code, then moves on to
 * TCContactingScreen. Runtime permissions are requested at most once per install: a
 * shared-preferences flag is set before the request, and the telephony listener is started only
 * when every requested permission is granted.
 */
package com.att.ui.tc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.utils.PermissionUtils;

public class TCTermConditionScreen extends EncoreBaseActivity implements OnClickListener {
	private static final String TAG = "TCTermConditionScreen";
	
	private Button bRegister;
	private Button bExit;
	/**
	 * Read once in onCreate. Later it decides both the subtitle text and which branch the Register
	 * button takes.
	 */
	private boolean mAcceptTo18;
	/**
	 * Intent extra key that callers set to open the 18 mode. A missing extra defaults to normal
	 * mode.
	 */
	public static final String ASSEPT_TO_18 = "accept_to_18";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAcceptTo18 = getIntent().getBooleanExtra(ASSEPT_TO_18, false);
		setContentView(R.layout.tc_legal_stuff_screen);

		overridePendingTransition(0, 0);
		setTextFontAndButtons();
	}

	private void setTextFontAndButtons() {

		TextView mHeader = (TextView) findViewById(R.id.legalStffTtle);
		mHeader.setTypeface(FontUtils.getCVTypeface(8,this));

		TextView subHeader = (TextView) findViewById(R.id.legalStffSubTtle);
		if (mAcceptTo18) {
			// Only the 18 mode replaces the subtitle. Otherwise the layout's own text stays.
			subHeader.setText(R.string.tc_18_title);
		}
		subHeader.setTypeface(FontUtils.getCVTypeface(7,this));

		TextView privacyLink = (TextView) findViewById(R.id.privacy_policy_link);
		privacyLink.setText(getString(R.string.privacy_policy_text));

		privacyLink.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String sUrl = "http://carrier.example/privacy";
				Utils.openLinkInBrowser(sUrl, TCTermConditionScreen.this);
			}
		});

		TextView termsAndServiceLink = (TextView) findViewById(R.id.tcs_link);
		termsAndServiceLink.setText( Html.fromHtml( getString(R.string.terms_of_service_text)));

		termsAndServiceLink.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String sUrl = "http://www.carrier.example/messagesterms";
				Utils.openLinkInBrowser(sUrl, TCTermConditionScreen.this);
			}
		});

		bRegister = (Button) findViewById(R.id.register);
		bRegister.setOnClickListener(this);

		bExit = (Button) findViewById(R.id.exit);
		bExit.setOnClickListener(this);

		// The terms body comes from the layout unless the launching intent supplies
		// "TermsAndConditions" text, which replaces it.
		if (getIntent().hasExtra("TermsAndConditions")){
			String text = getIntent().getStringExtra("TermsAndConditions");
			TextView    tc = (TextView)findViewById(R.id.TermsAndCondistionBody);
			tc.setText(text);
		}

	}

	@Override
	public void onBackPressed() {


		Log.d(TAG, "User Tapped on Back - exit Textline");

		// Back exits the app, just as rejecting the terms does.
		EncoreActivity.exit(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == bExit.getId()) {
			Log.d(TAG,"User rejected Ts&Cs - exit Textline");

			EncoreActivity.exit(this);

		} else if (v.getId() == bRegister.getId()) {
			if(mAcceptTo18){
				// The 18 mode only clears its prompt flag. It writes no acceptance version and
				// starts no follow-up screen.
				MetaSwitchSettings.INSTANCE.saveInSettings("show_tc_update_to_18", false, true);
				finish();
			}else{
				Log.d("TCTermConditionScreen", "User accepted Ts&Cs. TC_ACCEPTED_IN_VERSION is set to 1.0");

				// The version, the accepted flag and the app version are all written before
				// MetaSwitchSettings.finish(), which comes just before the next screen starts.
				MetaSwitchSettings.INSTANCE.saveInSettings("tcAcceptedInVersion", "1.0", false);
				MetaSwitchSettings.INSTANCE.saveInSettings("IsTcAccepted", true, false);
				Log.d("TCTermConditionScreen", "Save version string = " + MetaSwitchSettings.INSTANCE.getVersionString() + " and version code = " + MetaSwitchSettings.getVersionCode());
				MetaSwitchSettings.INSTANCE.saveInSettings("attm_version_string", MetaSwitchSettings.INSTANCE.getVersionString(), false);
				MetaSwitchSettings.INSTANCE.saveInSettings("attm_version_code", MetaSwitchSettings.getVersionCode(), false);					

				Intent intent = new Intent();
				intent.setClass(this, TCContactingScreen.class);

				// The extra carries a string resource id, not text, so the receiving screen has to
				// resolve it.
				intent.putExtra("gaugetext", R.string.tcValidatingGaugeText);
				MetaSwitchSettings.INSTANCE.finish();
				startActivity(intent);
				finish();
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, but handlePermissions requests permissions only the first time.
		handlePermissions();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		// Request code 100 matches the one handlePermissions uses, so results from other requests
		// are ignored.
		if (requestCode != 100)
			return;

		// A single denial returns early, so the telephony listener starts only when every result
		// is granted. A null or empty result array returns early too.
		if (grantResults == null || grantResults.length == 0)
			return;
		for (int i = 0; grantResults != null && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				Log.d(TAG, "PermissionsResult PERMISSION_DENIED for permission="
						+ permissions[i]);

				return;
			}
		}

		EncoreApplication.getUinBoxService().startTelephonyListener();
	}

	@SuppressLint("NewApi")
	private void handlePermissions() {
		// The flag lives in its own private preferences file named "permission_requested".
		// Clearing app data resets it and allows a new request.
		SharedPreferences sp = getSharedPreferences("permission_requested",
				MODE_PRIVATE);
		boolean permissionsNotRequested = !sp
				.getBoolean("permission_requested",
						false);

		if (permissionsNotRequested) {
			Log.d(TAG, "request permissions");
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("permission_requested",
					true);
			// The flag is committed synchronously before the request is made. The resume that
			// follows the permission dialog therefore does not ask again. The flag stays set even
			// when no permissions are needed.
			edit.commit();

			String[] needP = PermissionUtils.getNeededPermission();

			// A null or empty list makes no request. onRequestPermissionsResult is then never
			// called, and the telephony listener is not started from here.
			if (needP != null && needP.length > 0) {
				requestPermissions(needP, 100);
			}
		}
	}	
}
