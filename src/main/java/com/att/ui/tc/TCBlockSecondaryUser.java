/*
 * Blocking screen with one way out. The Exit button and the back key both set result 0 and finish,
 * so the caller gets the same code however the user leaves.
 */
package com.att.ui.tc;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;

/**
 *  TCBlockSecondaryUser screen
 */
public class TCBlockSecondaryUser extends EncoreBaseActivity implements
		View.OnClickListener {

	private static final String TAG = "TCBlockSecondaryUser";
	private Button bExit;
	private PowerManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		setContentView(R.layout.tc_block_secondary_user_screen);
		Log.i(TAG, "onCreate()");
		bExit = (Button) findViewById(R.id.btn_exit);
		bExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == bExit.getId()) {
			Log.i(TAG, "click on Exit");
			setResult(0);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. The result is set explicitly before finish, so the
		// caller receives 0 rather than whatever the default back handling would produce.
		Log.i(TAG, "onBackPressed");
		setResult(0);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}

}
