/*
 * Error screen for a failed setup: the body text gets a call link to customer care, Exit and back
 * leave the app, and Call dials customer care through the platform facade. On destroy the login
 * state is reset only if the external login is not OK, and the non-persisted application state is
 * always cleared.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.LoginController;

public class TCIssueSettingUp extends EncoreBaseActivity implements OnClickListener
{
	private static final String TAG = "TCIssueSettingUp";
	
	Button bExit;
	Button bCall;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The runtime class name serves as the log tag here.
		Log.i(this.getClass().getName(), "onCreate");
		setContentView(R.layout.tc_issue_setting_up);
		overridePendingTransition(0, 0);

		TextView linkedTextView = (TextView) findViewById(R.id.AttBodyTextOne);
		// Given the body view, the full body string and the substring that becomes the call link.
		createCallLinkToCC(linkedTextView, R.string.tcIssueSettingBody, R.string.tcIssueSettingBodyLinkedPart);

		bExit = (Button) findViewById(R.id.exit);
		bCall = (Button) findViewById(R.id.call);

		bExit.setOnClickListener(this);
		bCall.setOnClickListener(this);
		
	}

	public void onClick(View v)
	{
		if (v.getId() == bExit.getId())
		{
			EncoreActivity.exit(this);
		}
		else if (v.getId() == bCall.getId())
		{
			// Call to customer care
		    PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
		    platformFacade.callCustomerCare(this);
		}
	}

	@Override
	public void onBackPressed()
	{
		EncoreActivity.exit(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A successful external login is kept; only a failed one sends the next launch back to
		// first login.
		if (!LoginController.INSTANCE.isExternalStatusLoginOk()){
		    LoginController.INSTANCE.resetStateToFirstLogin();
		    Log.i("TCIssueSettingUp", "onDestroy clean");
		}
		// Runs whether or not the login state was reset.
		Utils.clearApplicationNonPersistedState();
	}

	
}
