/*
 * Tells the user that setup will finish shortly and offers one way out: the Exit button and the
 * back key both call EncoreActivity.exit. The body is parsed from an HTML string resource so its
 * markup is rendered.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;

public class TCCompleteShortlyScreen extends EncoreBaseActivity implements View.OnClickListener{
	
	private Button bExit;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tc_provisioning_not_finish_unified_inbox_screen);		
		overridePendingTransition(0, 0);
		
		TextView tvProvisioningNotFinish = (TextView)findViewById(R.id.tcprovisioningnotfinishUnifiedInboxBodyOne);
		tvProvisioningNotFinish.setText(Html.fromHtml(getString(R.string.tcprovisioningnotfinishUnifiedInboxBodyOne)));
	
		bExit = (Button) findViewById(R.id.exit);
		bExit.setOnClickListener(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
		
	@Override
	public void onClick(View v) {
		if(v.getId()== bExit.getId()){
			EncoreActivity.exit(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// exit is called before super.onBackPressed, so leaving the app starts before the default
		// back handling finishes this screen.
		EncoreActivity.exit(this);
		super.onBackPressed();
	}
}
