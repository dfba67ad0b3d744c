/*
 * Edits six CPM timing and retry values kept in MetaSwitchSettings. onCreate binds one text field
 * per settings key and fills each with the stored value, or with the second argument given to
 * getLongFromSettings. Reset calls CpmUtils.resetCpmWaVars and reloads the fields; Save parses all
 * six fields, then writes them one by one.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.CpmUtils;

public class CpmWASettingsScreen extends EncoreBaseActivity 
{
	private final static String TAG = "CpmWASettingsScreen";
	
	/**
	 * Each field mirrors one settings key, shown as a decimal number.
	 */
	EditText short_download;
	EditText long_download;
	EditText short_upload;
	EditText long_upload;
	EditText delete_msgs;
	EditText retries;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpm_wa_settings_screen);
		
		short_download = (EditText) findViewById(R.id.short_download);
		long_download = (EditText) findViewById(R.id.long_download);
		short_upload = (EditText) findViewById(R.id.short_upload);
		long_upload = (EditText) findViewById(R.id.long_upload);
		delete_msgs = (EditText) findViewById(R.id.delete_msgs);
		retries = (EditText) findViewById(R.id.retries);
		
		// Fills the fields before the buttons are wired, so the first save writes back the shown
		// values.
		populateViews();
 
        Button reset = (Button) findViewById(R.id.cpm_reset);
        reset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	CpmUtils.resetCpmWaVars();
            	// Reloaded after the reset so the fields show the values now stored.
            	populateViews();
            	Toast.makeText(CpmWASettingsScreen.this.getApplicationContext(), "Data Successfully Reset", Toast.LENGTH_SHORT).show();
            } 
        });
        
        
        Button save = (Button) findViewById(R.id.cpm_save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Every field is parsed before any write. An empty or non-numeric field throws
            	// NumberFormatException, and then no value is saved.
            	try 
            	{
            		// Long.valueOf also accepts a leading minus or plus sign, so negative values
            		// pass this check and are saved.
            		Long shortDownload = Long.valueOf(short_download.getText().toString());
            		Long shortUpload = Long.valueOf(short_upload.getText().toString());
            		Long numRetries = Long.valueOf(retries.getText().toString());
            		Long longUpload = Long.valueOf(long_upload.getText().toString());
            		Long longDownload = Long.valueOf(long_download.getText().toString());
            		Long deleteMsgs = Long.valueOf(delete_msgs.getText().toString());

            		MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD"
	            			, shortDownload, false);
	            	MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD"
	            			, shortUpload, false);
	            	MetaSwitchSettings.INSTANCE.saveInSettings("NUM_OF_SHORT_RETRIES"
	            			, numRetries, false);

		            MetaSwitchSettings.INSTANCE.saveInSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD"
		            		, longUpload, false);
		            MetaSwitchSettings.INSTANCE.saveInSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD"
		            		, longDownload, false);
		            // Only this last write passes true as the third argument; the five before it
		            // pass false.
		            MetaSwitchSettings.INSTANCE.saveInSettings("CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE"
		            		, deleteMsgs, true);

	            	Toast.makeText(CpmWASettingsScreen.this.getApplicationContext(), "Data Successfully Saved", Toast.LENGTH_SHORT).show();
            	}
            	catch (NumberFormatException e)
            	{
            		Toast.makeText(CpmWASettingsScreen.this.getApplicationContext(), "failed! only numbers allowed", Toast.LENGTH_SHORT).show();
            		e.printStackTrace();
            	}
            } 
        });

	}
	
	private void populateViews()
	{
		// Values used when a key is absent: 1000L*60*5 = 300000 and 1000L*60*60*6 = 21600000.
		short_download.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L * 60 * 5)));
    	long_download.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L * 60 * 60 * 6)));
    	short_upload.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 1000L * 60 * 5)));
    	long_upload.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD", 1000L * 60 * 60 * 6)));
    	// 1000*60*60*24 = 86400000 still fits in an int before the 4L widens the product to long,
    	// giving 345600000.
    	delete_msgs.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE", 1000 * 60 * 60 * 24 * 4L)));
    	retries.setText(String.valueOf(
    			MetaSwitchSettings.INSTANCE.getLongFromSettings("NUM_OF_SHORT_RETRIES", 3L)));

	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

}
