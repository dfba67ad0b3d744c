/*
 * Waiting screen shown while login has not reached a final result. The login state is checked in
 * onCreate and again in every onResume; a final state closes the screen and clears the
 * isNotReadyYet setting. Otherwise onResume registers a login-finished listener that runs the same
 * check, and onPause unregisters it, so results arrive only while the screen is in the foreground.
 * Exit and back both leave the app.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.login.LoginService;
import com.att.uinbox.login.OnLoginFinishedHandler;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCNotReadyYet extends EncoreBaseActivity
{
	private static final String TAG = "TCNotReadyYet";
	private OnLoginFinishedHandler loginCompletedHandler;
	
	public TCNotReadyYet()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		boolean closed = false;
		long currentLoginStat = LoginController.INSTANCE.getLoginState();
		// if the login status is final, exit this activity
		closed=closeScreenIfLoginStatusIsFinal(currentLoginStat);
		if(closed)
		{			
		    MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
	    }
		else
		{
			setContentView(R.layout.not_ready_yet_screen);
		}
	}
	
	/**
	 * check the login status and close the screen if a final status is received
	 * @param currentLoginStat the current login status
	 * @return true if the screen was closed
	 */
	private boolean closeScreenIfLoginStatusIsFinal(long currentLoginStat)
	{
		boolean result=false;
		// Zero counts as no result yet, and not provisioned, login retry and provisioning retry
		// count as still waiting; any other value is final, closes the screen and returns true.
		if(currentLoginStat != 0L &&
				currentLoginStat!=LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus() &&
				currentLoginStat!=LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus() &&
				currentLoginStat!=LoginConstants.NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus() )
		{
			finish();
			result = true;
		}
		return result;
	}

	public void clickOnExit(View pushed)
	{
		Log.i(TAG, "Press on Continue");
		EncoreActivity.exit(this);
		
	}
	
	

	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "Press on Continue");
		EncoreActivity.exit(this);
		super.onBackPressed();		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
        // Matches the registration in onResume, so no callback arrives while paused.
        LoginService.unRegisterLoginListenr(loginCompletedHandler);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		boolean closed = false;
		long currentLoginStat = LoginController.INSTANCE.getLoginState();
		closed=closeScreenIfLoginStatusIsFinal(currentLoginStat);
		if(closed)
		{
		    MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
		}
		else
		{
		
			// A fresh handler is made on each resume and replaces the one unregistered in onPause.
			loginCompletedHandler = new OnLoginFinishedHandler()
			{				
				@Override
				protected void loginCompleted(long loginResult)
				{
					if(closeScreenIfLoginStatusIsFinal(loginResult))
					{
						MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
					}
				}
			};
			
			LoginService.registerLoginListener(loginCompletedHandler);
		}
		
	}
}
