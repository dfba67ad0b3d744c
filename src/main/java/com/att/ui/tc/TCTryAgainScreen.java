/*
 * Shows a "try again" message as HTML-formatted text with one Exit button. Exit and Back call
 * EncoreActivity.exit. Every destroy resets LoginController to first login, so the next launch
 * restarts the login flow.
 */
package com.att.ui.tc;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;

public class TCTryAgainScreen extends EncoreBaseActivity implements
		OnClickListener {

	private Button bExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_try_again_screen);
		overridePendingTransition(0, 0);

		TextView tvPartOne = (TextView) findViewById(R.id.textWeAreSorryBodyPartOne);

		// Html.fromHtml renders the markup in the tryAgainScreen string as styled text.
		tvPartOne
				.setText(Html.fromHtml(getString(R.string.tryAgainScreen)));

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
		// The reset runs whichever way the screen closes, whether through Exit, Back or the
		// system.
		LoginController.INSTANCE.resetStateToFirstLogin();
		Log.i("TCIneligibleSubscribe","onDestroy clean");
	}

}
