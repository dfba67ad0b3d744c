/*
 * Shows the coming-soon screen, setting its title and body text in two typefaces taken from the
 * FontUtils cache. Pressing back finishes the activity and opens the device home screen instead of
 * returning to the previous activity.
 */
package com.att.android.mobile.attmessages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class VPLComingSoonActivity extends Activity {
	
	private TextView tv;
	private TextView tvBody;
	/**
	 * These values match FontUtils indices 0 to 5, so position 5 is the bold italic file and
	 * position 2 is the book file.
	 */
	public static final int CLEARVIEW_LIGHT = 0;
    public static final int CLEARVIEW_LIGHT_ITALIC = 1;
    public static final int CLEARVIEW_BOOK = 2;
    public static final int CLEARVIEW_BOOK_ITALIC = 3;
    public static final int CLEARVIEW_BOLD = 4;
    public static final int CLEARVIEW_BOLD_ITALIC = 5;
    public static final int CLEARVIEW_MAX_INDEX = 6;
    private String TAG = "VPLComingSoonActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(R.layout.coming_soon_screen);
        
        tv = (TextView) findViewById(R.id.comingsoonTitle);
        tvBody = (TextView) findViewById(R.id.comingsoonBody);
        
        tv.setTypeface(FontUtils.getCVTypeface(CLEARVIEW_BOLD_ITALIC, this));
        tvBody.setTypeface(FontUtils.getCVTypeface(CLEARVIEW_BOOK, this));
        
    }
    
    
	
	/**
	 * Finishes the given activity, then starts the ACTION_MAIN intent with CATEGORY_HOME, which
	 * brings up the launcher's home screen.
	 */
	public void exit(Activity act)
	{
		act.finish();
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
    	mHomeIntent.addCategory(Intent.CATEGORY_HOME);
    	act.startActivity(mHomeIntent);
	}
	
	@Override
	public void onBackPressed()
	{
		// Home is started through exit before the default back handling runs.
		finish();
		exit(this);
		super.onBackPressed();
	}
	

}
