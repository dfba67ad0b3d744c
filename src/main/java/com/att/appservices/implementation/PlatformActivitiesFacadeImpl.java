package com.att.appservices.implementation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.content.ContentEnhancer;
import com.att.mobile.android.forwardcapabilities.content.ContentEnhancer.MediaType;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.ContactUtils;

import java.io.File;

/**
 * Helper to manage activities which happen outside of the message app
 */
public class PlatformActivitiesFacadeImpl implements PlatformActivitiesFacade {

    private static final String TAG = PlatformActivitiesFacadeImpl.class.getSimpleName();

    /**
     * common utility accepting the activity context, request code and intent to use to start the activity.
     * Starts the activity with result.
     *
     * @param activityContext the activity context used to start activity for result
     * @param requestCode request code
     * @param intent the intent to use to start the activity
     * @return returns true if activity successfully started, false otherwise
     */
    private boolean startActivityForResult(final Context activityContext, final int requestCode, final Intent intent) {
        // Starts true and becomes false only in the catch, so a false return always means the
        // launch threw.
        boolean bActivityStarted = true;

        // Any exception counts as failure. This includes a ClassCastException when the context is
        // not an Activity and an ActivityNotFoundException when no app handles the intent.
        try {
            Log.i(TAG, "start external activity for result called from "
                    + activityContext.getClass().getSimpleName() + " with intent = " + intent);
            ((Activity) activityContext).startActivityForResult(intent, requestCode);
        } catch (final Exception ex) {
            Log.e(TAG, ex);
            bActivityStarted = false;
        }

        return bActivityStarted;
    }

    /**
     * common utility accepting the activity context and intent to use to start the activity.
     * Starts the activity without waiting for the result
     *
     * @param activityContext the activity context used to start activity
     * @param intent the intent to use to start the activity
     * @return returns true if activity successfully started, false otherwise
     */
    private boolean startActivity(final Context activityContext, final Intent intent) {
        // Same true-until-thrown rule as the for-result helper. No cast to Activity is made here,
        // so any Context is accepted.
        boolean bActivityStarted = true;

        try {
            Log.i(TAG, "start external activity called from "
                    + activityContext.getClass().getSimpleName() + " with intent = " + intent);
            activityContext.startActivity(intent);
        } catch (final Exception ex) {
            Log.e(TAG, ex);
            bActivityStarted = false;
        }

        return bActivityStarted;
    }

