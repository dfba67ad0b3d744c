/*
 * Turns a broadcast with the open-from-VVM action into an explicit start of the conversation list
 * activity. The new intent reuses the same action but names the target class directly, resolved
 * against the application's own context, so the broadcast's sender does not need to know the
 * component.
 */
package com.att.encore.ui.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.att.android.mobile.attmessages.EncoreApplication;

/**
 * Receives the request of the VVM application to open the conversation list screen.
 */
public class VMMActionReceiver extends BroadcastReceiver
{
	public static final String OPEN_ATTM_FROM_VVM_ACTION = "com.att.action.OPEN_ATTM_FROM_VVM";
	public static final String ACTIVITY_TO_START = "com.att.ui.screen.ConversationListScreen";
	private static final String TAG = "VMMActionReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "VMMActionReceiver.onReceive");
		
        if (intent.getAction().equals(OPEN_ATTM_FROM_VVM_ACTION)) 
        {
			Intent startActivityIntent = new Intent(OPEN_ATTM_FROM_VVM_ACTION);
			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //started from outside an activity, so needs FLAG_ACTIVITY_NEW_TASK flag

			startActivityIntent.setComponent(new ComponentName(EncoreApplication.getContext(), ACTIVITY_TO_START));

            // Failures to start the activity, including a missing activity, are only logged, so
            // onReceive returns normally instead of throwing.
            try
            {
				EncoreApplication.getContext().startActivity(startActivityIntent);
            } catch (ActivityNotFoundException anfe)
			{
				Log.e(TAG, "VMMActionReceiver.onReceive - cannot find (and start)  activity "+ACTIVITY_TO_START , anfe);
			} catch (Exception e)
			{
				Log.e(TAG, "WelcomeActivity.onReceive ",  e);
			}
			
        }
	}
}
