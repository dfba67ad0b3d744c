/*
 * Refreshes from the native side by calling the refresh up to MAX_RETRIES times. It waits
 * DELAY_TIME before each attempt and stops at the first true result.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

public class SyncManagerPurelyRefreshCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = -4312596255560126747L;
    private static final int DELAY_TIME = 10000; // 10 seconds delay
    private static final String TAG = SyncManagerPurelyRefreshCommand.class.getSimpleName();

    /**
     * Counts attempts on this instance and is advanced only after an attempt finishes. With a
     * maximum of 12 and a 10 second sleep before each attempt, a run that never succeeds sleeps
     * 120 seconds in total.
     */
    private int retries = 1;
    private final int MAX_RETRIES = 12;

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        Log.i(TAG, "onHandleIntent handle action REFRESH_FROM_NATIVE");
        boolean res = false;
        while (retries <= MAX_RETRIES && res == false) {
            try {
                Thread.sleep(DELAY_TIME);
                res = SyncManagerRefresh.invokeRefresh(context, false);
                retries++;
            }
            catch (InterruptedException e) {
                Log.e(TAG, e);
                // Sleep clears the interrupt flag, so it is restored here and the loop stops,
                // leaving the interruption visible to the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
