/*
 * Declares the calls that screens use to open activities outside the app. Many methods come in
 * pairs that differ by a request code: the WithResult forms take one for the result of the started
 * activity. insertNewContact also takes a request code without that suffix.
 */
package com.att.appservices.interfaces;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts the platform's activities (dialer, contacts, calendar, browser, market, media pickers,
 * device settings) on behalf of the screens. Each boolean method tells whether the activity was
 * dispatched.
 */
public interface PlatformActivitiesFacade {

	boolean openContactInfoWithResult(Context activityContext, Uri contactLookupUri, int requestCode);

	boolean insertNewContactWithResult(Context activityContext, String phoneNumber, int requestCode);

	boolean callContact(Context activityContext, CharSequence phoneNumber);

	boolean callContactWithResult(Context activityContext, String phoneNumber, int requestCode);

	boolean openDialerWithResult(Context activityContext, int requestCode);

	boolean openDialer(Context activityContext);

	boolean callVoiceMail(Context activityContext);

	boolean callCustomerCare(Context activityContext);

	boolean callVoiceMailWithResult(Context activityContext, int requestCode);

	/**
	 * Takes a request code even though its name lacks WithResult, just like
	 * insertNewContactWithResult.
	 */
	boolean insertNewContact(Context activityContext, String phoneNumber, int requestCode);

	/**
	 * Takes the intent extras ready-made in a Bundle instead of a phone number and request code.
	 */
	boolean insertNewContact(Context activityContext, Bundle intentExtras);

	boolean editVcal(Context activityContext, String subject, String description, String location, long startTime, long endTime);

	boolean editContactWithResult(Context activityContext, Uri contactLookupUri, int requestCode);

	boolean editContact(Context activityContext, Uri contactLookupUri);

	boolean openInternetBrowser(Context context, Uri url);

	boolean openGooglePlayWithResult(Context context, String artifactId, int requestCode);

	/**
	 * This overload takes the media as a Uri; the next one takes it as a String path.
	 */
	boolean openMediaPlayer(Context context, Uri musicPath, String mediaType);

	boolean openMediaPlayer(Context context, String musicPath, String mediaType);

	boolean openGooglePlay(Context context, String artifactId);

	boolean pickImageWithResult(Context context, int requestCode);

	boolean pickAllWithResult(Context context, int requestCode);

	boolean pickVideoWithResult(Context context, int requestCode);

	boolean pickAudioWithResult(Context context, int requestCode);

	/**
	 * This method and the next one return void, so the caller cannot learn whether an activity was
	 * started.
	 */
	void startDeviceSettingsScreen(Context ctx);

	void openNativeContactPicker(Context ctx);
}
