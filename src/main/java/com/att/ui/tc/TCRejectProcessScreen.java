package com.att.ui.tc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.utils.Utils;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;

/**
 * Base screen for rejecting the terms. Subclasses call startRejectProcess and supply
 * clearDataOrUninstall, which runs on a background thread.
 */
public class TCRejectProcessScreen extends EncoreBaseActivity
{
	private static final String TAG = "TCRejectProcessScreen";

	private static final int MSG_SHOW_GAUGE = 1;
	protected static final int MSG_CLEAR_APP_DATA_AND_EXIT = 2;
	protected static final int MSG_UNINSTALL_APP = 3;
	protected static final int MSG_CLEAR_APP_DATA = 4;

	private boolean inRejectProcess = false;
	private boolean isInUninstallProcess = false;
	

	/**
	 * Built when the activity is created, so messages run on the UI thread. Background work posts
	 * its UI steps and exits through this handler.
	 */
	protected final Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Log.i(TAG, "handleMessage " + msg.what);
			
			switch (msg.what)
			{
			case MSG_SHOW_GAUGE:
				startGaugeScreen();
				break;
			case MSG_CLEAR_APP_DATA_AND_EXIT:
				Utils.clearApplicationDataAndExit();
				break;
			case MSG_UNINSTALL_APP:
				// Set before the uninstaller starts, so onStop kills the process once this screen
				// is no longer visible.
				isInUninstallProcess = true;
				
				//start uninstall application
                Intent uninstallIntent = Utils.createUninstallApplicationIntent();
                
			    try
				{
					startActivity(uninstallIntent);
				}
				catch (ActivityNotFoundException anf)
				{
					Log.e(TAG, "Uninstall Application Activity Intent for com.att.android.mobile.attmessages was not found.");
					Log.e(TAG, anf);
				}
			    
			    // Finishes even when no uninstall activity was found.
			    finish();
				break;
			case MSG_CLEAR_APP_DATA:
				Utils.clearApplicationData();
				break;
				
			}
			return true;
		}
	});


	protected class RejectTCProcessAsyncTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			mHandler.sendEmptyMessage(MSG_SHOW_GAUGE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.i(TAG, "Start RejectTCProcessAsyncTask");
			// Report the application install status to Nimbus
			NimbusProvisioningUtils.sendApplicationInstallStatusToNimbus(4, true);

			// copy data from VoiceMail and Transcription to VVM folder
			Utils.copyVmAndTranscriptionToVvmDir();

			//remove all user data and exit
			clearDataOrUninstall();
			return null;
		}
	}

	/**
	 * Called from doInBackground, so any UI work here must go through mHandler using the MSG_
	 * codes.
	 */
	protected void clearDataOrUninstall()
	{
		// Empty by default; subclasses provide the behaviour
	}

	protected void startGaugeScreen()
	{
		findViewById(R.id.inProcessGauge).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop()
	{
		if(isInUninstallProcess)
		{
			// Killed before super.onStop, so nothing after this line runs while uninstalling.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		super.onStop();
	}
	
	/**
	 * we can only go back before we actually reported the termination and removed the data
	 * 
	 * onBack Button in process do nothing. <br>
	 * Otherwise back button can be activated.
	 */
	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "Don't exit on Back pressed");
		// Once the reject process has started, back does nothing.
		if (!inRejectProcess)
		{
			goBack();
		}
	}	

	protected void goBack()
	{
		Intent intent = new Intent();
		intent.setClass(this, TCTermConditionUpgradeScreen.class);
		startActivity(intent);
		this.finish();
	}
	
	protected void startRejectProcess()
	{
		// Going to process only once
		inRejectProcess = true;
		
		final RejectTCProcessAsyncTask taskAsyncTask = new RejectTCProcessAsyncTask();
		taskAsyncTask.execute();
	}
	
	
}
