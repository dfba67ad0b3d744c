/*
 * Handles airplane-mode changes on the IntentService worker thread, one intent at a time.
 * Switching on records the current time in milliseconds under airplaneModeTime. Switching off asks
 * LoginController to validate that time, relaunches the app through the current activity if there
 * is one, and then resets the stored time to 0.
 */
package com.att.uinbox.syncmanager;

import android.app.IntentService;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.Date;

public class NetworkChangeService extends IntentService {

    private static final String TAG = "NetworkChangeService";
    public static final String NETWORK_CHANGED_ACTION = "networkChangedAction";
    public static final String AIRPLANE_MODE_CHANGED = "airplaneModeChanged";

    public NetworkChangeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.w(TAG, "onHandleIntent Invoke action " + intent.getStringExtra(NETWORK_CHANGED_ACTION));
        if (isAction(AIRPLANE_MODE_CHANGED, intent)) {
            // A missing state extra is treated as airplane mode off.
            boolean newState = intent.getBooleanExtra("state", false);
            handleAirplaneModeChanged(newState);
        }

    }


    private void handleAirplaneModeChanged(boolean newState) {
        Log.v(TAG, "handleAirplaneModeChanged");
        if (newState) {
            // when airplane mode is switched on we need to save the time in Sharedpreferences
            MetaSwitchSettings.INSTANCE.saveInSettings("airplaneModeTime", new Date().getTime(), true);
        } else {
            //switch airplane mode off

            // validate the saved airplane mode time
            LoginController.INSTANCE.validateAirplaneModeTime();
            EncoreActivity activity =  EncoreApplication.getInstance().getCurrentActivity();
            // relaunch only if there is a current activity
            if(activity != null) {
                activity.launchEncoreApp();
            }
            // Cleared only after validation and relaunch, so both run while the time saved at
            // switch-on is still stored.
            MetaSwitchSettings.INSTANCE.saveInSettings("airplaneModeTime", 0L, true);

        }

    }

    /**
     * Matches on the networkChangedAction string extra rather than on the Intent's action; a
     * missing extra never matches.
     */
    private boolean isAction(String action, Intent intent) {
        return (action.equals(intent.getStringExtra(NETWORK_CHANGED_ACTION)));
    }
}
