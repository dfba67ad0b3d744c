/*
 * Shows an upgrade prompt whose body is rendered from HTML markup. The upgrade button opens the
 * store entry for the named package through the platform facade, then finishes this screen.
 * Pressing back calls EncoreActivity.exit on this activity before the default back handling.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;

public class UpgradeVvmScreen extends EncoreActivity {
	private static final String TAG = "UpgradeVvmScreen";

	private Button bUpgrade;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Entering 'Upgrade VVM' screen");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_vvm_screen);

		getIntent().getBooleanExtra("videofirstscreen", false);
		
		TextView tvUpgradeVvmBody = (TextView) findViewById(R.id.upgradeVvmBody);
		// Html.fromHtml turns the markup in the string resource into styled text for the view.
		tvUpgradeVvmBody.setText(Html.fromHtml(getString(R.string.upgradeVvmBody)));

		bUpgrade = (Button) findViewById(R.id.upgrade);
		bUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Going to market to upgrade VVM");
				PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
				platformFacade.openGooglePlay(UpgradeVvmScreen.this, "com.att.mobile.android.vvm");
				// Finishing right after launching the store removes this screen from the back
				// stack.
				finish();
			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		EncoreActivity.exit(this);
		super.onBackPressed();
	}

}
