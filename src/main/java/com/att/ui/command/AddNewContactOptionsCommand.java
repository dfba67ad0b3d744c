/*
 * Opens a dialog that offers the add-contact choices for the address in the intent. runCommand
 * fills a list from CommandUtils.populateAddContact and titles the dialog with the formatted
 * number.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;

import com.att.android.mobile.attmessages.R;
import com.att.ui.screen.AddContactDlg;
import com.att.ui.utils.Utils;

import java.util.ArrayList;

public class AddNewContactOptionsCommand extends AbstractNewCommand {

	public AddNewContactOptionsCommand(Context context, Intent intent) {
		super(context, R.string.addcontact);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle reply) {
		ArrayList<AbstractNewCommand> addContact = new ArrayList<AbstractNewCommand>();
		CommandUtils.populateAddContact(this.context, addContact, intent);
		SpannableString title = new SpannableString(getCommandsTitle());
		AddContactDlg dlg = new AddContactDlg(this.context, title, addContact);
		dlg.show();
	}

	/**
	 * Fills the titleAddContactDlg format string with the address after
	 * Utils.formatPhoneNumberToString.
	 */
	private String getCommandsTitle() {
		String number = getPhoneNumber(intent);
		String resultsTextFormat = this.context
				.getString(R.string.titleAddContactDlg);
		String titleDlg = String.format(resultsTextFormat,
				Utils.formatPhoneNumberToString(number));
		return titleDlg;
	}

	/**
	 * Tests only whether the key is present. A phone_number extra that is present but empty still
	 * wins over email_address, unlike the isEmpty test in AddNewContactCommand.
	 */
	private String getPhoneNumber(Intent intent) {
		if (intent.hasExtra("phone_number")) {
			return intent.getStringExtra("phone_number");
		} else {
			return intent.getStringExtra("email_address");
		}
	}
}
