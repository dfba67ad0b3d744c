/*
 * Runs the message sync work behind an intent service: it pulls native SMS, SIM SMS, MMS and
 * call-log records into the internal database, downloads the server's message state, and uploads
 * pending deposits, deletions, read flags and favorite flags. The public invoke methods are static
 * synchronized on the class, so a refresh, a download and an upload never overlap. Each one
 * returns false as soon as the end-of-life check says so. A download raises a volatile flag that
 * other code reads through isSyncFromServerOn, and contact changes reported meanwhile are recorded
 * under a lock and replayed once the download ends. Incoming intents are routed by an action extra
 * to commands built by a factory.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.http.HttpController;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.db.Segment;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.NativeUtils;
import com.att.uinbox.syncmanager.refresh.factory.SyncManagerRefreshCommandsFactory;
import com.att.uinbox.visitors.UMessageDepositVisitor;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Sync entry points are static and keep their state in static fields, so they behave the same
 * whichever instance or thread calls them; only command dispatch depends on the service instance.
 */
public class SyncManagerRefresh extends EncoreIntentService {

	private static final String TAG = "SyncManagerRefresh";
	public static final String GAUGE = "gauge_state";

	/**
	 * Volatile because the download thread writes it while other threads read it without a lock
	 * through isSyncFromServerOn.
	 */
	private static volatile boolean syncFromServer = false;
	/**
	 * Guarded by sContactLock; set by contactChangedWhileSyncWasOn and read-and-cleared by
	 * invokeDownloadFromMetaSwitch after its download.
	 */
	private static boolean contactChangedWhileSyncWasOn = false;
	private static final Object sContactLock = new Object();

	/**
	 * Page size for reading native messages and pending deposits; a page shorter than this ends
	 * the paging.
	 */
	private final static int CHUNK_SIZE = 50;
	
	/**
	 * Shared end-of-life check, consulted first by every public sync entry point.
	 */
	private static EolManager mEolManager = new EolManager();

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
	
