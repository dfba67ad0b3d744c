package com.att.ui.tc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;

/**
 * Unified inbox terms screen with a single exit button.
 */
public class TCUnifiedInboxScreen extends EncoreBaseActivity implements View.OnClickListener{
	
	private Button bExit;

	/**
	 * called when activity created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_unified_inbox_screen);
		// Zero for both animations, so the screen appears without a transition.
		overridePendingTransition(0, 0);


		bExit = (Button)findViewById(R.id.exit);

		bExit.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == bExit.getId()) {
			EncoreActivity.exit(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * called when back pressed
	 */
	@Override
	public void onBackPressed() {
		// Exit is requested before the default back handling closes this activity.
		EncoreActivity.exit(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs on every destroy, so leaving this screen by any route resets login to its
		// first-login state.
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCIneligibleSubscribe", "onDestroy clean");
	}
}
