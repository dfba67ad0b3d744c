/*
 * Shows the engineering screens as tabs, where each tab hosts a separate activity. Every tab gets
 * a spec with a tag, a label, the settings icon and an intent naming the activity to launch as its
 * content. The specs are built in one order but added in another, and only the addTab order sets
 * the tab order: Engineering, Advanced, Watson, Msg Gen, Cpm WA, ALU, EOL.
 */
package com.att.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.att.android.mobile.attmessages.R;
import com.att.msgGenerator.ui.MessagesGeneratorMainScreen;

public class EngineeringTabLayoutActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.engineering_tab_layout);
		// Get TabHost Reference
	    TabHost tabHost = getTabHost();
	    // Intent to launch an Activity for the tab
	    TabHost.TabSpec engineeringScreenSpec = tabHost.newTabSpec("Engineering");
	    engineeringScreenSpec.setIndicator("Engineering", getResources().getDrawable(R.drawable.icon_menu_settings));
	    // The tab's content is this activity, launched from the intent and embedded in the tab
	    // host rather than opened as its own screen.
	    Intent engineeringScreenIntent = new Intent(this, EngineeringScreen.class);
	    engineeringScreenSpec.setContent(engineeringScreenIntent);
	    
	    TabHost.TabSpec engineeringAndvancedSpec = tabHost.newTabSpec("Advanced");
	    engineeringAndvancedSpec.setIndicator("Advanced", getResources().getDrawable(R.drawable.icon_menu_settings));
	    Intent engineeringAndvancedIntent = new Intent(this, EngineeringScreenAdvanced.class);
	    engineeringAndvancedSpec.setContent(engineeringAndvancedIntent);
	    
	    TabHost.TabSpec aluSpec = tabHost.newTabSpec("ALU");
	    aluSpec.setIndicator("ALU", getResources().getDrawable(R.drawable.icon_menu_settings));
	    Intent aluIntent = new Intent(this, ImapDebugSettingsScreen.class);
	    aluSpec.setContent(aluIntent);
	    
	    TabHost.TabSpec watsonSpec = tabHost.newTabSpec("Watson");
	    watsonSpec.setIndicator("Watson", getResources().getDrawable(R.drawable.icon_menu_settings));
	    Intent watsonIntent = new Intent(this, WatsonDebugSettingsScreen.class);
	    watsonSpec.setContent(watsonIntent);

		// Each tab is created from a tag string, and here the tag matches the label it displays.
		TabHost.TabSpec generatorSpec = tabHost.newTabSpec("Msg Gen");
		generatorSpec.setIndicator("Msg Gen", getResources().getDrawable(R.drawable.icon_menu_settings));
		Intent generatorIntent = new Intent(this, MessagesGeneratorMainScreen.class);
		generatorSpec.setContent(generatorIntent);

		TabHost.TabSpec cpmWA = tabHost.newTabSpec("Cpm WA");
		cpmWA.setIndicator("Cpm WA", getResources().getDrawable(R.drawable.icon_menu_settings));
		Intent cpmWAIntent = new Intent(this, CpmWASettingsScreen.class);
		cpmWA.setContent(cpmWAIntent);
		
        TabHost.TabSpec eolSpec = tabHost.newTabSpec("EOL");
		eolSpec.setIndicator("EOL", getResources().getDrawable(R.drawable.icon_menu_settings));
		Intent eolIntent = new Intent(this, EndOfLifeDebugScreen.class);
		eolSpec.setContent(eolIntent);

	    // Adding all TabSpec to TabHost
	    tabHost.addTab(engineeringScreenSpec); // Adding engineering tab
	    tabHost.addTab(engineeringAndvancedSpec); // Adding advanced tab
	    tabHost.addTab(watsonSpec); // Adding watson settings tab
	    tabHost.addTab(generatorSpec); // Adding generator settings tab
		tabHost.addTab(cpmWA); // Adding Cpm WA tab
		// The ALU spec is built third but added sixth, after Cpm WA, so it appears as the sixth
		// tab.
		tabHost.addTab(aluSpec);
		tabHost.addTab(eolSpec); // Adding eol tab
	}
}
