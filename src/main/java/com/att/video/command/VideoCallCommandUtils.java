package com.att.video.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.att.ui.command.AbstractNewCommand;
import com.att.ui.data.ContactInfo;

import java.util.ArrayList;

public class VideoCallCommandUtils {

	private static final String TAG = "CallCommandUtils";
	
	/**
	 * Populates the list of new message commands using given list of data.
	 * 
	 * @param context
	 *            Execution context.
	 * @param newMessages
	 *            List of all commands.
	 * @param data
	 *            List of data items to be used for command creation.
	 */
	public static void populateNewMessages(Context context,
			ArrayList<AbstractNewCommand> newMessages,
			ArrayList<ContactInfo> data) {
		populateNewMessages (context, newMessages,
				data, null);
	}

	/**
	 * Populates the list of new message commands using given list of data.
	 * 
	 * @param context
	 *            Execution context.
	 * @param newMessages
	 *            List of all commands.
	 * @param data
	 *            List of data items to be used for command creation.
	 * @param arrList
	 *            Not used.
	 */
	public static void populateNewMessages(Context context,
			ArrayList<AbstractNewCommand> newMessages,
			ArrayList<ContactInfo> data, ArrayList<String> arrList) {
		// Check arguments
		if (newMessages == null) {
			// A null list or null data is only logged. newMessages is left unchanged and no
			// exception is thrown.
			Log.e("CallCommandUtils.populateNewMessages()",
					"The given new messages list is NULL");
		} else if (data == null) {
			Log.e("CallCommandUtils.populateNewMessages()",
					"The given list of info is NULL");
		} else {

			// Loop through all informational items
			for (int i = 0; i < data.size(); i++) {
				// Both flags stay false, so every entry is created without video or HQ support.
				boolean isVideo = false;
				boolean isDataHq = false;
				// Get info object from the list
				ContactInfo contactInfo = data.get(i);

				CharSequence type = contactInfo.type;
				CharSequence value = contactInfo.value;

				// An empty type is shown as "Number". An empty value becomes "", and a row is
				// still created for it.
				String sType = TextUtils.isEmpty(type) ? "Number" : type
						.toString();

				String phoneNum = TextUtils.isEmpty(value) ? "" : value
						.toString();
				// The type label is passed as nameNumber.
				NewCallDataVideoCommand newComm = new NewCallDataVideoCommand(
						context, phoneNum, sType, isVideo, isDataHq);

				// The title is the number itself, so an empty value gives an empty title.
				newComm.setTitle(phoneNum);

				// Create command and add it to the list
				newMessages.add(newComm);
			}
		}
	}
}
