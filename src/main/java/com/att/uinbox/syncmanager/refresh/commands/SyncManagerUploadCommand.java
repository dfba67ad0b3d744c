/*
 * Runs only the upload step of SyncManagerRefresh for the given context, ignoring the intent.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

public class SyncManagerUploadCommand extends
		EncoreIntentService.EncoreServiceSingleInstanceCommand {

	private static final long serialVersionUID = -594133418145438807L;

	@Override
	public void onHandleIntent(Intent intent, Context context) {
		SyncManagerRefresh.invokeUploadToMetaSwitch(context);
	}

}
