/*
 * Shows the About screen from the about_screen layout. It fills the version line from a localized
 * label plus the version string held by MetaSwitchSettings, sets the all-rights-reserved text,
 * applies the app's typefaces to the title and text views, and makes the learn-more view open a
 * fixed FAQ page in the browser.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class AboutUnifiedInboxScreen extends EncoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen);

		TextView version = (TextView) this.findViewById(R.id.version);
		
		View toLearnMoreLink = findViewById(R.id.toLearnMoreLink);
		
		// The click opens the page through Utils.openLinkInBrowser with this activity as the
		// context, so the browser is launched on top of this screen.
		toLearnMoreLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Utils.openLinkInBrowser("http://www.carrier.example/messagesfaq", AboutUnifiedInboxScreen.this);				
			}
		});
		
		TextView aboutTitle = (TextView) this.findViewById(R.id.about_title);
		aboutTitle.setTypeface(FontUtils.getCVTypeface(7, this));
		
		TextView attSM = (TextView) this.findViewById(R.id.attSM);
		attSM.setTypeface(FontUtils.getCVTypeface(6, this));
		
		String str;
		// The version label is built as the localized prefix, one space, then the version string,
		// for example "Version 1.2".
		str = this.getText(R.string.Version) + " " + MetaSwitchSettings.INSTANCE.getVersionString();
		version.setText(str);
		String arText =  (String) this.getText(R.string.AllRightsReserved);
		TextView allright = (TextView) this.findViewById(R.id.allright);
		allright.setText(arText);
		allright.setTypeface(FontUtils.getCVTypeface(2, this));
		
		TextView comment = (TextView) this.findViewById(R.id.comment);
		comment.setTypeface(FontUtils.getCVTypeface(2, this));

		
	}
}
