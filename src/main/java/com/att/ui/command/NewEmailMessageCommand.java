/*
 * Starts a message to a contact's email address, or shows a picker when the contact has more than
 * one. With several entries in contact_multiple_emails, a dialog lists one command per address.
 * Otherwise it reuses the intent to open SmsScreen with one recipient and marks the intent
 * FROM_CONTACT.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.ContactInfo;
import com.att.ui.screen.SmsScreen;
import com.att.ui.utils.ContactUtils;
import com.att.video.NewVideoReplyActionDlg;
import com.att.video.command.VideoCallCommandUtils;

import java.util.ArrayList;

public class NewEmailMessageCommand extends AbstractNewCommand {
	private static final String TAG = "NewEmailMessageCommand";


	public NewEmailMessageCommand(Context context, Intent intent) {
		super(context, R.string.email);
		this.intent = intent;
	}

	/**
	 * Unlike the two-argument constructor, this one also sets the send-text icon.
	 */
	public NewEmailMessageCommand(Context context, Intent intent, int nameId) {
		super(context, R.drawable.icon_send_text_default, nameId);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle reply) {
		String contactName = intent.getStringExtra("contact_name");
		String contactEmail = intent.getStringExtra("email_address");
		
        // Multiple emails may be available
  		ArrayList<ContactInfo> multipleEmail = (ArrayList<ContactInfo>) intent
  				.getSerializableExtra("contact_multiple_emails");
  		
        // A list of exactly one entry takes the direct path below, not the picker.
        if (multipleEmail != null && multipleEmail.size() > 1) {
            ArrayList<AbstractNewCommand> newMessages = getMultipleEmailsCommand(multipleEmail);
            NewVideoReplyActionDlg pickNumbersDlg = new NewVideoReplyActionDlg(
                            (Activity) this.context, contactName, newMessages);
            // Lets a tap outside the dialog dismiss it without choosing an address.
            pickNumbersDlg.setCanceledOnTouchOutside(true);
            pickNumbersDlg.show();
            
        } else {
            String[] recipients = new String[1];
            // Prefers the email_address extra and otherwise uses the first list entry. This branch
            // needs either one to be present.
            recipients[0] = ContactUtils
                    .getUndecoratedPhoneNumber((contactEmail != null ? contactEmail
                            : multipleEmail.get(0).value));
            // Redirecting the same intent keeps its extras alongside recipients and FROM_CONTACT.
            intent.setClass(context, SmsScreen.class);
            intent.putExtra("recipients", recipients);
            intent.putExtra("FROM_CONTACT", true);
            this.context.startActivity(intent);
        }
        
	}
	
    /**
     * Builds the picker commands without any video numbers.
     */
    private ArrayList<AbstractNewCommand> getMultipleEmailsCommand(ArrayList<ContactInfo> multipleNumbers) {
		ArrayList<AbstractNewCommand> newMessages = new ArrayList<AbstractNewCommand>();
		VideoCallCommandUtils.populateNewMessages(context, newMessages, multipleNumbers);
		return newMessages;
	}

}