    /**
     * helper method to get the voicemail number - the value is acquired from the carrier by the
     * telephony manager
     * @param context - the context used to acquire system service from
     * @return voicemail number
     */
    private String getVoiceMailNumber(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier may supply no number, so the result can be null or empty.
        final String number = tm.getVoiceMailNumber();

        // This only logs. The null or empty value is still returned, and callers must check it
        // themselves.
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "cannot extract voicemail number from telephony manager");
        }
        return number;
    }

    /**
     * return an intent that can be used for opening the Google play with a given artifact id.
     * @return Intent to launch Google play Activity
     */
    private Intent getIntentForMarket(final String artifactId) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this intent be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + artifactId));

        return intent;
    }

    /**
     * helper method to get an insert contact intent
     *
     * @param phoneNumberOrEmail the phone number or email address the contact will contain
     * @return the intent to launch for adding a new contact
     */
    private Intent getIntentForInsertContact(final String phoneNumberOrEmail) {
        // Inserting into the contacts directory opens the contacts app's new-contact editor.
        final Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);

        // The value goes to exactly one field: the email field when ContactUtils classifies it as
        // an email, and the phone field for anything else.
        if (ContactUtils.isEmail(phoneNumberOrEmail)) {
            intent.putExtra(Insert.EMAIL, phoneNumberOrEmail);
        } else {
            intent.putExtra(Insert.PHONE, phoneNumberOrEmail);
        }

        return intent;
    }

    /**
     * launches the device contact manager to open a contact with given contactLookupUri and returns
     * a result on complete
     *
     * @param activityContext the context used to start activity with result
     * @param contactLookupUri the contact uri to open
     * @param requestCode refers the code given to request
     * @return returns true if contact dispatched successfully and will be open, false otherwise.
     */
    @Override
    public boolean openContactInfoWithResult(final Context activityContext, final Uri contactLookupUri,
    		final int requestCode) {
    	// ACTION_VIEW on the lookup URI opens the contact card in whichever app handles it.
    	final Intent intent = new Intent(Intent.ACTION_VIEW, contactLookupUri);

    	return startActivityForResult(activityContext, requestCode, intent);
    }

    /**
     * launches the native add contact screen with the given number or email and returns
     * a result on complete
     *
     * @param activityContext the context used to start activity with result
     * @param phoneNumber the phone number or email to be inserted
     * @param reqeustCode refers the code given to request
     * @return returns true if the add contact screen was dispatched successfully, false otherwise.
     */
    @Override
    public boolean insertNewContactWithResult(final Context activityContext, final String phoneNumber,
    		final int reqeustCode) {
        // Despite its name, phoneNumber may hold an email address; getIntentForInsertContact picks
        // the matching field.
        final Intent intent = getIntentForInsertContact(phoneNumber);

        return startActivityForResult(activityContext, reqeustCode, intent);
    }

    /**
     * call a given contact
     *
     * @param activityContext the context used to start activity
     * @param phoneNumber the phone number to call
     *
     * @return a boolean value to indicate if the call has been initiated and was not interrupted
     */
    @Override
    public boolean callContact(final Context activityContext, final CharSequence phoneNumber) {
    	// ACTION_CALL places the call at once and needs the call permission. A SecurityException
    	// is caught by startActivity and reported as false. phoneNumber is not checked here, so
    	// null is concatenated as the text "null".
    	final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

    	return startActivity(activityContext, intent);
    }

    /**
     * Calling the phone number thru Intent
     *
     * @param phoneNumber The phone number to call to
     * @param activityContext The context
     *
     * @param requestCode the code used to identify the startActivityForResult
     * @return true if supported, otherwise false.
     */
    @Override
    public boolean callContactWithResult(final Context activityContext, final String phoneNumber, final int requestCode) {
        // Stays false when the number is null or empty, and in that case no intent is built.
        boolean result = false;
        if (TextUtils.isEmpty(phoneNumber)) {
        	Log.e(TAG, "callContactWithResult() - The given phone number string is NULL or empty");
        } else {
            final Intent intent = new Intent(
                    Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            result = startActivityForResult(activityContext, requestCode, intent);
        }

        return result;
    }

    /**
     * open the dialer
     * @param activityContext the context used to start activity
     * @return a boolean value to indicate if the dialer has started
     */
    @Override
    public boolean openDialerWithResult(final Context activityContext, int requestCode) {
        // ACTION_DIAL with no data opens the dialer with an empty number. It needs no call
        // permission.
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_DIAL);

        return startActivityForResult(activityContext, requestCode, intent);
    }

    /**
     * open the dialer
     * @param activityContext the context used to start activity
     * @return a boolean value to indicate if the dialer has started
     */
    @Override
    public boolean openDialer(final Context activityContext) {
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_DIAL);

        return startActivity(activityContext,intent);
    }

    /**
     * Returns false without launching anything when the carrier gives no voicemail number.
     */
    @Override
    public boolean callVoiceMail(final Context activityContext) {
        final String number = getVoiceMailNumber(activityContext);

        return ((TextUtils.isEmpty(number) == true) ? false : callContact(activityContext, number));
    }

    /**
     * Goes through callContact, so the call is placed directly rather than shown in the dialer.
     */
    @Override
    public boolean callCustomerCare(final Context activityContext) {
        final String customerCareNumber = "611";

        return callContact(activityContext, customerCareNumber);
    }

    /**
     * The empty check is repeated inside callContactWithResult; both paths return false for a
     * missing number.
     */
    @Override
    public boolean callVoiceMailWithResult(final Context activityContext, final int requestCode) {
        final String number = getVoiceMailNumber(activityContext);

        return ((TextUtils.isEmpty(number) == true)? false :
            callContactWithResult(activityContext, number, requestCode));
    }

    /**
     * Launch native add contact Activity.
     * @param phoneNumber the phone number which will be populated to the new contact
     * @return true if the add contact screen was dispatched
     */
    @Override
    public boolean insertNewContact(final Context activityContext, final String phoneNumber,
            final int requestCode) {
        // Although the name has no WithResult suffix, this starts for result. The context must be
        // an Activity, and requestCode comes back in onActivityResult.
        final Intent intent = getIntentForInsertContact(phoneNumber);

        return startActivityForResult(activityContext, requestCode, intent);
    }

    /**
     * Launch native add contact Activity.
     *
     * @param activityContext the context used to start activity
     * @param intentExtras Extras we want to add to our intent
     * @return a boolean to indicate if the we are able to add a new contact when the call returns
     */
    @Override
    public boolean insertNewContact(final Context activityContext, final Bundle intentExtras) {
        // The bundle's entries are copied onto the intent. Keys such as Insert.PHONE or
        // Insert.EMAIL prefill the editor.
        final Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);

        intent.putExtras(intentExtras);

        return startActivity(activityContext, intent);
    }

    /**
     * Launch native calendar event Activity. in EDIT mode
     * Launch the native calendar Activity in Edit mode by passing the required parameters
     *
     * @param activityContext the context used to start activity
     * @param mSubject Name for the event
     * @param mDescription Description of the event
     * @param mLocation location of the event
     * @param mStartTime start time of the event
     * @param mEndTime   end time of the event
     * @return a boolean to indicate if the we are able to add a v cal entry when the call returns
     */
    @Override
    public boolean editVcal(final Context activityContext, final String mSubject, final String mDescription, final String mLocation,
            final long mStartTime, final long mEndTime) {

        final Intent intent = new Intent(Intent.ACTION_EDIT);

        // The MIME type alone selects the event editor; no data URI is set.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(Events.TITLE, mSubject);
        intent.putExtra(Events.DESCRIPTION, mDescription);
        intent.putExtra(Events.EVENT_LOCATION, mLocation);
        // "beginTime" and "endTime" are the extra names the calendar editor reads. Their values
        // are milliseconds since the epoch.
        intent.putExtra("beginTime", mStartTime);
        intent.putExtra("endTime", mEndTime);

        return startActivity(activityContext,intent);
    }

    /**
     * edit a given contact
     *
     * @param activityContext the context used to start activity
     * @param contactLookupUri the uri of the contact to edit
     */
    @Override
    public boolean editContactWithResult(final Context activityContext, final Uri contactLookupUri,
    		final int requestCode) {
        final Intent intent =
           new Intent(Intent.ACTION_EDIT, contactLookupUri);

        return startActivityForResult(activityContext, requestCode, intent);
    }

    /**
     * edit a given contact
     *
     * @param activityContext the context used to start activity
     * @param contactLookupUri the uri of the contact to edit
     */
    @Override
    public boolean editContact(final Context activityContext, final Uri contactLookupUri) {
        final Intent intent =
          new Intent(Intent.ACTION_EDIT, contactLookupUri);

        return startActivity(activityContext, intent);
    }

    /**
     * Launch the native Internet Browser
     *
     * @param context the context
     * @param url The URL to open in the native internet browser
     * @return true on success ,else false
     */
    @Override
    public boolean openInternetBrowser(final Context context, final Uri url) {
    	final Intent intent = new Intent(Intent.ACTION_VIEW , url);

    	return startActivity(context, intent);
    }

    /**
     * Launch Google Play for the given application and return a result
     *
     * @param context the context
     * @param artifactId the artifact id for application to open at Google Play
     * @return true on success ,else false
     */
    @Override
    public boolean openGooglePlayWithResult(final Context context,
    		final String artifactId , final int requestCode) {
    	final Intent intent = getIntentForMarket(artifactId);

    	return startActivityForResult(context, requestCode, intent);
    }

    /*
     * Android media player
     *
     * @param Context the context
     * @param musicPath data URI for the media player
     * @param mediaType type of file player will open
     * @return true on successful launch, false otherwise
     */
    @Override
    public boolean openMediaPlayer(final Context context, final Uri musicPath,
    		final String mediaType) {
        // Unlike the shared helpers, only ActivityNotFoundException is caught. Other exceptions
        // from startActivity reach the caller.
        boolean result = true;
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // setDataAndType is needed because setData and setType each clear the other.
        intent.setDataAndType(musicPath, mediaType);
        try {
            Log.i(TAG, "start external activity called from "
                    + context.getClass().getSimpleName() + " with intent = " + intent);
            context.startActivity(intent);
        } catch (final android.content.ActivityNotFoundException exception) {
        	Log.e(TAG, exception);
            result = false;
        }

        return result;
    }

    /*
     * Android media player
     *
     * @param Context the context
     * @param musicPath file path for the media player
     * @param mediaType type of file player will open
     * @return true on successful launch, false otherwise
     */
    @Override
    public boolean openMediaPlayer(final Context context, final String musicPath,
            final String mediaType) {
        boolean result = true;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final File fileToPlay = new File(musicPath);

        intent.setDataAndType(Uri.fromFile(fileToPlay), mediaType);
        try {
            Log.i(TAG, "start external activity called from "
                    + context.getClass().getSimpleName() + " with intent = " + intent);
            context.startActivity(intent);
        } catch (final android.content.ActivityNotFoundException exception) {
            Log.e(TAG, exception);
            result = false;
        }

        return result;
    }

    /**
     * Launch Google Play for the given application
     *
     * @param context the context
     * @param artifactId the artifact id for application to open at Google Play
     * @return true on success ,else false
     */
    @Override
    public boolean openGooglePlay(final Context context, final String artifactId) {
    	final Intent intent = getIntentForMarket(artifactId);

    	return startActivity(context, intent);
    }

    /**
     * Method to pick an  image from gallery or file system
     *
     * @param context - from caller screen
     *
     * @return true if external content picker was dispatched
     */
    @Override
    public boolean pickImageWithResult(final Context context, final int requestCode) {
        // ContentEnhancer builds the picker intent; the pick methods differ only in the MediaType
        // passed.
        final Intent intent = ContentEnhancer.getIntentForExternalContent(MediaType.IMAGE);

        return startActivityForResult(context, requestCode, intent);
    }

    @Override
    public boolean pickAllWithResult(final Context context, final int requestCode) {
        final Intent intent = ContentEnhancer.getIntentForExternalContent(MediaType.ALL);

        return startActivityForResult(context, requestCode, intent);
    }

    /**
     * select a video from the device's gallery for share
     *
     * @param context requesting the content picker
     * @param requestCode for onActivityResult()
     *
     * @return true if the intent was dispatched
     */
    @Override
    public boolean pickVideoWithResult(final Context context, final int requestCode) {
        final Intent intent = ContentEnhancer.getIntentForExternalContent(MediaType.VIDEO);

        return startActivityForResult(context, requestCode, intent);
    }

    /**
     * select an audio file from the device's file system for share
     *
     * @param context requesting the content picker
     * @param requestCode for onActivityResult()
     *
     * @return true if the intent was dispatched
     */
    @Override
    public boolean pickAudioWithResult(final Context context, final int requestCode) {
        final Intent intent = ContentEnhancer.getIntentForExternalContent(MediaType.AUDIO);

        return startActivityForResult(context, requestCode, intent);
    }

   @Override
   public void startDeviceSettingsScreen(Context ctx){

        Log.i(TAG,"starting DeviceSettingsScreen ");
        // Nothing is caught here, so a failed launch throws to the caller.
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        ctx.startActivity(intent);
      }

    @Override
    public void openNativeContactPicker(Context ctx)
    {

        //start contact picker.
        final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        // Only ActivityNotFoundException is handled. The context must be an Activity, or the cast
        // throws out of this method.
        try  {
            // request code under which the picked contact is returned
            ((Activity) ctx).startActivityForResult(contactPickerIntent, IRequestCodes.SELECT_EXISTING_CONTACT_RESULT);

                } catch (ActivityNotFoundException e) {
            	 // This method returns nothing, so the user is told through a short toast as well
            	 // as the log.
            	 Toast.makeText(ctx, "Native contact picker not found.", Toast.LENGTH_SHORT).show();
            	 Log.e(TAG, e);
        }


    }

}
