/*
 * Opens ContactInfoScreen for the contact in the intent and waits for its result. The context must
 * be an Activity because startActivityForResult is called on it.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.ContactInfoScreen;

public class ContactInfoCommand extends AbstractNewCommand {

	public ContactInfoCommand(Activity context, Intent intent) {
		super(context, R.string.contact_info);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle msg) {
		// setClass redirects the same intent, so all of the thread's extras reach
		// ContactInfoScreen; the result returns under OPEN_CONTACT_INFO_SCREEN.
		intent = intent.setClass(context, ContactInfoScreen.class);
		((Activity)context).startActivityForResult(intent, IRequestCodes.OPEN_CONTACT_INFO_SCREEN);
	}

}
