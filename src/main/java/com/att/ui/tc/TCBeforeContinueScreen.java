/*
 * Before-you-continue step of provisioning. While the screen is in front it marks the user as in
 * provisioning, clearing the flag on pause and setting it again on resume. One button tries to
 * call voicemail and opens the dialer if that fails. The other moves on to TCTermConditionScreen
 * and finishes this screen. Back exits through EncoreActivity.exit, and onDestroy resets the login
 * controller to its first-login state however the screen closes.
 */
package com.att.ui.tc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.encore.views.CustomTextView;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCBeforeContinueScreen extends EncoreBaseActivity implements View.OnClickListener{
	
	private Button bCallVM;
	private Button bSetupATT;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Set before super.onCreate, so the flag is already on while the base class sets itself
		// up.
		MetaSwitchSettings.setUserInProvisioningProcess(true);   

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tc_beforewecontinue_screen);		
		// Zero for both animations removes the transition into this screen.
		overridePendingTransition(0, 0);

		CustomTextView tvBeforeContinuePartOne = (CustomTextView)findViewById(R.id.tcVoiceMailText);
		tvBeforeContinuePartOne.setFormattedText(getString(R.string.tcBeforeContinueBody1));
	
		bCallVM = (Button) findViewById(R.id.tcCallVMButton);
		bCallVM.setOnClickListener(this);
		bSetupATT=(Button) findViewById(R.id.tcSetupATTButton);			
		bSetupATT.setOnClickListener(this);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		EncoreActivity.exit(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MetaSwitchSettings.setUserInProvisioningProcess(false);   
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MetaSwitchSettings.setUserInProvisioningProcess(true);   
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onClick(View v) {
		if(v.getId()== bCallVM.getId()){		
			PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
			// A false return means the direct voicemail call did not start, so the dialer opens
			// instead.
			if (!platformFacade.callVoiceMail(this)) {
				platformFacade.openDialer(this);
			}			
		}else if (v.getId()== bSetupATT.getId()){
			Intent intent = new Intent();
			intent.setClass(this,TCTermConditionScreen.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so back from the terms screen
			// does not return here; onDestroy then resets the login state.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCIneligibleSubscribe","onDestroy clean");
	}
}
