/*
 * Activity that shows the open-source notice screen, applying FontUtils typeface style 2 to its
 * title, its notice text, and the Apache and W3C license name and link views.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.ui.utils.FontUtils;

public class OpenSourceScreen extends EncoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookups below; each one assumes its id exists in
		// open_source_screen, or setTypeface throws a NullPointerException.
		setContentView(R.layout.open_source_screen);
		
	
		TextView title = ((TextView)findViewById(R.id.title));
		title.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		TextView att = ((TextView)findViewById(R.id.opensource));
		att.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		TextView OpenSourceApacheLicensesName = ((TextView)findViewById(R.id.OpenSourceApacheLicensesName));
		OpenSourceApacheLicensesName.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		TextView OpenSourceApacheLicensesLink = ((TextView)findViewById(R.id.OpenSourceApacheLicensesLink));
		OpenSourceApacheLicensesLink.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		
		TextView OpenSourceW3CLicensesName = ((TextView)findViewById(R.id.OpenSourceW3CLicensesName));
		OpenSourceW3CLicensesName.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		
		TextView OpenSourceW3CLicensesLink = ((TextView)findViewById(R.id.OpenSourceW3CLicensesLink));
		OpenSourceW3CLicensesLink.setTypeface(FontUtils.getCVTypeface(2,
				this));
		
		
		
	}
	
		
}
