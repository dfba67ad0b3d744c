/*
 * Asks an existing user to accept updated terms. As soon as the screen is created, the stored
 * provisioning, token, session and acceptance state is wiped, and login is reset to first login.
 * Accepting reports to Nimbus, stores version "2.0", the app version and isNeedCorrection=false,
 * forces an outage in LoginController, and opens TCContactingScreen with a gauge. Rejecting opens
 * TCConsequencesScreen. Back exits the app.
 */
package com.att.ui.tc;

import android.content.Intent;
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
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCTermConditionUpgradeScreen extends EncoreBaseActivity implements
		OnClickListener {
	private static final String TAG = "TCTermConditionUpgradeScreen";
	private Button bAccept;
	private Button bReject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_legal_stuff_screen);

		// This runs before the UI is built and on every creation, so merely showing this screen
		// revokes the previous acceptance until the user accepts again.
		clearApplicationParams();

		setTextFontAndButtons();
	}

	private void setTextFontAndButtons() {

		TextView mHeader = (TextView) findViewById(R.id.legalStffTtle);
		mHeader.setTypeface(FontUtils.getCVTypeface(8,this));

		TextView sm = (TextView) findViewById(R.id.sm);
		// Unlike the first-time terms screen, this one also sets a typeface on the "sm" view.
		sm.setTypeface(FontUtils.getCVTypeface(6,this));

		TextView subHeader = (TextView) findViewById(R.id.legalStffSubTtle);
		subHeader.setText(R.string.accept_new_terms);
		subHeader.setTypeface(FontUtils.getCVTypeface(7,this));

		TextView privacyLink = (TextView) findViewById(R.id.privacy_policy_link);
		privacyLink.setText(getString(R.string.privacy_policy_text));

		privacyLink.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String sUrl = "http://carrier.example/privacy";
				Utils.openLinkInBrowser(sUrl, TCTermConditionUpgradeScreen.this);
			}
		});

		TextView termsAndServiceLink = (TextView) findViewById(R.id.tcs_link);
		termsAndServiceLink.setText( Html.fromHtml( getString(R.string.terms_of_service_text))); 

		termsAndServiceLink.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String sUrl = "http://www.carrier.example/messagesterms";
				Utils.openLinkInBrowser(sUrl, TCTermConditionUpgradeScreen.this);
			}
		});

		bAccept = (Button) findViewById(R.id.register);
		bAccept.setOnClickListener(this);

		bReject = (Button) findViewById(R.id.exit);
		bReject.setOnClickListener(this);


	}

	private void clearApplicationParams(){

		MetaSwitchSettings.INSTANCE.saveInSettings("isNimbusProvisioningSucceeded", false, false);
		// The token and session id are overwritten with null, not removed.
		MetaSwitchSettings.INSTANCE.saveInSettings("Token", null, false);
		MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null, false);
		MetaSwitchSettings.INSTANCE.saveInSettings("IsTcAccepted", false, false);
		// This uses the overload of resetStateToFirstLogin that takes a boolean, unlike the
		// no-argument call in the other screens.
		LoginController.INSTANCE.resetStateToFirstLogin(true);
		// MetaSwitchSettings.finish() follows the batch of saves, the same pattern used after the
		// saves in onClick.
		MetaSwitchSettings.INSTANCE.finish();

	}

	@Override
	public void onBackPressed() {


		Log.d(TAG, "User Tapped on Back");

		// Base back handling runs before the app-wide exit.
		super.onBackPressed();

		EncoreActivity.exit(this);

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == bReject.getId()) {
			Log.d(TAG, "User rejected new upgrade Ts&Cs" );

			Intent intent = new Intent();
			// Rejecting does not exit directly. It shows the consequences screen and closes this
			// one.
			intent.setClass(this, TCConsequencesScreen.class);

			startActivity(intent);

			finish();

		} else if (v.getId() == bAccept.getId()) {
			Log.d(TAG, "User accepted new upgrade Ts&Cs, version is = 2.0");
			// The arguments 3 and true are passed to EncoreApplication.reportToNimbus before any
			// settings are written.
			EncoreApplication.reportToNimbus(getApplicationContext(), 3, true);

			MetaSwitchSettings.INSTANCE.saveInSettings("tcAcceptedInVersion", "2.0", false);
			MetaSwitchSettings.INSTANCE.saveInSettings("IsTcAccepted", true, false);
			Log.d(TAG, "Save version string = " + MetaSwitchSettings.INSTANCE.getVersionString() + " and version code = " + MetaSwitchSettings.getVersionCode());
			MetaSwitchSettings.INSTANCE.saveInSettings("attm_version_string", MetaSwitchSettings.INSTANCE.getVersionString(), false);
			MetaSwitchSettings.INSTANCE.saveInSettings("attm_version_code", MetaSwitchSettings.getVersionCode(), false);
			// The correction flag is cleared together with the acceptance, so both change in the
			// same save batch.
			MetaSwitchSettings.INSTANCE.saveInSettings("isNeedCorrection", false, false);

			MetaSwitchSettings.INSTANCE.finish();
			// forceOutage is called after the settings are finished and before TCContactingScreen
			// starts.
			LoginController.INSTANCE.forceOutage();

			Intent intent = new Intent();
			intent.setClass(this, TCContactingScreen.class);
			// show_gauge is set only here. The first-time terms screen sends only the gauge text.
			intent.putExtra("show_gauge", true);
			intent.putExtra("gaugetext", R.string.tcContactingGaugeText);
			startActivity(intent);
			finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

	}

}
