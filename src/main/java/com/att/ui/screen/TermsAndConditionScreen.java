/*
 * Shows the terms and conditions layout and fills its English and Spanish text views with the web
 * addresses of the terms.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;

public class TermsAndConditionScreen extends EncoreBaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain both views filled below.
		setContentView(R.layout.term_and_condition_screen);
		((TextView) findViewById(R.id.termUrlEng1)).setText("www.carrier.example/messagesterms");
		((TextView) findViewById(R.id.termUrlSpa)).setText("www.carrier.example/messagesterms_es");

	}
}
