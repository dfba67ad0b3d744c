/*
 * Handles a native sync that involves messages sent from the cloud: it runs the parent's status
 * update, failed-message cleanup and refresh, but not its upload. It passes the backend ids from
 * the intent to the unreconciled-messages store. When the store returns ids, it downloads those
 * messages and deletes their unreconciled entries only if the download succeeds.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.CpmUtils;

public class SyncManagerSyncNativeOutgooingCloudCommand extends
		SyncManagerSyncNativeCommand {

	private static final long serialVersionUID = -8854108763801653623L;

	private static final String TAG = SyncManagerSyncNativeOutgooingCloudCommand.class
			.getSimpleName();

	@Override
	public void onHandleIntent(Intent intent, Context context) {

		Log.w(TAG, "onHandleIntent handle action  SYNC_NATIVE_OUTGOING_CLOUD");
		processAndRefreshNativeMessages(context);

		String backendIds = intent.getStringExtra("outgoingCloudBackendIds");
		String outgoingCloudBackendIds = MBox.getInstance().getUnReconciledMsgsDB().getOutgoingCloudBackendIds(backendIds);
		if (outgoingCloudBackendIds != null) {
			Log.v(TAG, "Sync Sent Messages: There are outgoing messages from cloud, going to download them from MsW");
			// On a failed download the unreconciled entries are kept, so a later run can try the
			// same ids again.
			if (CpmUtils.downloadUnreconciledMsgs(false, outgoingCloudBackendIds)) {
				MBox.getInstance().deleteUnreconciledMessageByBackendIds(outgoingCloudBackendIds);
			}
		}
	}
}
