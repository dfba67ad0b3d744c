/*
 * Shows a setup-problem screen that offers a call to customer care or an exit. The call goes
 * through the PlatformActivitiesFacade app service. Exit and Back use EncoreActivity.exit. On
 * destroy, the login flow is reset to first login only when LoginController does not report an OK
 * external login status.
 */
package com.att.ui.tc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;

public class TCSetupIssueScreen extends EncoreBaseActivity implements
		OnClickListener {

	private final static String TAG = "TCSetupIssueScreen";

	private Button bCall611;
	private Button bExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_setup_issue_screen);
		overridePendingTransition(0, 0);

		bCall611 = (Button) findViewById(R.id.tcCall611);
		bCall611.setOnClickListener(this);

		bExit = (Button) findViewById(R.id.tcExit);
		bExit.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {

		// The app-wide exit is requested before the base back handling runs, which is the reverse
		// of the order in the sorry-style screens.
		EncoreActivity.exit(this);

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == bCall611.getId()) {
			// The facade is looked up on each tap instead of being cached in a field.
			PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
			platformFacade.callCustomerCare(this);
		
		} else if (v.getId() == bExit.getId()) {
			EncoreActivity.exit(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A successful external login is kept. Only a failed or incomplete one is reset, so the
		// next start retries from first login.
		if(!LoginController.INSTANCE.isExternalStatusLoginOk()){
			LoginController.INSTANCE.resetStateToFirstLogin();
			Log.i(TAG,"onDestroy clean");
		}
	}

}
