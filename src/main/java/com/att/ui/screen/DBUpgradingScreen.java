/*
 * Shows a progress gauge while a database upgrade runs, then moves on to the conversation list.
 * While resumed, the screen is registered with BusinessLogicReceiver as a listener and is removed
 * on pause. When it is told the upgrade ended, whatever the outcome, it starts
 * ConversationListScreen and finishes itself.
 */
package com.att.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.DBUpgradeBusinessLogicListener;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;

public class DBUpgradingScreen extends EncoreBaseActivity implements DBUpgradeBusinessLogicListener
{
    private static String TAG = "DBUpgradingScreen";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "DBUpgradingScreen onCreate");
        
        setContentView(R.layout.db_upgrading_screen);
    }

    /**
     * Called on every resume; shows the gauge through startGaugeScreen.
     */
    private void executeGauge() 
    {
        Log.i(TAG, "executeGauge");
        
        startGaugeScreen();  
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "DBUpgradingScreen onResume() ");
        // The listener is registered only while resumed; an upgrade that ended meanwhile is told
        // to it when it registers.
        BusinessLogicReceiver.addDbBusinessLogicListener(this);
        executeGauge();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        BusinessLogicReceiver.removeDbBusinessLogicListener(this);
    }

    @Override
    public void onDBUpgradeStarted() {
    }

    @Override
    public void onDBUpgradeEnded(boolean success) {
        // Once DB upgrade is done, start the conversations screen
        Log.i(TAG, "doInBackground finished upgrade");

        Intent intent = new Intent();
        
        intent.setClass(EncoreApplication.getContext(), ConversationListScreen.class);        
        startActivity(intent);
        finish();
    }
    
  @Override
  public void onBackPressed()
  {
	  Log.i(TAG, "onBackPressed");
      super.onBackPressed();

  }
 
    /**
     * Sets the layout again on each resume, replacing the one set in onCreate, then makes the
     * gauge of the new layout visible.
     */
    private void startGaugeScreen()
    {
        Log.i(TAG, "DBUpgradingScreen startGaugeScreen");
        
        setContentView(R.layout.db_upgrading_screen);
        
        ((ProgressBar)findViewById(R.id.dbUpgradingGauge)).setVisibility(View.VISIBLE);
    }
    

}
