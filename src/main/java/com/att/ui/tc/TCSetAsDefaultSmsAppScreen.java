/*
 * Asks the user to make this app the default SMS app during provisioning, and reports the outcome
 * to its caller through setResult. RESULT_OK means the app became the default, or Yes was tapped
 * before terms were accepted. RESULT_CANCELED means Exit or Back. A provisioning-in-progress flag
 * in MetaSwitchSettings is set on create and cleared on Back, and on pause while the screen is on.
 * A Yes tap may launch the system default-SMS prompt; its answer comes back in onActivityResult,
 * and onResume finishes early once ApplicationUtils.isKitKatDefaultSMSProvider reports true.
 */
package com.att.ui.tc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.data.IRequestCodes;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

public class TCSetAsDefaultSmsAppScreen extends EncoreBaseActivity implements
		OnClickListener {

	private static final String TAG = "TCSetAsDefaultSmsAppScreen";

	private Button bExit;
	private Button bYes;

	/**
	 * Used only by onPause, to tell a pause caused by the screen turning off from a real
	 * navigation away.
	 */
	private PowerManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		setContentView(R.layout.tc_set_as_defaul_sms_app);

		Log.i(TAG, "onCreate()");

		MetaSwitchSettings.setUserInProvisioningProcess(true);

		bExit = (Button)findViewById(R.id.btn_exit);
		bYes = (Button)findViewById(R.id.btn_yes);

		bExit.setOnClickListener(this);
		bYes.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == bExit.getId()) {
			Log.i(TAG, "click on Exit");
			setResult(Activity.RESULT_CANCELED);
			finish();

		} else if (v.getId() == bYes.getId()) {
			Log.i(TAG, "click on Yes.");
			// The "shown" flag is saved before branching, so it is recorded even when no system
			// prompt is launched.
			MetaSwitchSettings.INSTANCE.saveInSettings("isFirstSetAsDefaultSmsAppShown", true, true);
			// If terms were not accepted in this version, the screen returns OK without asking the
			// system. Otherwise it opens the system prompt and waits for onActivityResult.
			if (!(LoginController.INSTANCE.isTcAcceptedInVersion())) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				startActivityForResult(ApplicationUtils.getSetAsDefaultSmsApplicationIntent(this), IRequestCodes.TC_REQUEST_CODE_SET_AS_DEFAULT_APP);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the user declines the system prompt, nothing happens here and the screen stays open
		// for another try.
		if (requestCode == IRequestCodes.TC_REQUEST_CODE_SET_AS_DEFAULT_APP) {
			if (ApplicationUtils.isAppDefaultSMSProvider(this)) {
				String initialSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
				Log.i(TAG,"TCSetAsDefaultSmsAppScreen.onActivityResult initialSyncState " + initialSyncState);
				// The initial-sync state is set to DOWNLOAD before the refresh service starts, so
				// the sync bar state is in place when the sync begins.
				MetaSwitchSettings.INSTANCE.saveInSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), BusinessLogicReceiver.InitialSyncBarStates.DOWNLOAD.name(), true);
				Intent downloadRefresh  = new Intent("com.att.action.REFRESH", null,this, SyncManagerRefresh.class);
				downloadRefresh.putExtra("synmanager-action", "REFRESH");
				this.startService(downloadRefresh);
				setResult(Activity.RESULT_OK);
				finish();
			}
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also catches the case where the app is already the default on return, so the screen
		// closes with OK without further input.
		if(ApplicationUtils.isKitKatDefaultSMSProvider(this)){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		Log.i(TAG, "onBackPressed");
		// super.onBackPressed is not called. The flag is cleared and the result is set explicitly
		// before finishing.
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
		// A pause from the screen switching off keeps the provisioning flag set. Only a pause with
		// the screen on clears it.
		if (pm.isScreenOn()) {
			MetaSwitchSettings.setUserInProvisioningProcess(false);
		}

	}

	@Override
	protected void onDestroy() {
		// The reference is dropped here because onPause is its only user.
		pm = null;
		
		super.onDestroy();

	}

}
