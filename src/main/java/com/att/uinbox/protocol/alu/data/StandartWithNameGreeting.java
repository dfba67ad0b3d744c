/*
 * Builds the standard-with-name greeting, whose description comes from the name-greeting string
 * and whose IMAP paths are always set.
 */
package com.att.uinbox.protocol.alu.data;

import android.content.Context;

import com.att.android.mobile.attmessages.R;

public class StandartWithNameGreeting extends Greeting {
	
	public StandartWithNameGreeting(Context context, Boolean selected, int maxRecordTimeInSeconds) {
		// Changeable is passed as true, so both IMAP paths below are assigned without an
		// isChangeable() check.
		super(true, selected, maxRecordTimeInSeconds);
		originalType = GreetingFactory.SUPPORTED_GREETING_TYPES.StandardWithName;
		displayName = GreetingFactory.convertOriginalTypeToSimpleType(originalType);
		description = context.getString(R.string.Greeting_Name_Desc);
		imapSelectionVariable = "/private/vendor/vendor.alu/messaging/Greetings/StandartWithName";
		// Recording targets the recorded-name path, not the greeting's own selection path.
		imapRecordingVariable = "/private/vendor/vendor.alu/messaging/RecordedName";
	}

}
