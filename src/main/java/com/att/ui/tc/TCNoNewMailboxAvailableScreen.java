/*
 * Dead-end screen with only an Exit button; Exit and back both leave the app, and destroy resets
 * login to the first-login state.
 */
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

public class TCNoNewMailboxAvailableScreen extends EncoreBaseActivity implements
		OnClickListener {

	private Button bExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_issue_mailbox_unavailable);
		overridePendingTransition(0, 0);
	
		bExit = (Button) findViewById(R.id.exit);
		bExit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == bExit.getId()) {
			EncoreActivity.exit(this);
		}

	}

	@Override
	public void onBackPressed() {
		// The base handling finishes the screen before the app-wide exit runs.
		super.onBackPressed();
		EncoreActivity.exit(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCNoNewMailboxAvailableScreen", "onDestroy clean");
	}
}
