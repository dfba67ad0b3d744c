/*
 * Runs the refresh pass of a sync. It records when the first sync started and turns on the
 * barber-shop progress bar while the initial sync state is unset or DOWNLOAD. When ALU voicemail
 * applies, it imports saved VVM messages from a content provider and queues an IMAP
 * header-and-body fetch. It then refreshes, downloads and, only after a successful download,
 * uploads through SyncManagerRefresh, saving completion flags in the settings store and reporting
 * full progress. Saved messages flow from cursor rows through convertVvmMessageToIUMessage, a
 * duplicate check and insertVvmMessageToEncoreDB, which creates each message and writes its voice
 * file through saveVoiceInFileSystem.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ApplicationSettings;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncManagerRefreshCommand extends
		EncoreIntentService.EncoreServiceSingleInstanceCommand {

	private static final long serialVersionUID = 7634797200923003411L;

	private static final String TAG = SyncManagerRefreshCommand.class
			.getSimpleName();

	@Override
	public void onHandleIntent(Intent intent, Context context) {

		Log.w(TAG, "onHandleIntent handle action  REFRESH");
		// 0. Start Initial sync action - write env param
		long initialSyncStartTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0L);

		// The start time is written only while the stored value is still 0, so a repeated refresh
		// keeps the timestamp of the first attempt.
		if (initialSyncStartTime == 0) {
			MetaSwitchSettings.INSTANCE.saveInSettings("InitialSyncStartTime", System.currentTimeMillis(), true);
		}
		
		// bar show barber action
		String initialSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
		

		Log.d(TAG, "initialSyncState=" + initialSyncState);

		// A null state means no initial sync has begun yet; the bar is also shown again while the
		// state is still DOWNLOAD, so a refresh that restarts mid-download keeps the bar visible.
		if (initialSyncState == null || initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.DOWNLOAD.name())) {
			// show barber-shop
			Log.d(TAG, "Turning on barber-shop, Initial-Sync started [REFRESH]");
			EventsHelper.reportBarberShop(context, true);
		}

		// ALU processing
		if (ApplicationSettings.isAluVoicemailCos() && AluUtils.isVoiceMailEnabled()) {
			// Both flags default to false, so on a fresh install the saved-message import runs
			// unless something else has set one of them.
			boolean skipVvmDiscovery = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("skipVvmDiscovery", false);
			boolean hasVvmSavedData = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("HasVvmSavedData",
					false);

			Log.d(TAG, "Initial Sync: skipVvmDiscovery=" + skipVvmDiscovery);
			Log.d(TAG, "Initial Sync: hasVvmSavedData=" + hasVvmSavedData);
			Log.d(TAG, "Initial Sync: getIsInitialSync=" + EncoreApplication.getInstance().getIsInitialSync());
			Log.d(TAG, "Initial Sync: getIsAluSyncRequiredAfterLogin=" + AluUtils.getIsAluSyncRequiredAfterLogin());

			// The first-sync test accepts any one of three signals: no stored bar state, the
			// application's initial-sync flag, or a required ALU sync after login.
			if (initialSyncState == null || EncoreApplication.getInstance().getIsInitialSync() || AluUtils.getIsAluSyncRequiredAfterLogin()) { // first
																																				// sync
																																				// scenario
				if (!skipVvmDiscovery && !hasVvmSavedData) { // preform vvm
																// saved
																// message pull
																// only once
					Log.d(TAG, "Initial Sync: importSavedVvmMessages()");
					boolean res = importSavedVvmMessages(context);
					Log.i(TAG, "onHandleIntent  handel REFRESH intent. importSavedVvmMessages  " + (res ? "Success" : "did not import messages"));
					// The flag is saved only when at least one saved row was read, so an empty or
					// unreachable provider leaves it false and the import is tried again on the
					// next first-sync refresh.
					if (res) {
						MetaSwitchSettings.INSTANCE.saveInSettings("HasVvmSavedData", true, true);
					}
				}
				// The ALU fetch is queued in every first-sync case, even when the saved-message
				// import was skipped or found nothing.
				invokeALURefresh();
			}
		}

		Log.d(TAG, "Initial Sync: invokeRefresh()");

		// This call sits outside the try block, so an exception from it leaves this method without
		// setting isSyncFailed or registering the CPM alarms.
		SyncManagerRefresh.invokeRefresh(context, true);

		try {
			Log.d(TAG, "Initial Sync: invokeDownloadFromMetaSwitch()");
			// A false result skips the upload and the completion flags below, but it does not set
			// isSyncFailed; only a thrown exception does that.
			boolean res = SyncManagerRefresh.invokeDownloadFromMetaSwitch(context);
			if (!res) {
				Log.w(TAG, "onHandleIntent handle action  REFRESH. sync dowload failed");
			}

			if (res) {

				// update the deposit status of bulk-synced messages after download
				MBox.getInstance().updateBulkMessagesDepositStatus();

				// The download-completed flag is stored before the upload starts, so it stays true
				// even if the upload that follows throws.
				MetaSwitchSettings.INSTANCE.saveInSettings("IsInitialSyncDownloadMswCompleted", true, true);
				SyncManagerRefresh.invokeUploadToMetaSwitch(context);

				MetaSwitchSettings.INSTANCE.saveInSettings("isFirstRun", false, true);

				// report 100% progress unless the sync is already over
				initialSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
				// The state is read again because the download and upload can move it on; for
				// example, a state already at SYNC_OVER gets no further 1.0 progress report.
				if (initialSyncState == null || (!initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.SYNC_OVER.name()))) {
					EventsHelper.reportInitialSyncUploadProgress(context, 1.0);
				}
			}
		} catch (Exception e) {
			// Any exception from download, status update or upload lands here and is recorded as a
			// failed sync instead of propagating.
			MetaSwitchSettings.INSTANCE.saveInSettings("isSyncFailed", true, true);
			Log.e(TAG, e);
		}
		// register alarms for cpm upload download messsages
		if(LoginController.INSTANCE.isLoginOk()) {
			// The alarms are registered whenever login is OK, whatever the download or upload
			// outcome was.
			CpmUtils.registerCpmUploadDownloadMessagesAlarms();
		}
	}

	/**
	 * Returns false when the provider cannot be queried or has no rows, and true once at least one
	 * row was read. Failures while inserting a single message are logged inside
	 * insertVvmMessageToEncoreDB and do not change the result.
	 */
	private boolean importSavedVvmMessages(Context context) {
		Log.d(TAG, "importSavedVvmMessages Started");
		Uri savedMsgsContentProvider = Uri.parse("content://com.att.vvm.savedmessages");
		Cursor vvmSavedMessagesCursor = null;
		try {
			try {
				// A query exception is logged and the cursor stays null, which the next check
				// turns into a false result.
				vvmSavedMessagesCursor = context.getContentResolver().query(savedMsgsContentProvider, null, null, null, null);
			} catch (Exception xcpt) {
				Log.e(TAG, "Could not access saved message provider ", xcpt);
			}
			if (vvmSavedMessagesCursor == null || !vvmSavedMessagesCursor.moveToFirst()) {
				Log.d(TAG, "importSavedVvmMessages - No saved VVM messages");
				return false;
			}

			Log.d(TAG, "importSavedVvmMessages - " + vvmSavedMessagesCursor.getCount() + " saved VVM messages  found");
			do {
				IUMessage iUMessage = convertVvmMessageToIUMessage(vvmSavedMessagesCursor);
				Log.d(TAG, "importSavedVvmMessages - VVM message was converted to IUMessage :" + iUMessage.toString());

				MBox.getInstance().formatSenderAndRecipients(iUMessage);

				// check for duplication
				IUMessage dupMessages[] = MBox.getInstance().getMessagesDB().getDuplicatedMessage(iUMessage);
				// A message that already has a duplicate in MBox is skipped; only the id of the
				// first match is logged.
				if (dupMessages != null && dupMessages.length > 0) {
					long messageId = dupMessages[0].getId();
					Log.d(TAG, "importSavedVvmMessages - message already exists in Encore MESSAGES table, messageId=" + messageId);
				} else {
					// vvm data not in DB for this vvm message
					String attachmentFileName = vvmSavedMessagesCursor.getString(vvmSavedMessagesCursor.getColumnIndex("file_name"));
					insertVvmMessageToEncoreDB(iUMessage, attachmentFileName);
				}
			} while (vvmSavedMessagesCursor.moveToNext());
		} finally {
			if (vvmSavedMessagesCursor != null)
				vvmSavedMessagesCursor.close();
		}

		return true;
	}

	/**
	 * Creates the message, copies its audio into app storage, attaches it and updates sync flags
	 * and the thread filter. Any UInboxException, IOException or RuntimeException is logged, so
	 * one bad row does not stop the import loop. If the failure comes after createMessage, the new
	 * message stays without the later steps.
	 */
	private void insertVvmMessageToEncoreDB(IUMessage iUMessage, String attachmentFileName) {
		try {
			// create iu message
			IUMessage newMessage = MBox.getInstance().createMessage(iUMessage,false);
			Log.d(TAG, "importSavedVvmMessages - message created in Encore DB, messageId = " + newMessage.getId());

			// save attachment in file system
			byte[] fileBytes = VvmUtils.getAttachment(attachmentFileName);
			// The text after the last dot becomes the extension; for "greeting.amr" this is "amr".
			// A name with no dot gives lastIndexOf -1, so the whole name is used as the extension.
			String fileNameExt = attachmentFileName.substring(attachmentFileName.lastIndexOf(".") + 1);
			String localEncoreFileName = saveVoiceInFileSystem(fileBytes, Long.toString(newMessage.getId()), fileNameExt);

			// add the voice attachment to the message
			MBox.addVoiceAttachment(newMessage, localEncoreFileName);

			// set sync flags
			MBox.getInstance().updateMessageSyncFlags(newMessage.getId(), 128);
			// The thread filter is resynced after the attachment and flags are in place, so the
			// thread reflects the complete message.
			MBox.getInstance().resyncFilterDb(newMessage.getThreadId());
			Log.d(TAG, "importSavedVvmMessages - message was inserted with attachment to Encore db, messageId =" + newMessage.getId());

		} catch (UInboxException xcptns) {
			Log.e(TAG, "invokeVvmImport UInboxException ERROR :", xcptns);
		} catch (IOException xcptns) {
			Log.e(TAG, "invokeVvmImport IOException ERROR :", xcptns);
		} catch (RuntimeException xcptns) {
			Log.e(TAG, "invokeVvmImport RuntimeException ERROR :", xcptns);
		}
	}

	/**
	 * Writes the bytes to the app's private files directory as "inbox_<id>.<ext>". For id 57 and
	 * "amr" the file is inbox_57.amr, and the returned path is that file's absolute path under
	 * getFilesDir, which is where openFileOutput writes. MODE_PRIVATE replaces any existing file
	 * of the same name.
	 */
	private String saveVoiceInFileSystem(final byte[] fileBytes, String messageId, String extension) throws IOException {
		Log.i(TAG, "saveVoiceInFileSystem  started");
		Context context = EncoreApplication.getContext();
		// Null bytes are turned into an IOException, so the caller's IOException handler covers a
		// missing attachment.
		if (fileBytes == null)
			throw new IOException("File bytes to save are null");
		final String localName = "inbox_" + messageId + "." + extension;
		final String name = context.getFilesDir().getAbsolutePath() + File.separator + localName;
		Log.i(TAG, "saveVoiceInFileSystem. get file Name " + name);
		FileOutputStream voiceFileOut = context.openFileOutput(localName, Context.MODE_PRIVATE);
		try {
			voiceFileOut.write(fileBytes);
			voiceFileOut.flush();
		} finally {
			// The stream is closed in finally so a failed write does not leak the file handle; the
			// write exception still propagates.
			voiceFileOut.close();
		}
		return name;
	}

	/**
	 * Builds a received voice message from the current cursor row without moving the cursor. The
	 * sender goes through the unknown/private caller check, and the recipient is the device's own
	 * number.
	 */
	private IUMessage convertVvmMessageToIUMessage(Cursor vvmSavedMessagesCursor) {
		IUMessage voiceMessage = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);

		voiceMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);

		long messageTime = vvmSavedMessagesCursor.getLong(vvmSavedMessagesCursor.getColumnIndex("time"));
		voiceMessage.setModified(messageTime);

		// columns for voice message from vmm saved msgs DB:
		String sender = vvmSavedMessagesCursor.getString(vvmSavedMessagesCursor.getColumnIndex("phone_number"));
		sender = ContactUtils.checkUnknownPrivateCaller(sender);

		voiceMessage.setSender(sender);
		String transcription = vvmSavedMessagesCursor.getString(vvmSavedMessagesCursor.getColumnIndex("transcription"));
		// A missing transcription becomes an empty string, so the message text is never null.
		if (transcription == null) {
			transcription = "";
		}
		voiceMessage.setText(transcription);

		String recipients = PlatformUtils.getMyPhoneNumber();
		voiceMessage.setRecipients(recipients);

		String readState = vvmSavedMessagesCursor.getString(vvmSavedMessagesCursor.getColumnIndex("read_state"));
		String savedSettings = vvmSavedMessagesCursor.getString(vvmSavedMessagesCursor.getColumnIndex("saved_state"));
		// mapping values:
		voiceMessage.setFavourite(savedSettings.equals("4"));
		// Only a read_state of "0" maps to UNREAD; any other value counts as READ. Only a
		// saved_state of "4" marks the message as a favourite.
		voiceMessage.setMessageStatus(readState.equals("0") ? IUMessage.Status.UNREAD : IUMessage.Status.READ);
		voiceMessage.setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
		voiceMessage.setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);

		voiceMessage.setSyncFlags(4);
		return voiceMessage;
	}

	private void invokeALURefresh() {
		Log.d(TAG, "invokeALURefresh() Enqueue ALU FetchHeadersAndBodies.");
		// enqueue fetch of headers and bodies to the IMAP operations queue
		ImapOperationsQueue.getInstance().enqueueFetchHeadersAndBodiesOperation();
	}
}
