package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;

/**
 * Opens the platform contact editor for the contact_id in the intent, through the
 * PlatformActivitiesFacade app service.
 */
public class EditContactCommand extends AbstractNewCommand {

	public EditContactCommand(Context context, Intent intent) {
		super(context, R.string.edit_contact);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle reply) {
		long contactID = intent.getLongExtra("contact_id", 0L);
		Uri contactUri = Uri
				.parse("content://com.android.contacts/contacts/" + contactID);

		PlatformActivitiesFacade service = EncoreApplication
        		.getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
		service.editContact(this.context, contactUri);
	}
}
