/*
 * Decides whether a message's read state may be changed. An unread voice or voice-text message
 * whose text is empty or equals the transcription-error string gets false, and every other message
 * gets true.
 */
package com.att.utils;

import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

public class ReadStateUtils {
    private static final String TAG = ReadStateUtils.class.getName();

    public static boolean checkIfMessageNeedToBeChanged(IUMessage message){
        if ((message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE || message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                && message.getMessageStatus() == IUMessage.Status.UNREAD){
            String text = message.getText();
            // The error text is compared with the current localized string resource, so it only
            // matches text produced under the same locale.
            if (TextUtils.isEmpty(text) || text.equals(EncoreApplication.getContext().getString(R.string.trascriptionErrorText))){
                Log.d(TAG, "checkIfMessageNeedToBeChanged return false");
                return false;
            }
        }

        Log.d(TAG, "checkIfMessageNeedToBeChanged return true");
        return true;
    }

}
