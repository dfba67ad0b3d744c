package com.att.uinbox.syncmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.att.logger.Log;

/**
 * This service will get respond via text intents from phone calls and forward
 * them to the SMS Service.
 **/
public class RespondViaTextService extends Service {

    private static final String TAG = RespondViaTextService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand with intent = " + intent);

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (action.equals("android.intent.action.RESPOND_VIA_MESSAGE")) {
            // send Intent to the SMS Service for handling it
            intent.setClass(this, SmsReceiverService.class);
            startService(intent);
            stopSelf(startId);
        }

        return START_REDELIVER_INTENT;
    }
}
