/*
 * Keeps unread-notification counters in a private SharedPreferences file named InboxCounters, one
 * int per notification category under keys Counter1 to Counter4. Message types map to a category
 * through getNotificationTypeByMessageType, and every read, increment and reset goes through that
 * mapping and generateKeyFromNotificationType. incrmentCounter adds to a category only when that
 * category's notification setting is on and the message qualifies. getCounterByFilterType reads
 * one category or the sum of the text, voice and missed-call ones. The preferences object is
 * fetched once and cached for the process.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.SpamUtils;

public class MessageCounters {
    private static final String TAG = "MessageCounters";
    private static String AppNameForCounters = "InboxCounters";
    /**
     * Filled by getPrefs on first use; later calls reuse it whatever Context they pass.
     */
    private static SharedPreferences _sharedPerf = null;

    /**
     * Returns the category counter after the call: the incremented value, the unchanged stored
     * value when the message is ignored, or 0 when the notification setting is off or the text is
     * a spam-service reply. For example, an unread SMS newer than the initial sync with Counter3
     * at 2 stores and returns 3.
     */
    public static int incrmentCounter(Context context, IUMessage message) {
        int messageType = message.getMessageType();
        int val = 0;

        if (shouldShowNotification(messageType) && !SpamUtils.INSTANCE.isSpamServiceReplyMessage(message.getText())) {
            SharedPreferences prefs = getPrefs(context);

            String key = generateKeyFromType(messageType);
            val = prefs.getInt(key, 0);
            // Messages modified before this stored millisecond value are ignored; the default 0
            // lets any message with a non-negative time through.
            final long initialSyncStartTime = (MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0));
            //Ignore call messages other than sub type 204, read messages and messages older than the initial sync
            if ((message.isCall() && message.getSubType() != IUMessage.MESSAGE_SUBTYPE_CALL_MISSED)
                    || message.getMessageStatus() != IUMessage.Status.UNREAD
                    || message.getModified().getTime() < initialSyncStartTime) {
                Log.d(TAG, "incrmentCounter(): Ignore notification incrementation");
            } else {
                val++;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, val);
                // commit() writes synchronously, so the new value is persisted before the count is
                // returned.
                editor.commit();
            }


        }
        return val;

    }

    /**
     * Reads the toggle for the type's group (txtnotif, voicenotif or mcallnotif), each defaulting
     * to true; types outside those groups always pass.
     */
    private static boolean shouldShowNotification(int msgType) {
        boolean result = true;
        switch (msgType) {
            case IUMessage.MESSAGE_TYPE_SMS:
            case IUMessage.MESSAGE_TYPE_MMS:
            case IUMessage.MESSAGE_TYPE_VCARD:
            case IUMessage.MESSAGE_TYPE_VCAL:
            case IUMessage.MESSAGE_TYPE_LOCATION:
                result = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("txtnotif", true);
                break;


            case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
            case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
                result = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("voicenotif", true);
                break;


            case IUMessage.MESSAGE_TYPE_CALL_LOG:
            case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
            case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
                result = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("mcallnotif", true);
                break;


            default:
                break;
        }

        return result;
    }

    public static void resetCounters(Context context) {

        SharedPreferences prefs = getPrefs(context);

        // One editor is shared by all four resets, and each call commits, so four synchronous
        // writes run in turn.
        SharedPreferences.Editor editor = prefs.edit();

        // notification types: 1 all, 2 voice, 3 text, 4 missed call
        resetCounterByNotificationType(editor, 1, true);
        resetCounterByNotificationType(editor, 2, true);
        resetCounterByNotificationType(editor, 3, true);
        resetCounterByNotificationType(editor, 4, true);
    }

    /**
     * Resets the whole category the type maps to: resetting MMS also zeroes the SMS, vCard, vCal
     * and location count held in Counter3.
     */
    public static void resetCounterByMessageType(Context context, int msgType) {

        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        resetCounter(editor, msgType, true);

    }

    public static int getCounter(Context context, int msgType) {
        SharedPreferences prefs = getPrefs(context);
        String key = generateKeyFromType(msgType);
        return prefs.getInt(key, 0);
    }

    private static int getNotificationTypeByMessageType(int msgType) {
        int notificationType = 1;


        switch (msgType) {
            case IUMessage.MESSAGE_TYPE_SMS:
            case IUMessage.MESSAGE_TYPE_MMS:
            case IUMessage.MESSAGE_TYPE_VCARD:
            case IUMessage.MESSAGE_TYPE_VCAL:
            case IUMessage.MESSAGE_TYPE_LOCATION:
                notificationType = 3;
                break;

            case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
            case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
                notificationType = 2;
                break;

            case IUMessage.MESSAGE_TYPE_CALL_LOG:
            case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
            case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
                notificationType = 4;
                break;

            default:
                notificationType = 1;
                break;
        }

        return notificationType;
    }

    /**
     * Filter 1 sums Counter3, Counter2 and Counter4, so the value stored under Counter1 for
     * unmapped types is not included; filters other than 1 to 4 return 0. For example, counters of
     * 2, 1 and 3 give 6.
     */
    public static int getCounterByFilterType(Context context, int filterType) {

        int result = 0;
        SharedPreferences prefs = getPrefs(context);

        switch (filterType) {
            case 1:
                // all: sum of the text, voice and missed call counters
                result = prefs.getInt(generateKeyFromNotificationType(3), 0);
                result += prefs.getInt(generateKeyFromNotificationType(2), 0);
                result += prefs.getInt(generateKeyFromNotificationType(4), 0);
                break;
            case 2:

                result = prefs.getInt(generateKeyFromNotificationType(2), 0);
                break;
            case 3:
                result = prefs.getInt(generateKeyFromNotificationType(3), 0);
                break;
            case 4:
                result = prefs.getInt(generateKeyFromNotificationType(4), 0);
                break;
        }

        return result;
    }

    /**
     * Synchronized so that concurrent first calls create and store the cached instance only once.
     */
    private synchronized static SharedPreferences getPrefs(Context context) {
        if (_sharedPerf != null) {
            return _sharedPerf;
        } else {
            _sharedPerf = context.getSharedPreferences(AppNameForCounters, Context.MODE_PRIVATE);
            return _sharedPerf;
        }
    }

    private static String generateKeyFromType(int msgType) {
        int notificationType = getNotificationTypeByMessageType(msgType);
        return generateKeyFromNotificationType(notificationType);
    }

    /**
     * For example, notification type 3 yields the key "Counter3".
     */
    private static String generateKeyFromNotificationType(int notificationType) {
        return "Counter" + notificationType;
    }

    private static void resetCounter(SharedPreferences.Editor editor, int msgType, boolean isCommit) {

        String key = generateKeyFromType(msgType);
        editor.putInt(key, 0);

        if (isCommit) {
            editor.commit();
        }

    }

    private static void resetCounterByNotificationType(SharedPreferences.Editor editor, int notificationType, boolean isCommit) {

        String key = generateKeyFromNotificationType(notificationType);
        editor.putInt(key, 0);

        if (isCommit) {
            editor.commit();
        }

    }


}
