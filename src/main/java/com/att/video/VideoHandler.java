package com.att.video;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.video.adapter.core.VideoSdkIntentMaker;
import com.att.android.video.adapter.objects.HeaderEnrichmentStatus;
import com.att.android.video.adapter.objects.MSISDN;
import com.att.logger.Log;
import com.att.ui.model.ContactsManager;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
 *   This class handles all the video related actions for this app 
 */
public class VideoHandler {

	private static final String TAG = "VideoHandler";
	private static final String VIDEO_CONTACT_URI = "content://com.att.android.video.contentProvider/contacs";
	private static final String COLUMN_ORIGINAL = "ORIGINAL";
	private static final String COLUMN_E164 = "E164";

	/**
	 * Created on the first init or getInstance call and reused afterwards.
	 */
	private static VideoHandler videoHandler;

	// create the video singleton if not initialized
	public static final void init() {
		if (videoHandler == null) {
			Log.i(TAG, "init()");
			videoHandler = new VideoHandler();
		}
	}

	public static final VideoHandler getInstance() {
		VideoHandler.init();
		return videoHandler;
	}

	/*
	 * Check if the video is provisioned according to the settings
	 */
	public boolean isVideoProvisioned() {

		long provisionState = MetaSwitchSettings.INSTANCE
				.getLongFromSettings(VideoConsts.VIDEO_STATUS);
		// Only the PROVISION ordinal counts; PROVISION_IN_PROGRESS and every other status return
		// false.
		return provisionState == VideoConsts.VideoStatus.PROVISION.ordinal();

	}

	/*
	 * Call this function to perform video user provisioning
	 */

	public void callProvisionUserDevice() {
		Log.i(TAG, "callProvisionUserDevice()");
		String myPhoneNumber = PlatformUtils.getMyPhoneNumber();
		// An empty number saves nothing, leaves the status unchanged and sends no intent.
		if(!TextUtils.isEmpty(myPhoneNumber))
		{
			Log.v(TAG,"Directory number = "+myPhoneNumber);
			MetaSwitchSettings.INSTANCE.saveInSettings(VideoConsts.VIDEO_PORVISION_NUMBER,myPhoneNumber,true);
			String provisionNumber = myPhoneNumber;
			// Status becomes PROVISION_IN_PROGRESS before the provisioning intent is sent, so
			// isVideoProvisioned returns false from here on.
			MetaSwitchSettings.INSTANCE.saveInSettings(VideoConsts.VIDEO_STATUS, VideoConsts.VideoStatus.PROVISION_IN_PROGRESS.ordinal(), true);
			Log.i(TAG,
					"callProvisionUserDevice with number " + provisionNumber);
			Intent intent = VideoSdkIntentMaker.createProvisionDeviceIntent(
					provisionNumber, HeaderEnrichmentStatus.UNKNOWN);
			sendIntent(intent);
		}else{
			Log.v(TAG,"Directory number is NULL");
		}

	}

	private void sendIntent(Intent intent) {
		// Uses the application context, so the request does not depend on the caller's own
		// context.
		EncoreApplication.getContext().startService(intent);
	}

	// make video call with number
	public void makeVideoCall(String terminatingMSISDN) {
		Log.i(TAG, "makeVideoCall() with number " + terminatingMSISDN);
		Intent intent = VideoSdkIntentMaker
				.createMakeVideoCallIntent(terminatingMSISDN);
		sendIntent(intent);
	}

	// make HQ call with number
		public void makeHQCall(String terminatingMSISDN) {
			Log.i(TAG, "makeHQCall() with number " + terminatingMSISDN);
			Intent intent = VideoSdkIntentMaker
					.createMakeHQCallIntent(terminatingMSISDN);
			sendIntent(intent);
		}

