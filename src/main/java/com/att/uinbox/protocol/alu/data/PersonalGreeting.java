/*
 * Builds the Personal greeting: it passes its flags to the Greeting base class, then sets its
 * type, display name, localized description and the IMAP paths used to select and record it.
 */
package com.att.uinbox.protocol.alu.data;

import android.content.Context;

import com.att.android.mobile.attmessages.R;

public class PersonalGreeting extends Greeting {
	
	public PersonalGreeting(Context context, Boolean changeable, Boolean selected, int maxRecordTimeInSeconds) {
		super(changeable, selected, maxRecordTimeInSeconds);
		originalType = GreetingFactory.SUPPORTED_GREETING_TYPES.Personal;
		// The display name is derived from originalType, so the type must be assigned first.
		displayName = GreetingFactory.convertOriginalTypeToSimpleType(originalType);
		description = context.getString(R.string.Greeting_Custom_Desc);
		// When isChangeable() is false both paths stay null; otherwise selection and recording
		// share one path.
		imapSelectionVariable = isChangeable() ? "/private/vendor/vendor.alu/messaging/Greetings/Personal" : null;
		imapRecordingVariable = isChangeable() ? "/private/vendor/vendor.alu/messaging/Greetings/Personal" : null;
	}

}
