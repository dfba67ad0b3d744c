/*
 * Builds the standard-with-number greeting, described with the default-greeting string; its IMAP
 * selection and recording paths are set only when isChangeable() is true.
 */
package com.att.uinbox.protocol.alu.data;

import android.content.Context;

import com.att.android.mobile.attmessages.R;

public class StandartWithNumberGreeting  extends Greeting {
	
	public StandartWithNumberGreeting(Context context, Boolean changeable, Boolean selected, int maxRecordTimeInSeconds) {
		super(changeable, selected, maxRecordTimeInSeconds);
		originalType = GreetingFactory.SUPPORTED_GREETING_TYPES.StandardWithNumber;
		// Derived from originalType, so that field must be set on the previous line.
		displayName = GreetingFactory.convertOriginalTypeToSimpleType(originalType);
		description = context.getString(R.string.Greeting_Default_Desc);
		// Both paths are the same greeting path; a non-changeable greeting gets null for each.
		imapSelectionVariable = isChangeable() ?"/private/vendor/vendor.alu/messaging/Greetings/StandartWithNumber" : null;
		imapRecordingVariable = isChangeable() ?"/private/vendor/vendor.alu/messaging/Greetings/StandartWithNumber" : null;
	}

}
