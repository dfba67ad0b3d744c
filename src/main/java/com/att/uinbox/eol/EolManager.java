/*
 * Decides when an end-of-life notice should be shown, using a notification that was saved as JSON
 * in the shared settings store together with persisted "already shown" flags and timestamps. The
 * constructor loads and checks the stored notification. setEolNotification then works out an
 * initial show decision for each interval mode. shouldShowMessage reports that decision.
 * messageHadShown, onPause and onResume update it as the UI shows the message and the app moves
 * between background and foreground. In FixedPeriod mode a main-thread timer tells the
 * FixedPeriodListener when the interval has passed.
 */
package com.att.uinbox.eol;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

public class EolManager {

    private static final String LOG_TAG = EolManager.class.getSimpleName();

    /**
     * Settings keys for the persisted display state: whether the message was ever shown, when the
     * app was last paused, when the message was last shown, and whether it was shown during the
     * current launch.
     */
    private static final String KEY_MESSAGE_SHOWN = "KEY_MESSAGE_SHOWN";
    private static final String KEY_PAUSE_TIME = "KEY_PAUSE_TIME";
    private static final String KEY_MESSAGE_SHOWN_TIME = "KEY_MESSAGE_SHOWN_TIME";
    private static final String KEY_MESSAGE_SHOWN_SINCE_APP_STARTED = "KEY_MESSAGE_SHOWN_SINCE_APP_STARTED";

    /**
     * Called on the main thread once a full FixedPeriod interval has passed since the last
     * onResume, and only if a listener is set.
     */
    public interface FixedPeriodListener {
        void onFixedPeriodExpired();
    }

    private TokenNotification mEolNotification;
    /**
     * Cached show decision for every mode except FixedPeriod, which is recomputed on each query
     * because it depends on the current time.
     */
    private boolean mShouldShowMessage;
    private Handler mHandler;
    private FixedPeriodListener mFixedPeriodListener;

    public EolManager() {
        // The main looper makes the FixedPeriod timer run on the UI thread, whichever thread
        // builds the manager.
        mHandler = new Handler(Looper.getMainLooper());
        loadEolNotificationFromPersistance();
    }

