/*
 * Shows the "replace password" notice as HTML-formatted text with a single Exit button. Exit and
 * Back both hand off to EncoreActivity.exit. Whenever the screen is destroyed, the login flow is
 * reset to its first-login state, so the next start repeats login from the beginning.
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
import com.att.uinbox.metaswitch.LoginController;

public class TCReplacePasswordScreen extends EncoreBaseActivity implements
		OnClickListener {

	private Button bExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_replace_password_screen);
		overridePendingTransition(0, 0);

		TextView tvPartOne = (TextView) findViewById(R.id.textWeAreSorryBodyPartOne);

		// The string resource holds HTML markup, and Html.fromHtml turns it into styled text
		// instead of showing the tags literally.
		tvPartOne
				.setText(Html.fromHtml(getString(R.string.replacePasswordScreen)));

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
		// The base back handling runs first, and then the app-wide exit follows, so Back has the
		// same result as tapping Exit.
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
		// This runs on every destroy, whichever way the screen closed, so the login state never
		// survives this screen.
		LoginController.INSTANCE.resetStateToFirstLogin();
	}

}
