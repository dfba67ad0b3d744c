/*
 * Runs a full sync, a download from the server followed by an upload, with initial-sync progress
 * reported around it. The initial-sync state is read from settings before the sync and again after
 * it, so the progress report reflects any change the sync made. Any exception is caught and
 * recorded in the isSyncFailed setting, which the CPM workaround upload commands read after their
 * own sync calls.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;

import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

public class SyncManagerDownloadCommand extends EncoreIntentService.EncoreServiceSingleInstanceCommand {

    private static final long serialVersionUID = 3259315986642162369L;
    private static final String TAG = SyncManagerDownloadCommand.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent, Context context) {
        String initialSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(
                BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);

        Log.d(TAG, "onHandleIntent handle action");

        // A missing state counts as the download phase of initial sync, so the busy indicator is
        // also turned on during a first run.
        if (initialSyncState == null || initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.DOWNLOAD.name())) {
            Log.d(TAG, "Turning on barber-shop, Download started during initial-sync [DOWNLOAD_FROM_METASWITCH]");
            EventsHelper.reportBarberShop(context, true);
        }
        try {
            // Download runs before upload. An exception thrown by the download skips both the
            // upload and the progress report.
            SyncManagerRefresh.invokeDownloadFromMetaSwitch(context);
            SyncManagerRefresh.invokeUploadToMetaSwitch(context);
            initialSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(
                    BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
            // Unless the stored state is exactly SYNC_OVER, upload progress is reported as
            // complete (1.0).
            if (initialSyncState == null || !initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.SYNC_OVER.name())) {
                EventsHelper.reportInitialSyncUploadProgress(context,1.0);
            }
        } catch (Exception ex) {
            // Failures are saved in this setting rather than thrown, so callers learn of them only
            // through the flag.
            MetaSwitchSettings.INSTANCE.saveInSettings("isSyncFailed", true, true);
            Log.e(TAG, ex);
        }
    }

}
