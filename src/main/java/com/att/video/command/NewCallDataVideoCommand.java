/*
 * Starts a voice call to a number read from extras, or opens the dialer when no number is found.
 * Both paths get the platform activities facade from the application. The first constructor passes
 * display data to the base class. The second uses the application context, the call icon and a
 * stored msisdn.
 */
package com.att.video.command;

import android.content.Context;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.utils.ContactUtils;

public class NewCallDataVideoCommand extends AbstractNewCommand {
	private static final String TAG = "NewCallCommand";

	/**
	 * Class Constuctor.
	 * 
	 * Creates new instance of NewCallDataVideoCommand.
	 * 
	 * @param context
	 *            Execution context.
	 */

	public NewCallDataVideoCommand(Context context, String number,
			String nameNumber, boolean supportVideo, boolean isDataHQ) {
		// isDataHQ and supportVideo go to the base constructor in the reverse order of this
		// constructor's parameters.
		super(context, isDataHQ, supportVideo, number, nameNumber);
	}

	public NewCallDataVideoCommand(String type, String msisdn) {
		super(EncoreApplication.getContext(), type, msisdn);
		this.setIconResId(R.drawable.icon_make_call_selector);
		this.msisdn = msisdn;
	}

	@Override
	public void runCommand(Bundle extras) {
		String phoneNumber = null;
		Bundle tmpExtras = extras;

		// Extras of the command's intent take precedence over the given ones
		if (intent != null) {
			// The given bundle is replaced even when the intent carries no extras. In that case
			// tmpExtras becomes null and the dialer path runs.
			tmpExtras = intent.getExtras();
		}

		if (tmpExtras != null) {
			phoneNumber = tmpExtras.getString("phone_number");
		}

		if (phoneNumber != null) {
			// The number is converted to E.164 form before the facade places the call.
			startCallToContact(ContactUtils
					.convertNumberToE164(phoneNumber));
		} else {
			startDialer();
		}

	}

	private void startCallToContact(String phoneNumber) {
		PlatformActivitiesFacade activityFacade = EncoreApplication
				.getInstance().getAppService(
						AppServices.PLATFORM_ACTIVITIES_FACADE);

		activityFacade.callContact(context, phoneNumber);

	}

	private void startDialer() {
		PlatformActivitiesFacade activityFacade = EncoreApplication
				.getInstance().getAppService(
						AppServices.PLATFORM_ACTIVITIES_FACADE);

		activityFacade.openDialer(context);

	}
}