    public static void init() {
        Log.d(LOG_TAG, "init()");
        // Clearing the per-launch flag lets EverytimeAppStarts show the message again for any
        // manager created after this call.
        MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_MESSAGE_SHOWN_SINCE_APP_STARTED, true);
    }

    private void loadEolNotificationFromPersistance() {
        Log.d(LOG_TAG, "loadEolNotificationFromPersistance()");
        // Same key that clear() removes; a missing or empty value leaves mEolNotification null, so
        // every query then answers false.
        String eolString = MetaSwitchSettings.INSTANCE.getStringFromSettings(
                "tokenNotification", null);
        if (TextUtils.isEmpty(eolString)) {
            Log.d(LOG_TAG, "loadEolNotificationFromPersistance(), notification not found in persistance");
        } else {
            TokenNotification tokenNotification =
                    new Gson().fromJson(eolString, TokenNotification.class);
            // Only message types "0" (after EOL) and "1" (EOL upcoming) are kept; plain
            // notifications are ignored.
            if (!tokenNotification.isEol()) {
                Log.d(LOG_TAG, "loadEolNotificationFromPersistance(), notification not EOL");
            } else if (tokenNotification.isMandatoryParametersMissing()) {
                Log.e(LOG_TAG, "loadEolNotificationFromPersistance(), missing mandatory parameters");
            } else {
                setEolNotification(tokenNotification);
            }
        }
    }

    /**
     * True on the first showing, or when more than the configured number of hours has passed since
     * the last showing; false when the notification is absent or not in FixedPeriod mode.
     */
    private boolean isFixedPeriodExpired() {
        boolean result;
        if (mEolNotification == null) {
            result = false;
            Log.d(LOG_TAG, "isFixedPeriodExpired(), notification is null");
        } else if (mEolNotification.getMessageIntervalType() != TokenNotification.MessageInterval.FixedPeriod) {
            result = false;
            Log.d(LOG_TAG, "isFixedPeriodExpired(), not in " +
                    TokenNotification.MessageInterval.FixedPeriod + " mode");
        } else if (!MetaSwitchSettings.INSTANCE.getBooleanFromSettings(KEY_MESSAGE_SHOWN, false)){
            result = true;
            Log.d(LOG_TAG, "isFixedPeriodExpired(), first time, show message");
        } else {
            long now = System.currentTimeMillis();
            long intervalTime = TimeUnit.HOURS.toMillis(mEolNotification.getMessageIntervalTime());
            // If no shown time is stored, the default is now, so the gap is 0 and the result is
            // false. Example: interval "24" gives 86,400,000 ms, and a message last shown 25 hours
            // ago gives 90,000,000 > 86,400,000, so the result is true.
            long lastShownMessageTime =
                    MetaSwitchSettings.INSTANCE.getLongFromSettings(KEY_MESSAGE_SHOWN_TIME, now);
            result = now - lastShownMessageTime > intervalTime;
            Log.d(LOG_TAG, "isFixedPeriodExpired(), "+ result);
        }
        return result;
    }

    private void setEolNotification(TokenNotification eolNotification) {
        Log.d(LOG_TAG, "setEolNotification(), interval type = " + eolNotification.getMessageIntervalType());
        mEolNotification = eolNotification;
        switch (mEolNotification.getMessageIntervalType()) {
            case OneTimeOnly:
                // OneTimeOnly shows the message until the persistent shown flag is set, and never
                // again after that.
                mShouldShowMessage = !MetaSwitchSettings.INSTANCE.getBooleanFromSettings(KEY_MESSAGE_SHOWN, false);
                break;

            case FixedPeriod:
                mShouldShowMessage = isFixedPeriodExpired();
                break;

            case EverytimeAppStarts:
                // Reset by init(), so the message returns once for each launch.
                mShouldShowMessage = !MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
                        KEY_MESSAGE_SHOWN_SINCE_APP_STARTED, false);
                break;

            case EverytimeAppInForeground:
                // Starts as true; onResume later decides whether a return to the foreground shows
                // it again.
                mShouldShowMessage = true;
                break;
        }
        Log.d(LOG_TAG, "setEolNotification(), init should show message = " + mShouldShowMessage);

    }

    @Nullable
    public TokenNotification getEolNotification() {
        return mEolNotification;
    }

    public boolean shouldShowMessage() {
        Log.d(LOG_TAG, "shouldShowMessage()");
        boolean result;
        if (mEolNotification == null) {
            result = false;
            Log.d(LOG_TAG, "shouldShowMessage(), notification is null");
        } else if (mEolNotification.getMessageIntervalType() == TokenNotification.MessageInterval.FixedPeriod){
            // Recomputed on each call so that time passing while the app is open is taken into
            // account.
            result = isFixedPeriodExpired();
        } else {
            Log.d(LOG_TAG, "shouldShowMessage(), " + mShouldShowMessage);
            result = mShouldShowMessage;
        }
        return result;
    }

    public void messageHadShown() {
        Log.d(LOG_TAG, "messageHadShown()");
        // Sets all three markers so that each mode sees the showing: OneTimeOnly and FixedPeriod
        // read the persistent flag and time, and EverytimeAppStarts reads the per-launch flag.
        mShouldShowMessage = false;
        MetaSwitchSettings.INSTANCE.saveInSettings(KEY_MESSAGE_SHOWN, true, true);
        MetaSwitchSettings.INSTANCE.saveInSettings(KEY_MESSAGE_SHOWN_SINCE_APP_STARTED, true, true);
        MetaSwitchSettings.INSTANCE.saveInSettings(KEY_MESSAGE_SHOWN_TIME, System.currentTimeMillis(), true);
    }

    public void onPause() {
        Log.d(LOG_TAG, "onPause()");
        // Cancels any pending FixedPeriod timer so it can't fire while paused; the next onResume
        // schedules a new one.
        mHandler.removeCallbacksAndMessages(null);
        if (mEolNotification == null) {
            Log.d(LOG_TAG, "onPause(), notification is null");
        } else if (mEolNotification.getMessageIntervalType() ==
                TokenNotification.MessageInterval.EverytimeAppInForeground) {
            // The pause time is recorded only for foreground mode, since onResume is the only
            // place that reads it.
            MetaSwitchSettings.INSTANCE.saveInSettings(
                    KEY_PAUSE_TIME, System.currentTimeMillis(), true);
        }
    }

    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        if (mEolNotification == null) {
            Log.d(LOG_TAG, "onResume(), notification is null");
        } else if (mEolNotification.getMessageIntervalType() ==
                TokenNotification.MessageInterval.FixedPeriod) {
            // The delay counts the full interval from each resume, not from the last showing. For
            // example, "6" gives 21,600,000 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFixedPeriodListener != null) {
                        mFixedPeriodListener.onFixedPeriodExpired();
                    }
                }
            }, TimeUnit.HOURS.toMillis(mEolNotification.getMessageIntervalTime()));
        } else if  (mEolNotification.getMessageIntervalType() ==
                TokenNotification.MessageInterval.EverytimeAppInForeground && isMessageEverShown()) {
            long now = System.currentTimeMillis();
            // Only a background stay longer than one second shows the message again. A 500 ms
            // pause gives false and a 3 s pause gives true. A missing pause time defaults to now
            // and gives false.
            mShouldShowMessage = (now - MetaSwitchSettings.INSTANCE.getLongFromSettings(
                    KEY_PAUSE_TIME, now)) > 1000;
            // Removed so that a later resume without a matching pause can't reuse an old
            // timestamp.
            MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_PAUSE_TIME, true);
        }
    }

    public void setFixedPeriodListener(FixedPeriodListener fixedPeriodListener) {
        mFixedPeriodListener = fixedPeriodListener;
    }

    public boolean isAfterEol() {
        return mEolNotification == null ? false : mEolNotification.isAfterEol();
    }

    public boolean isMessageEverShown() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings(KEY_MESSAGE_SHOWN, false);
    }

    /**
     * Wipes every persisted key, including the stored notification; the fields of managers that
     * already exist are left unchanged.
     */
    public static void clear() {
        MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_PAUSE_TIME, true);
        MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_MESSAGE_SHOWN_SINCE_APP_STARTED, true);
        MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_MESSAGE_SHOWN, true);
        MetaSwitchSettings.INSTANCE.clearFromSetting(KEY_MESSAGE_SHOWN_TIME, true);
        MetaSwitchSettings.INSTANCE.clearFromSetting("tokenNotification", true);
    }
}
