/*
 * Asks the default telephony phone to turn call waiting on and logs the asynchronous outcome. Each
 * call first makes the default phone for the context. It then creates a single handler on a
 * dedicated HandlerThread on first use, kept in a static field for later calls. Because the method
 * is synchronized on the class, two callers cannot both create a handler.
 */
package com.att.mobile.android.sdkenhancements.telephony;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public final class CallManagerEnhancer {

    private static Handler _handler;

    public synchronized static void setCallWaiting(Context context) {

        PhoneFactory.makeDefaultPhone(context, new com.android.internal.telephony.flags.FeatureFlagsImpl());
        Phone phone = PhoneFactory.getDefaultPhone();

        if (_handler == null) {
            HandlerThread ht = new HandlerThread("CallManagerEnhancer-HandlerThread");
            ht.start();
            _handler = new Handler(ht.getLooper()) {

                /*
                 * (non-Javadoc)
                 * 
                 * @see android.os.Handler#handleMessage(android.os.Message)
                 */
                @Override
                public void handleMessage(Message msg) {
                    // A missing result object is logged as success, since only a non-null
                    // exception counts as failure.
                    AsyncResult ar = (AsyncResult) msg.obj;
                    if (ar != null && ar.exception != null) {
                        Log.e(CallManagerEnhancer.class.getSimpleName(), "setCallWaiting failed", ar.exception);
                        return;
                    }
                    Log.i(CallManagerEnhancer.class.getSimpleName(), "Works!");
                }

            };
        }

        // The handler checks the reply and logs whether the request succeeded or failed.
        phone.setCallWaiting(true, _handler.obtainMessage());

    }
}
