/*
 * Inserts a new contact pre-filled with the phone number or email address taken from the intent
 * passed in at construction. It is built by CommandUtils.populateAddContact as one of the two
 * add-contact choices.
 */
package com.att.ui.command;

import a_vcard.android.text.TextUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.logger.Log;

public class AddNewContactCommand extends AbstractNewCommand {
	
	public static final int ADD_CONTACT_COMMAMND = 1648434874;
	private static final String TAG = "AddNewContactCommand";

	public AddNewContactCommand(Context context, Intent intent) {
		super(context, R.string.addNewContact);
		
		this.intent = intent;
		Log.i(TAG, "constructor");
	}

	@Override
	public void runCommand(Bundle reply) {
		Log.i(TAG, "runCommand .addNewContact()");
		String phoneNumber = "";
		if (!TextUtils.isEmpty(intent.getStringExtra("phone_number")))
			phoneNumber = intent.getStringExtra("phone_number");
		else if (!TextUtils.isEmpty(intent.getStringExtra("email_address")))
			phoneNumber = intent.getStringExtra("email_address");
		// If both extras are missing or empty, no contact is inserted.
		if (!TextUtils.isEmpty(phoneNumber)) {
			PlatformActivitiesFacade service = EncoreApplication
            		.getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
			service.insertNewContact(this.context, phoneNumber, 158);
		}
			
	}
}
