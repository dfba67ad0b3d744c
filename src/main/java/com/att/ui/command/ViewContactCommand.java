/*
 * Shows the contact info screen by retargeting the constructor's intent, with all its extras, to
 * that screen.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.screen.ContactInfoScreen;

public class ViewContactCommand extends AbstractNewCommand {
	
	public ViewContactCommand(Context context, Intent intent) {
		super(context, R.string.view_contact);
		this.intent = intent;
	}
	
	@Override
	public void runCommand(Bundle args) {
		// The intent must be non-null, and setClass changes the command's stored intent in place.
		intent.setClass(context, ContactInfoScreen.class);
		context.startActivity(intent);
	}

}
