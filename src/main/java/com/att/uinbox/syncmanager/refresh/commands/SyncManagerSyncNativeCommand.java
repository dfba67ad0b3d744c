/*
 * Handles a native sync. It updates the deposit status of bulk-synced messages, deletes local
 * copies of failed messages whose native SMS or MMS rows no longer exist, refreshes, and then
 * uploads through SyncManagerRefresh. The cleanup collects the native ids of the failed messages
 * from MBox, queries the SMS and MMS providers for which of those ids still exist, and deletes
 * each local message found in neither result. Each deletion also starts BusinessLogicReceiver with
 * an UINBOX_UPDATED action.
 */
package com.att.uinbox.syncmanager.refresh.commands;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.service.EncoreIntentService;
import com.att.logger.Log;
import com.att.mobile.android.sdkenhancements.mms.Mms;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SyncManagerSyncNativeCommand extends
		EncoreIntentService.EncoreServiceSingleInstanceCommand {

	private static final long serialVersionUID = 3932354619762524691L;

	private static final String TAG = SyncManagerSyncNativeCommand.class
			.getSimpleName();

	@Override
	public void onHandleIntent(Intent intent, Context context) {

		Log.w(TAG, "onHandleIntent handle action  SYNC_NATIVE");
		processAndRefreshNativeMessages(context);

		SyncManagerRefresh.invokeUploadToMetaSwitch(context);
	}

	/**
	 * Kept protected so a subclass can run the same status update, cleanup and refresh, then do
	 * its own follow-up in place of the upload.
	 */
	protected void processAndRefreshNativeMessages(Context context) {
		// update the deposit status of bulk-synced messages
		MBox.getInstance().updateBulkMessagesDepositStatus();

		syncResendFailMessageFromNative();
		SyncManagerRefresh.invokeRefresh(context, false);
	}

	private void syncResendFailMessageFromNative() {

		IUMessage[] arr = MBox.getInstance().getAllMessagesMessageFailFromNative();
		List<IUMessage> encoreList = new ArrayList<IUMessage>();
		if (arr != null) {
			encoreList = Arrays.asList(arr);
		}

		List<Long> smsMessagess;
		List<Long> mmsMessages;

		// Both provider queries run only for a non-empty list, so getNativeFailMessage never
		// builds an empty IN clause.
		if ((encoreList != null) && (!encoreList.isEmpty())) {
			smsMessagess = getNativeFailMessage(Telephony.Sms.CONTENT_URI, encoreList);
			mmsMessages = getNativeFailMessage(Mms.CONTENT_URI, encoreList);
			Iterator<IUMessage> iterEncoreList = encoreList.iterator();
			IUMessage msg;
			long nativeId;
			while (iterEncoreList.hasNext()) {
				msg = iterEncoreList.next();
				nativeId = msg.getNativeId();
				// delete messages that no longer exist in the native SMS or MMS store
				if (smsMessagess.indexOf(nativeId) == -1) {
					if (mmsMessages.indexOf(nativeId) == -1) {
						deleteMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Returns the ids from the given provider that match any of the messages' native ids. For
	 * native ids 5, 9 and 12 the filter is "_id IN (5,9,12) ". A null cursor gives an empty list,
	 * not null.
	 */
	private List<Long> getNativeFailMessage(Uri uri, List<IUMessage> encoreList) {

		StringBuilder nativeIds = new StringBuilder();

		String delim = "";
		for (int i = 0; i < encoreList.size(); i++) {
			nativeIds.append(delim).append(encoreList.get(i).getNativeId());
			delim = ",";
		}

		String strNativeIds = nativeIds.substring(0, nativeIds.length());
		Cursor nativeCursor = null;
		String where = BaseColumns._ID + " IN (" + strNativeIds + ") ";
		String[] columns = { BaseColumns._ID };
		List<Long> listNativeId = null;

		try {
			nativeCursor = EncoreApplication.getContext().getContentResolver().query(uri, columns, where, null, null);
			long id;
			listNativeId = new ArrayList<Long>();
			if (nativeCursor != null) {

				while (nativeCursor.moveToNext()) {
					id = nativeCursor.getLong(0);
					listNativeId.add(id);
				}
			}
		} finally {
			if (nativeCursor != null)
				nativeCursor.close();
		}

		return listNativeId;
	}

	private void deleteMessage(IUMessage msg) {

		// The status is set on the object before the database update, and the update intent below
		// is sent even if that update throws.
		msg.setMessageStatus(IUMessage.Status.DELETED);
		try {
			MBox.getInstance().markMessageAsDeletedAndUpdateIsDraftExist(msg.getId(), msg.getThreadId(), true);
		} catch (UInboxException e) {
			Log.e(TAG, e);
		}
		// One UINBOX_UPDATED service start is issued for each deleted message.
		Intent uiintent = new Intent(EncoreApplication.getContext(), BusinessLogicReceiver.class);
		uiintent.setAction("com.att.action.UINBOX_UPDATED");
		EncoreApplication.getContext().startService(uiintent);
	}
}
