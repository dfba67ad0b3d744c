/*
 * Starts a phone call, a number picker or the dialer, chosen from the extras supplied. When an
 * intent is set, runCommand reads its extras and ignores the Bundle argument; otherwise it reads
 * the Bundle. A list in contact_multiple_numbers takes precedence over phone_number. One entry is
 * called directly; several open a picker of per-number commands, which include video options when
 * video is provisioned. With neither key, the dialer opens. Calls and the dialer both go through
 * PlatformActivitiesFacade with request code CALL_CONTACT.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.ui.data.ContactInfo;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.video.NewVideoReplyActionDlg;
import com.att.video.VideoHandler;
import com.att.video.command.VideoCallCommandUtils;

import java.util.ArrayList;

public class NewCallCommand extends AbstractNewCommand {
    private static final String TAG = "NewCallCommand";

    public NewCallCommand(Context context) {
        super(context, R.drawable.icon_make_call_selector, R.string.makeCall);
    }

    public NewCallCommand(Context context, Intent intent) {
        super(context, R.drawable.icon_make_call_selector, R.string.makeCall);
        this.intent = intent;
    }

    /**
     * No icon is set here; only the given label resource is used.
     */
    public NewCallCommand(Context context, Intent intent, int nameId) {
        super(context, nameId);
        this.intent = intent;
    }

    /**
     * Used for picker entries: the application context and no intent, so runCommand relies on the
     * Bundle it receives. The label name is the number type and the value is the number.
     */
    public NewCallCommand(String type, String msisdn) {
        super(EncoreApplication.getContext(), type, msisdn);
        setIconResId(R.drawable.icon_make_call_selector);
        this.msisdn = msisdn;
    }

    @Override
    public void runCommand(Bundle message) {
        String phoneNumber = null;
        CharSequence contactName = "";
        ArrayList<ContactInfo> multipleNumber = null;
        // Intent extras replace the argument even when the argument is not null.
        if (intent != null) {
            message = intent.getExtras();
        }

        if (message != null) {
            phoneNumber = message.getString("phone_number");
            multipleNumber = (ArrayList<ContactInfo>) message.getSerializable("contact_multiple_numbers");
            contactName = message.getCharSequence("contact_name");
        }

        // An empty list matches neither inner branch, so nothing happens and the dialer is not
        // opened.
        if (multipleNumber != null) {
			if (multipleNumber.size() == 1) {
				// With exactly one entry, its value is converted to E.164 and called without
				// asking.
				String number = multipleNumber.get(0).value;
				number = ContactUtils.convertNumberToE164(number);
				startCallToContact(number);
			} else if (multipleNumber.size() > 1) {
				// We have more than one number then we have to show a popup
				// with the available options
				ArrayList<AbstractNewCommand> newMessages = getMultiplePhonesCommand(multipleNumber);
				// The cast requires an Activity context.
				NewVideoReplyActionDlg pickNumbersDlg = new NewVideoReplyActionDlg((Activity) context,
						contactName, newMessages);
				pickNumbersDlg.show();
			} 
        } else if (phoneNumber != null) {
            phoneNumber = ContactUtils.convertNumberToE164(phoneNumber);
            startCallToContact(phoneNumber);
        } else {
        	// Open dialer
            startDialer();
        }

    }

    private ArrayList<AbstractNewCommand> getMultiplePhonesCommand(ArrayList<ContactInfo> multipleNumbers) {
		ArrayList<AbstractNewCommand> newMessages = new ArrayList<AbstractNewCommand>();
		VideoHandler videoFeatureManager = VideoHandler.getInstance();
		// With video provisioned, the first contact's lookup key from phone_lookup_pairs gives
		// that contact's video numbers. These are passed with the numbers to the list builder.
		if (videoFeatureManager.isVideoProvisioned()) {
			// If the Video Call Feature is available
			String lookupKeysWithPhone = intent.getStringExtra("phone_lookup_pairs");
			String firstLookupKey = IUMessage.getOneContactLookup(lookupKeysWithPhone);
			ArrayList<String> contactVideoNumbers = videoFeatureManager.getContactVideoNumbers(context, firstLookupKey);
			VideoCallCommandUtils.populateNewMessages(context, newMessages, multipleNumbers, contactVideoNumbers);
		} else {
			// Video Call Feature is not available.
			// All phone numbers are shown as Regular phone calls.
			VideoCallCommandUtils.populateNewMessages(context, newMessages, multipleNumbers);
		}
		return newMessages;
	}

    private void startCallToContact(String phoneNumber) {
        PlatformActivitiesFacade service = EncoreApplication
                .getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
        // The call result comes back to the context under CALL_CONTACT.
        service.callContactWithResult(this.context, phoneNumber, IRequestCodes.CALL_CONTACT);
    }

    private void startDialer() {
        PlatformActivitiesFacade service = EncoreApplication
                .getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
        // Uses the same request code as a direct call, so the caller handles both results alike.
        service.openDialerWithResult(this.context, IRequestCodes.CALL_CONTACT);
    }
}
