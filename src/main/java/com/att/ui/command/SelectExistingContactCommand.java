/*
 * Opens the device's native contact picker through the platform activities service, which is
 * looked up from the application instance each time the command runs.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.logger.Log;

public class SelectExistingContactCommand extends AbstractNewCommand {
	private final static String TAG = "SelectExistingContactCommand";
	
	public SelectExistingContactCommand(Context context, Intent intent) {
		super(context, R.string.selectContact);
		this.intent = intent;
	}
	
	@Override
	public void runCommand(Bundle args) {
		Log.i(TAG, "runCommand contact picker with select name only");
		PlatformActivitiesFacade platformFacade = 
				EncoreApplication.getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
		// The picker is launched from the command's own context.
		platformFacade.openNativeContactPicker(context);
	}

}