	/**
	 * Overwrites the file in the external storage root, since the append flag is false, writing a
	 * leading newline plus the text. IO failures are only logged, and the stream is closed in
	 * finally even when the write fails.
	 */
	private static void writeTxtToSdFile(String fileName, String text) {
		FileOutputStream fos = null;
		String this_fileDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		try {
			fos = new FileOutputStream(this_fileDir + "/" + fileName, false);
			fos.write(("\n" + text).getBytes());
		} catch (IOException e) {
			Log.e(TAG, "Can't write the text " + text + " to the file " + fileName  + " on SD card: " + e);
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "Can't close the file " + this_fileDir + "/"
							+ fileName + " on SD card: " + e);
				}
			}
		}
	}
	
	/**
	 * Writes two lines to one file: the local end time as hours:minutes:seconds day/month/year,
	 * and the version string.
	 */
	private static void saveSyncEndTimeAndVerToSD(){
		DateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
		Date ddd = new Date();
		String syncEnd = "SyncEnd=" + df.format(ddd);
		String fileName = "AutomationData.txt";
		String ver = "\nver=" + MetaSwitchSettings.INSTANCE.getVersionString();
		writeTxtToSdFile(fileName,syncEnd + ver);
	}

	/**
	 * Returns true only when the download succeeded and no partially loaded messages remained.
	 * Only then is IsInitialSyncDownloadMswCompleted stored, which invokeUploadToMetaSwitch
	 * checks. It returns false after EOL, when not logged in, or on any exception.
	 */
	public static synchronized boolean invokeDownloadFromMetaSwitch(Context context) {

        if(mEolManager.isAfterEol()) {
            Log.d(TAG, "after EOL, aborting");
            return false;
        }

		Log.i(TAG, "SYNC DOWNLOAD TO META SWITCH STARTED");

		boolean res = false;
		boolean isNoMorePartial = true;
		try {
			if (LoginController.INSTANCE.isLoginOk()) {
				// Runs before the main download; its result gates both the return value and the
				// stored completion flag.
				isNoMorePartial = MetaswitchUtils.syncPartialLoadedMessagesBlock();
				// Contact changes arriving while the download runs are handled once it is over
				syncFromServer = true;
				res = syncDownload(context);
				syncFromServer = false;
				boolean contactChanged;
				// Reading and clearing happen together under the lock, so a change reported
				// between them cannot be lost; the replay itself runs outside the lock.
				synchronized (sContactLock) {
					contactChanged = contactChangedWhileSyncWasOn;
					contactChangedWhileSyncWasOn = false;
				}
				if (contactChanged) {
					ContactUtils.contactChanged();
				}
				Log.i(TAG, "SYNC DOWNLOAD TO META SWITCH ENDED");
			} else {
				Log.e(TAG, "invokeDownloadFromMetaSwitch can't run - not logged in");
				return false;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex);
			res = false;
		} finally {
			try {
				// Wakes a thread waiting on the CometManager instance; notify must be called while
				// holding that monitor, and any exception here is only logged.
				if (CometManager.isCometAlive()) {
					synchronized (CometManager.getInstance()){
						CometManager.getInstance().notify();
						Log.i(TAG, "invokeDownloadFromMetaSwitch. after notify");
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "invokeDownloadFromMetaSwitch. no wait before notify");
			}
		}

		Log.d(TAG, "Turning off barber-shop, invokeDownloadFromMetaSwitch() is done/paused");
		// Reached on every path past the login check, including a failed download, so the busy
		// indicator is always turned off.
		EventsHelper.reportBarberShop(context, false);

		if (res && isNoMorePartial) {
			MetaSwitchSettings.INSTANCE.saveInSettings(
					"IsInitialSyncDownloadMswCompleted", true, true);
			
		}
		return res && isNoMorePartial;
	}

	
	public static boolean isSyncFromServerOn() {
		return syncFromServer;
	}

	/**
	 * Records one pending contact change; several calls during a download still lead to a single
	 * ContactUtils.contactChanged replay.
	 */
	public static void contactChangedWhileSyncWasOn() {
		synchronized (sContactLock) {
			contactChangedWhileSyncWasOn = true;
		}
	}

	/**
	 * Pages through each native source in turn (SMS, SIM SMS, MMS, call log) and merges each page
	 * into the internal DB. Returns true if any page held a message, and then asks
	 * BusinessLogicReceiver to refresh the UI. A sign-out setting is checked before each source
	 * and aborts with false.
	 */
	public static synchronized boolean invokeRefresh(Context context, boolean isInitialSync) {
		
        if(mEolManager.isAfterEol()) {
            Log.d(TAG, "after EOL, aborting");
            return false;
        }

		Log.d(TAG, "invokeNativeRefresh() started");
		boolean result = false;
		List<IController> nativeControllers = new ArrayList<IController>();
		nativeControllers.add(new SMSController());
		nativeControllers.add(new SMSSimCardController());
		nativeControllers.add(new MMSController());
		nativeControllers.add(new CallLogController());

		for (IController nativeController : nativeControllers) {
			if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsSignOut", false)) {
				return false;
			}
			int offset = 0;
			int chunkSize;
			// Example: 120 records give pages of 50, 50 and 20, stopping after the 20. With
			// exactly 100, a third empty page is fetched and resolved before the loop stops.
			do {
				Log.d(TAG, "next offset=" + offset);
				List<IUMessage> messages;
				messages = nativeController.getAllMessages(context, offset, CHUNK_SIZE);
				chunkSize = messages.size();
				offset += chunkSize;

				Log.d(TAG, "next chankSize=" + chunkSize);

				NativeUtils.resolveListIntoInternalDB(context, nativeController,
						messages, isInitialSync);
				if (!messages.isEmpty()) {
					result = true;
				}
				messages.clear();
			} while (chunkSize >= CHUNK_SIZE);
			Log.d(TAG, "next iterator " + nativeController + " find "
					+ (offset + chunkSize) + " messages.");
		}
		if (result) {
	        Intent ui = new Intent(context, BusinessLogicReceiver.class);
            ui.setAction("com.att.action.UINBOX_UPDATED");
            ui.putExtra("isintialsync",isInitialSync);
            context.startService(ui);
		}
		return result;
	}

	/**
	 * Returns false after EOL, when signed out, while initial sync is still running and the first
	 * server download has not completed, with no network, or when not logged in. Every other path,
	 * including a caught exception, returns true.
	 */
	public static synchronized boolean invokeUploadToMetaSwitch(Context context) {

        if(mEolManager.isAfterEol()) {
            Log.d(TAG, "after EOL, aborting");
            return false;
        }

		Log.i(TAG, "SYNC UPLOAD TO META SWITCH STARTED");

		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsSignOut", false)) {
			return false;
		}
		boolean IsInitialSyncDownloadMswCompleted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsInitialSyncDownloadMswCompleted", false);
		if(IsInitialSyncDownloadMswCompleted == false){
			if(EncoreApplication.getInstance().getIsInitialSync()){
				Log.i(TAG, "SYNC UPLOAD TO META SWITCH CANCELED - download from native/EP is not yet completed");
				return false;
			}
		}
		try {
            // step0 - delete messages marked as deleted
            deleteAllMarkAsDeletedMessages();
            Log.i(TAG, "invokeUploadToMetaSwitch. deleteAllMarkAsDeletedMessages ended");
            
			boolean isConnected = NetworkConnectivityManager.isNetworkOn();
		    if(!isConnected){
        		Log.i(TAG, "invokeUploadToMetaSwitch end. no connection");
		    	return false;
		    }
			
			if (!LoginController.INSTANCE.isLoginOk()) {
				Log.i(TAG, "invokeUploadToMetaSwitch can't run - not logged in");
				return false;
			}
			
			
			// step1 - deposit messages, first those within the time limit, then the rest
			MBox mBox = MBox.getInstance();
			MessagesTable msgDB = mBox.getMessagesDB();
			UMessageDepositVisitor umdVisitor = UMessageDepositVisitor
					.getInstance();
			int nextOffset = 0;
			IUMessage[] allKindMessages;

			final int K = CHUNK_SIZE;
			// m counts all pending deposits across both passes and is the denominator for
			// progress.
			int m = msgDB.getAllToBeDepositedMessagesCount();
			int offset = 0;
			// progress is reported every roundMsgCount messages
			int roundMsgCount = 10;
			// Progress steps are 10 messages up to 100 pending, else m/20. For example, m=450
			// gives steps of 22, so about twenty reports.
			if (m > 100) {
				roundMsgCount = m / 20;
			}
			Log.i(TAG, "invokeUploadToMetaSwitch.  found " + m + " messages TO BE DEPOSIT ");
			// Two passes: pass 0 pages through time-limited pending deposits, pass 1 through the
			// rest. A page shorter than K moves to the next pass and resets offset to 0; a full
			// page advances offset by K.
			for(int withTimeLimit=0; withTimeLimit < 2; ){
				Log.i(TAG, "next Upload To MetaSwitch.  with_time_limit=" + withTimeLimit + " offset=" + offset);
				if(withTimeLimit == 0)
				{
					Log.i(TAG, "invokeUploadToMetaSwitch -> getAllToBeDepositedMessagesWithTimeLimit");
					allKindMessages = msgDB.getAllToBeDepositedMessagesWithTimeLimit(offset, K);
				}
				else{
					Log.i(TAG, "invokeUploadToMetaSwitch -> getAllToBeDepositedMessagesWithNoTimeLimit");
					allKindMessages = msgDB.getAllToBeDepositedMessagesWithNoTimeLimit(offset, K);
				}
				Log.i(TAG, "next Upload To MetaSwitch.  found " + allKindMessages.length + " messages TO BE DEPOSIT ");
				if (allKindMessages != null && allKindMessages.length > 0) {
					String step = MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
					for (int i=0; i < allKindMessages.length; i++) {
						// nextOffset counts across both passes and pages, so with m=450 the 225th
						// message reports 0.5.
						nextOffset++;
						if (!TextUtils.isEmpty(allKindMessages[i].getBackendID()) &&
								!allKindMessages[i].getBackendID().equals("-1")) {
							Log.e(TAG, "invokeUploadToMetaSwitch uploading message " + i + 1
									+ "This message shouldn't have BackendID!!!!" + allKindMessages[i].toString());
						}
						Log.i(TAG, "invokeUploadToMetaSwitch uploading message " + i + 1);
						// Reports follow the running count nextOffset, plus the first message of
						// each page. Reports are
						// sent only while an initial-sync bar state exists and is not SYNC_OVER.
						if ((i == 0 || nextOffset % roundMsgCount == 0
								|| nextOffset == m) && step != null
								&& !step.equals(BusinessLogicReceiver.InitialSyncBarStates.SYNC_OVER.name())) {
							// put barber shop off
							ConversationListScreen.setBarberOn(false);
							Log.v(TAG, "invokeUploadToMetaSwitch. Uploading message - "
									+ nextOffset + " from " + m);
							double currState = ((double) nextOffset / (double) m);
							EventsHelper.reportInitialSyncUploadProgress(context, currState);
						}
						Log.i(TAG, "invokeUploadToMetaSwitch calling deposit visitor from message " + i + 1);
						// This break leaves only the current page's loop; the outer loop still
						// moves on to the next page or pass.
						if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
								"IsSignOut", false)) {
							break;
						}
						// The message's own type picks the visitor method that deposits it.
						allKindMessages[i].accept(umdVisitor, null);
					}
				}
				if(allKindMessages.length < K){
					withTimeLimit++;
					offset = 0;
				}
				else{
					offset += K;
				}
			}

			// step2 - upload read state
			allKindMessages = msgDB.getAllMessagesBySyncStatus(2);
			Log.i(TAG, "invokeUploadToMetaSwitch.  found " + m + " messages to change read status ");
			if (allKindMessages != null && allKindMessages.length > 0) {
				MetaswitchUtils.setMessagesReadState(allKindMessages);
			}

			// step3 - upload favorite status
			allKindMessages = msgDB.getAllMessagesBySyncStatus(1);
			Log.i(TAG, "invokeUploadToMetaSwitch.  found " + m + " messages to change favorite status ");
			if (allKindMessages != null && allKindMessages.length > 0) {
				MetaswitchUtils.setMessagesFavoriteState(allKindMessages);
			}

			Log.i(TAG, "SYNC UPLOAD TO META SWITCH ENDED");

		} catch (Exception ex) {
			Log.e(TAG, "invokeUploadToMetaSwitch", ex);
		}

		return true;
	}

    /**
     * Repeats over pages of up to 200 marked messages, starting at offset d. It deletes them from
     * the native stores and through AluUtils, then, when online, from the server. Only after the
     * server succeeds are the local rows deleted and their unreconciled records updated with -1.
     * It returns early when nothing is marked or the network is off.
     */
    private static synchronized void deleteAllMarkAsDeletedMessages() throws UInboxException {

        MBox mBox = MBox.getInstance();

        // step1 - remove the messages from native DBs (SMS, LogCall, MMS)
		Log.i(TAG, "Start deleteAllMarkAsDeletedMessages");
        int d = 0;
        long[] ids;
        do {
            StringBuilder SMSs = new StringBuilder();
            StringBuilder MMSs = new StringBuilder();
            StringBuilder logCalls = new StringBuilder();
            StringBuilder backEndIds = new StringBuilder();

			// Captured before the query and passed with this page's ids to
			// deleteMessagesFromEncoreDB.
			long cretedBefore = System.currentTimeMillis();
            ids = MBox.getInstance().findAllMarkedAsDeletedMessages(SMSs,
                MMSs, logCalls, backEndIds, 200, d);
            if(ids == null || ids.length ==0){
                Log.i(TAG,"deleteAllMarkAsDeletedMessages() ended.  no messages to delete");
                return;
            }

            // segmented sms - add to backEndIds the backend ids of the additional
			// segments (prefix and index) of the deleted messages
            Log.d(TAG,"segmented sms - going to add backend ids of segmented sms if exists backend ids are" +
                    " before additional segments " + backEndIds.toString());
			List<Long> segmentedMessagesIds = new ArrayList<Long>();
			// Ids are boxed into a set so the segment lookup covers every message in this page at
			// once.
			for (long id : ids) {
				segmentedMessagesIds.add(id);
			}
			List<Segment> allSegments = MBox.getInstance().getSegmentsDB()
					.getSegmentsByMessageIds(new HashSet<Long>(segmentedMessagesIds));
			for (Segment segment : allSegments) {
				// A segment adds an entry only if it has a backend id not already found as a
				// substring of the list, and it has a prefix. The entry is the quoted prefix plus
				// the index, or the prefix alone when the index is negative: prefix P with index 3
				// gives "P3",.
				if (!TextUtils.isEmpty(segment.getBackendID()) &&
						!backEndIds.toString().contains(segment.getBackendID()) &&
						!TextUtils.isEmpty(segment.getBackendIDPrefix())) {

					backEndIds.append('"')
					.append(segment.getBackendIDPrefix())
					.append(segment.getBackendIDIndex() < 0 ? "" :
						segment.getBackendIDIndex())
					.append("\",");
				}
			}
            Log.d(TAG,"segmented sms - backend ids are after additional segments " + backEndIds.toString());

			// add [ if needed
			if (backEndIds.length() > 0) {
				// Wraps the comma-terminated entries as a JSON array: '[' goes in front and the
				// last character, the trailing comma, becomes ']'. An empty list stays empty.
				backEndIds.insert(0, "[");
				backEndIds.setCharAt(backEndIds.length()-1, ']');
			}
            // delete from native
    		DeleteManager.INSTANCE.deleteMessagesFromNative(SMSs.toString(),MMSs.toString(),logCalls.toString());
    		
    		Set<Long> mIdsSet = new HashSet<Long>();
    		for ( long l : ids ) {
    			mIdsSet.add(l);
    		}

    		AluUtils.deleteFromALU(mIdsSet);

    		boolean isConnected = NetworkConnectivityManager.isNetworkOn();
                if(!isConnected){
                        Log.i(TAG, "deleteAllMarkAsDeletedMessages end. no connection");
                    return;
                }

                // delete from Metaswitch
                Log.v(TAG, "backEndIds to delete " + backEndIds);
                boolean deletedFromServer = DeleteManager.INSTANCE.deleteMessagesFromServer(backEndIds);
                if ( deletedFromServer ) {

                    DeleteManager.INSTANCE.deleteMessagesFromEncoreDB(ids, cretedBefore);

                    // delete messages UnReconciledMsgsDB
                    Log.i(TAG, "deleteAllMarkAsDeletedMessages    delete messages UnReconciledMsgsDB");
                    mBox.getUnReconciledMsgsDB().
                    updateMessagesByEncoreIds(ids, -1);
                }

                // The offset advances by the page size only when the server deletion
                // failed, since deleted rows leave the marked set.
                if (!deletedFromServer) {
                    d += ids.length;
                }
                SMSs.delete(0, SMSs.length());
                MMSs.delete(0, MMSs.length());
                logCalls.delete(0, logCalls.length());
                backEndIds.delete(0, backEndIds.length());

        }
        while(ids.length ==200);
    }
	

	
	/**
	 * Posts a sync request whose response is stored in an app-private file, then parses that file
	 * through handleJson. It records isSyncFailed and, on success, notifies the UI with
	 * isintialsync false. The finally block always clears the sync-on flag, closes the reader and
	 * deletes the response file when they exist.
	 */
	private static boolean syncDownload(Context context) {
		
		String responseFileName = null;
		boolean result = true;
		JsonReader jsonReader = null;
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		try {
			MetaswitchUtils.setIsSyncIsOn(true);
			String urlPostfix = "/line/data.js?action=get&version=7.3.2enc&returnerrorsnow=true";
			String url = settings.getMetaSwitchURIFromSettings() + "session";
			responseFileName = HttpController.INSTANCE.postSyncDownload(url, urlPostfix, true, true);
			// A null file name means no response was saved; throwing sends control to the catch,
			// which marks the sync failed.
			if (responseFileName == null) {
				throw new UInboxException(
						"@@@ syncDownload(). sync request returned null");
			}
			
			boolean sendWithSyncHint = false; 
			String syncHint = settings.getStringFromSettings("syncState", null);
			
			// A stored syncState marks this as a hinted request; the stored syncHint is then
			// logged and cleared.
			if (syncHint != null)
			{
				sendWithSyncHint = true;
				Log.d(TAG, "SyncState = " + settings.getStringFromSettings("syncState", "null"));
				Log.d(TAG, "SyncHint = " + settings.getStringFromSettings("syncHint", "null"));
				settings.saveInSettings("syncHint", null, false);
			}
			
			FileInputStream in = context.openFileInput(responseFileName);
			InputStreamReader isr = new InputStreamReader(in);
			jsonReader = new JsonReader(isr);
			result = handleJson(result, jsonReader, sendWithSyncHint);
			settings.saveInSettings("isSyncFailed", false, false);
			if (result) {
		        Intent ui = new Intent(context, BusinessLogicReceiver.class);
	            ui.setAction("com.att.action.UINBOX_UPDATED");
	            ui.putExtra("isintialsync",false);
	            context.startService(ui);
			}
		} catch (Exception e) {
			result = false;
			Log.e(TAG, e);
			settings.saveInSettings("isSyncFailed", true, false);
		} finally {
			settings.finish();
			MetaswitchUtils.setIsSyncIsOn(false);
			try {
				if (jsonReader != null) {
					jsonReader.close();
				}
				if (responseFileName != null) {
					context.deleteFile(responseFileName);
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception in closing json reader", e);
			}
		}
		Log.i(TAG, "@@@ syncDownload  ended");
		return result;
	}

	/**
	 * Without a sync hint, a JSONException from the response body is rethrown so the caller
	 * marks this sync failed. With a hint, a fresh SYNC command is queued and the exception is
	 * rethrown so the caller marks this sync failed.
	 */
	private static boolean handleJson(boolean result, JsonReader jsonReader, boolean sendWithSyncHint) throws JSONException, Exception {
		// Both calls consume the same reader in order, so state and system deletions must be read
		// before the rest of the response.
		MetaswitchUtils.handelStateAndSystemDeletion(jsonReader);
		try 
		{
			result = MetaswitchUtils.handleSyncDownloadResponse(jsonReader);
		}
		catch (JSONException e)
		{
			if (sendWithSyncHint)
			{
				startSyncWithCloud();
				throw new Exception("Failed to get new data with sync hint, will try without sync hint, mark this response as failed.", e);
			}
			throw e;
		}
		return result;
	}

	/**
	 * Queues a SYNC command by sending the REFRESH action to this service, with the action extra
	 * that extractActionFromIntent reads.
	 */
	private static void startSyncWithCloud()
	{
		Intent syncCloudIntent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
		syncCloudIntent.putExtra("synmanager-action", "SYNC");
		EncoreApplication.getContext().startService(syncCloudIntent);
	}

    @Override
    protected String extractActionFromIntent(Intent extras) {
        return extras.getStringExtra("synmanager-action");
    }

    @Override
    protected EncoreServiceCommandFactory getCommandsFactory() {
        return SyncManagerRefreshCommandsFactory.INSTANCE;
    }
}
