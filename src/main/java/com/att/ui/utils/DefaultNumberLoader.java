package com.att.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.model.ContactsManager;
import com.att.ui.screen.ContactsPicker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the default number of the contacts of the contacts picker in the background and shows
 * its type ("Mobile", "Work", an e-mail type...) in the row, with the icon to choose another
 * number when the contact has several. Works as ContactPhotoLoader: requests from the list,
 * loading on a thread, results applied on the main thread to the rows still showing that contact.
 */
public class DefaultNumberLoader implements Handler.Callback {

	private static final String TAG = "DefaultNumberLoader";

	private static final String LOADER_THREAD_NAME = "DefaultNumberLoader";

	private static final int MESSAGE_REQUEST_LOADING = 1;

	private static final int MESSAGE_NUMBERS_LOADED = 2;

	/** Marks a contact that has no default number. */
	private static final Contact NO_DEFAULT = new Contact();

	private final Context mContext = EncoreApplication.getContext();

	private final Handler mMainThreadHandler = new Handler(this);

	/** Default number of each contact loaded so far, or chosen by the user. */
	private final ConcurrentHashMap<Long, Contact> mDefaults = new ConcurrentHashMap<Long, Contact>();

	/** Rows waiting for the default number of their contact. */
	private final ConcurrentHashMap<ContactsPicker.ViewHolder, Long> mPendingRequests = new ConcurrentHashMap<ContactsPicker.ViewHolder, Long>();

	private boolean mLoadingRequested;

	private boolean mPaused;

	private LoaderThread mLoaderThread;

	/**
	 * Shows the type of the contact's default number in the row; the row's phoneTypeTv must carry
	 * the contact id as its tag.
	 */
	public void loadDefaultPhoneType(ContactsPicker.ViewHolder viewHolder, long contactId) {
		if (showCached(viewHolder, contactId)) {
			mPendingRequests.remove(viewHolder);
		} else {
			mPendingRequests.put(viewHolder, contactId);
			if (!mPaused) {
				requestLoading();
			}
		}
	}

	/** Keeps the number the user chose as the contact's default. */
	public void updateDefaultContact(long contactId, Contact contact) {
		mDefaults.put(contactId, (contact == null) ? NO_DEFAULT : contact);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	public void stop() {
		pause();
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mDefaults.clear();
	}

	private boolean showCached(ContactsPicker.ViewHolder viewHolder, long contactId) {
		Contact contact = mDefaults.get(contactId);
		if (contact == null) {
			viewHolder.phoneTypeTv.setVisibility(View.INVISIBLE);
			return false;
		}
		Object tag = viewHolder.phoneTypeTv.getTag();
		// A recycled row shows another contact by now: leave it to that contact's request.
		if (!(tag instanceof Long) || ((Long) tag).longValue() != contactId) {
			return true;
		}
		if (contact == NO_DEFAULT) {
			viewHolder.phoneTypeTv.setVisibility(View.INVISIBLE);
			viewHolder.contactComboIcon.setVisibility(View.INVISIBLE);
		} else {
			TextView phoneTypeTv = viewHolder.phoneTypeTv;
			phoneTypeTv.setText(getTypeLabel(contact));
			phoneTypeTv.setVisibility(View.VISIBLE);
			viewHolder.contactComboIcon.setVisibility(contact.hasManyTypes ? View.VISIBLE : View.INVISIBLE);
		}
		return true;
	}

	/** The type of the number, or of the e-mail address when the default is one. */
	private CharSequence getTypeLabel(Contact contact) {
		Resources res = mContext.getResources();
		String number = contact.getPhoneNumbersStr();
		if (TextUtils.isEmpty(number) || ContactUtils.isEmail(number)) {
			return ContactsContract.CommonDataKinds.Email.getTypeLabel(res, contact.phoneType, contact.label);
		}
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, contact.phoneType, contact.label);
	}

	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			return true;
		case MESSAGE_NUMBERS_LOADED:
			if (!mPaused) {
				processLoadedNumbers();
			}
			return true;
		default:
			return false;
		}
	}

	private void processLoadedNumbers() {
		Iterator<Map.Entry<ContactsPicker.ViewHolder, Long>> iterator = mPendingRequests.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ContactsPicker.ViewHolder, Long> request = iterator.next();
			if (showCached(request.getKey(), request.getValue())) {
				iterator.remove();
			}
		}
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/** Reads the default numbers of the waiting contacts. */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private Handler mLoaderThreadHandler;

		LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		void requestLoading() {
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			ArrayList<Long> contactIds = new ArrayList<Long>();
			for (Long contactId : mPendingRequests.values()) {
				if (!mDefaults.containsKey(contactId) && !contactIds.contains(contactId)) {
					contactIds.add(contactId);
				}
			}
			for (Long contactId : contactIds) {
				Contact contact = null;
				try {
					contact = ContactsManager.getInstance().getDefaultNum(mContext, contactId);
				} catch (RuntimeException e) {
					Log.e(TAG, "default number of contact " + contactId, e);
				}
				mDefaults.putIfAbsent(contactId, (contact == null) ? NO_DEFAULT : contact);
			}
			mMainThreadHandler.sendEmptyMessage(MESSAGE_NUMBERS_LOADED);
			return true;
		}
	}
}
