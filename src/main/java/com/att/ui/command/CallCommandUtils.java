/*
 * Turns a list of contact numbers into call commands for a picker, one NewCallCommand per entry,
 * each labelled with the number's type and value.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.att.ui.data.ContactInfo;

import java.util.ArrayList;

public class CallCommandUtils {

	private static final String TAG = "CallCommandUtils";

	public static void populateNewMessages(Context context,
			ArrayList<AbstractNewCommand> newMessages,
			ArrayList<ContactInfo> infoList, long id) {
		// A null output or input list is logged and the method returns with nothing added.
		if (newMessages == null) {
			Log.e(TAG + ".populateNewMessages()",
					"The given new messages list is NULL");
			return;
		}

		if (infoList == null) {
			Log.e(TAG + ".populateNewMessages()",
					"The given list of info is NULL");
			return;
		}
		for (ContactInfo info : infoList) {
			CharSequence type = info.type;
			CharSequence value = info.value.toString();

			String phoneType;
			// An empty type gets the label "Number", and an empty value becomes "".
			if (TextUtils.isEmpty(type)) {
				phoneType = "Number";
			} else {
				phoneType = type.toString();
			}

			String phoneValue;
			if (TextUtils.isEmpty(value)) {
				phoneValue = "";
			} else {
				phoneValue = value.toString();
			}

			Intent intent = new Intent();
			intent.putExtra("value", phoneValue);
			intent.putExtra("type", phoneType);
			intent.putExtra("phone_number", phoneValue);

			// The command keeps only the label and number; it has no intent, so its runCommand
			// uses the Bundle it is given.
			newMessages.add(new NewCallCommand(phoneType, phoneValue));
		}
	}
}
