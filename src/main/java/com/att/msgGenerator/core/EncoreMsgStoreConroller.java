/*
 * Stores generated messages by calling the inherited createUmessage once per requested message
 * and, for MMS when the inherited mbMMSFileExist flag is set, attaching a fixed image file to each
 * one; any failure is logged, shown on the UI thread and rethrown.
 */
package com.att.msgGenerator.core;

import android.app.Activity;
import android.content.Context;

import com.att.logger.Log;
import com.att.msgGenerator.ui.MessageDisplayer;
import com.att.uinbox.messagetypes.IUMessage;

/**
 * Generator controller for Encore db
 *
 */

public class EncoreMsgStoreConroller extends MsgStoreController {

	public EncoreMsgStoreConroller(Context context) {
		super(context);
	}


	@Override
	public long storeMessages(int type, String number, int numOfMessagesToSave, boolean isForward, String msgText, boolean asSystem, long time) throws Exception {
		// Stays -1 when numOfMessagesToSave is zero or negative; otherwise it holds the id of the
		// last message created.
		long messageID = -1;

		for (int i = 0; i < numOfMessagesToSave; ++i) {
			//creating a message
			try {
				IUMessage message = createUmessage(type, number, isForward, msgText, true, asSystem, time);
				messageID = message.getId();
				// 102 is the MMS message type
				if ((type == IUMessage.MESSAGE_TYPE_MMS) && mbMMSFileExist) {
					addMMSAttachmentToUmessage(message.getId(), "/mnt/sdcard/mmsAtt.png");
				}
			} catch (Exception e1) {
				Log.i("addMessagesToDb - ERROR while creating a message");
				((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext, "ERROR while creating a message"));
				// Rethrowing ends the loop, so messages created in earlier iterations stay stored;
				// the cast above requires mContext to be an Activity.
				throw e1;
			}
		}
		return messageID;
	}

}
