/*
 * Confirmation screen in the reject flow, built on TCRejectProcessScreen. Reject stores
 * "isNeedCorrection" as true, calls goBack and finishes. Confirm disables both buttons and calls
 * startRejectProcess. clearDataOrUninstall is overridden to send message 2 to the inherited
 * mHandler.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCConsequencesScreen extends TCRejectProcessScreen implements View.OnClickListener{
	
	private static final String TAG = "TCConsequencesScreen";
	private Button bConfirm;
	private Button bReject;	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tc_consequences_screen);
		
		TextView title=(TextView) findViewById(R.id.declineTCScreenTitle);
		title.setTypeface(FontUtils.getCVTypeface(9, this));
		TextView body=(TextView) findViewById(R.id.declineBodyTxt);
		body.setTypeface(FontUtils.getCVTypeface(10, this));
		
		bConfirm = (Button)findViewById(R.id.confirm);
		bConfirm.setEnabled(true);
		bConfirm.setOnClickListener(this);	
		
		bReject = (Button)findViewById(R.id.reject);
		bReject.setEnabled(true);
		bReject.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==bReject.getId()){
		 	//Cancel Consequences and go back
			MetaSwitchSettings.INSTANCE.saveInSettings("isNeedCorrection",true,true);
			Log.d(TAG, "User canceled Consequences Screen");
			goBack();
			finish();
		}else if(v.getId()==bConfirm.getId()){
			Log.d(TAG, "User press Continue in Consequences Screen");
			// Both buttons are disabled before the process starts, so further taps cannot start it
			// a second time or take the Reject path while it runs.
			bConfirm.setEnabled(false);
			bReject.setEnabled(false);
			startRejectProcess();			
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void clearDataOrUninstall(){
		Log.d(TAG, "clearDataOrUninstall() -> MSG_CLEAR_APP_DATA_AND_EXIT");
    	mHandler.sendEmptyMessage(2);
	}
}
