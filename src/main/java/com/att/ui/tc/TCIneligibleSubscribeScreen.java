/*
 * Shows the not-eligible message with an HTML-formatted body and offers two ways out: Exit leaves
 * the app through EncoreActivity.exit, and Call asks the platform activities facade to dial
 * customer care. Back also exits, and every destroy resets the login controller to its first-login
 * state, so the next launch starts login again.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.text.Html;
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
import com.att.uinbox.metaswitch.LoginController;

public class TCIneligibleSubscribeScreen extends EncoreBaseActivity implements OnClickListener
{
	Button bExit;
	Button bCall;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("TCIneligibleSubscribe", "onCreate");
		setContentView(R.layout.tc_ineligible_subscribe);
		overridePendingTransition(0, 0);

		// simple paragraph format - no linked bold part
		TextView tcContactingSecondTitleOne = (TextView) findViewById(R.id.AttBodyTextOne);
		// Html.fromHtml turns the markup in the string resource into styled text, so bold and
		// breaks render instead of showing as tags.
		tcContactingSecondTitleOne.setText(Html.fromHtml(getString(R.string.tcIneligibleSubscribeBodyOne)));

		bExit = (Button) findViewById(R.id.exit);
		bCall = (Button) findViewById(R.id.call);

		bExit.setOnClickListener(this);
		bCall.setOnClickListener(this);
		
	}

	public void onClick(View v)
	{
		// One listener serves both buttons, so the view id tells them apart.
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
		// The reset runs on every destroy, whichever button or key led here.
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCIneligibleSubscribe", "onDestroy clean");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
}