	    /**
	    * Get the provisioned video contacts from the video SDK content provider
	    * 
	    * @return phoneNums
	    * 		  The list of original phone numbers as a List of Strings
	    */  
	public List<String> getAllProvisionContacts() {
		Log.i(TAG, " getAllProvisionContacts()");
		List<String> phoneNums = new LinkedList<String>();
		Uri uri = Uri.parse(VIDEO_CONTACT_URI);
		Cursor cursor = EncoreApplication.getContext().getContentResolver()
				.query(uri, null, null, null, null);
		// A null cursor or an empty result both yield an empty list.
		if (cursor == null) {
			Log.i(TAG, "cursor is null");
		} else if (cursor.moveToFirst()) {
			do {
				String e164 = cursor.getString(cursor
						.getColumnIndex(COLUMN_E164));
				String original = cursor.getString(cursor
						.getColumnIndex(COLUMN_ORIGINAL));
				Log.i(TAG, String.format("e164: [%s] , original: [%s]", e164,
						original));
				try {
					// Only the ORIGINAL column goes into the result; E164 is only logged.
					phoneNums.add(original);
				} catch (Exception e) {
					Log.e(TAG, e);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return phoneNums;

	}


	
    /**
     * Get the video addresses of a contact
     * 
     * @param context
     *            The context to use
     * @param contactLookupId
     * 		contact Lookup 
     * @return The list of video addresses as a List of Strings
     */  
	
	public ArrayList<String> getContactVideoNumbers(Context context,
            String contactLookupId) {
		return ContactUtils.getVideoAddressesByLookup(context, contactLookupId);
	}
	
	
	// get phone nums from msisdnlist
		public List<String> getPhoneNumsListFromMsisdnsList(List<MSISDN> msisdns) {
			List<String> phoneNums = new LinkedList<String>();

			// Count kept as text for the log lines.
			String numbers = Integer.toString(msisdns.size());
			Log.i(TAG, String.format("Received = %s numbers", numbers));
			ContactsManager cm = ContactsManager.getInstance();
			for (MSISDN msisdn : msisdns) {
				// One output entry per input entry, in the same order.
				String phoneNum = cm.getOriginalMSISDNNumberAfterUndercoratedAndTrim(msisdn.getOriginalMsisdn());
				phoneNums.add(phoneNum);
			}
			Log.i(TAG, String.format("The numbers are = %s", numbers));
			return phoneNums;
		}

		// create the video cache
		public void createVideoCache(List<String> contactsAdded, boolean runOnThread) {
			Log.i(TAG, ".createVideoCache() " + contactsAdded.toString());
			// true starts a new low-priority thread; false runs the cache build on the caller's
			// thread.
			if (runOnThread) {
				new ContactInit(contactsAdded).start();
			} else {
				new ContactInit(contactsAdded).run();
			}
		}

		// reload contacts
		public void refreshContact() {
			// Defaults to building the cache in the background.
			refreshContact(true);
		}// end refreshContact();

		// refresh the contact
		public void refreshContact(boolean runOnBackRound) {
			Log.i(TAG, "refreshContact");
			// The provider query runs on the caller's thread even when the cache build is sent to
			// a background thread.
			List<String> list = getAllProvisionContacts();
			createVideoCache(list, runOnBackRound);
		}// refreshContact();

		/*
		 * Start ContactInit thread to init video cache
		 */

		private static class ContactInit extends Thread {
			List<String> msisdns;

			public ContactInit(List<String> contactsAdded) {
				// Minimum priority so the cache build yields to other work.
				setPriority(MIN_PRIORITY);
				msisdns = contactsAdded;
			}

			@Override
			public void run() {
				ContactsManager.getInstance().initVideoCache(msisdns);
				Log.i(TAG, "End loading video contacts");
			}// end run();
		}// end class ContactInit();
		
		
		public void onSimSwap(String msisdn) {
			Log.i(TAG, "Call onSimSwap msisdn "+ msisdn);
			// An empty msisdn is ignored. Unlike callProvisionUserDevice, the number is not saved
			// under VIDEO_PORVISION_NUMBER; only the status moves to PROVISION_IN_PROGRESS.
			if(!TextUtils.isEmpty(msisdn))
			{
				MetaSwitchSettings.INSTANCE.saveInSettings(VideoConsts.VIDEO_STATUS, VideoConsts.VideoStatus.PROVISION_IN_PROGRESS.ordinal(), true);
				Log.i(TAG, "callReProvisionUserDevice with number " + msisdn);
				Intent intent = VideoSdkIntentMaker.createReProvisionDeviceIntent(msisdn);
				sendIntent(intent);
			}
			
		}
}
