package com.att.ui.tc;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;

/**
 * This class is for CRU voice mail only
 * meant to be shown after user tries to 
 * activate a CRU MailBox but his plan is not eligible
 *
 */
public class TCIneligibleCRUSubscribe extends EncoreBaseActivity implements OnClickListener
{
	private Button bExit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("TCIneligibleCRUSubscribe", "onCreate");
		setContentView(R.layout.tc_ineligible_cru_subscribe_screen);
		overridePendingTransition(0, 0);

		bExit = (Button) findViewById(R.id.exit);
		bExit.setOnClickListener(this);
		
	}

	public void onClick(View v)
	{
		if (v.getId() == bExit.getId())
		{
			EncoreActivity.exit(this);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The app exit is requested before super finishes this screen.
		EncoreActivity.exit(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// However the screen ends (exit button, back or system), the login state is reset to first
		// login.
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCIneligibleCRUSubscribe", "onDestroy clean");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
