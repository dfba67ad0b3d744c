/*
 * Static helpers that connect the app's messages to the Android contacts provider. They resolve
 * addresses (phone numbers or emails) to contacts, build display names for senders and
 * conversation titles, and normalize numbers to a "+country" form. They also keep a custom
 * "default number" data row per contact, and rebuild caches after contacts change. Most helpers
 * query through the static context and resolver set in the static initializer. Several return open
 * cursors, some already on their first row and closed to null when empty; the caller must close
 * any cursor it gets back. Contact-change notifications pass through a debounce thread before
 * updateCache clears the ContactsManager cache and this class's sender cache.
 */
package com.att.ui.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.Contact;
import com.att.ui.data.Conversation;
import com.att.ui.model.ContactsManager;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.ThreadFilterTable;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.PlatformUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every method of this class is static, so its static fields (context, resolver, senderLookup, the
 * timer and the update flag) are shared by all callers and threads.
 */
public class ContactUtils {

	
	private static final String TAG = "ContactUtils";
	private static final String VIDEO_ACCOUNT_TYPE = "attVideo";
	private static final String VIDEO_MIME_TYPE = "vnd.android.cursor.item/attvideo.profile";
	public static final String VVM_WELCOME_SENDER = "Welcome to VVM";
	public static final String WITHHELD = "withheld";
	/**
	 * Set by updateCache before its worker thread starts and cleared by that thread once the
	 * caches are reset. ContactChangedTimer keeps sleeping while it is true, and updateCache
	 * returns at once while it is true, so two refreshes never overlap through this path.
	 */
	private static boolean isUpdateCacheRuning = false;
	public static final String ME_PREFIX = "Me:";
	public static final String PRIVATE_NUMBER_PREFIX = "Pr:";
	public static final String PRIVATE_NUMBER = "Private Number";
	private static Pattern getEmailFromAddrPattern = Pattern
			.compile("<([^>]*)>");
	/**
	 * Captures the run of digits in front of '@' followed by one of the gateway domains. The digit
	 * group may be empty, because \d* also matches nothing.
	 */
	private static Pattern getPhoneFromAddrPattern = Pattern
			.compile("(\\d*)@(mms|sms|txt).att.net");
	/**
	 * Used with String.matches, so the whole string must consist of digits, '+', whitespace and
	 * '-'. For example "+1 555-1234" matches, and so does the empty string.
	 */
	public final static String REGEX_NUM = "([0-9+\\s\\-]*)$";
	/**
	 * Like REGEX_NUM, but also allows parentheses, so formatted numbers such as "(555) 123-4567"
	 * count as numbers rather than names.
	 */
	public final static String REGEX_NUM_FORMATTED = "([0-9\\s\\-()+]*)$";
	public final static String REGEX_EMAIL = "^.+@[^\\.].*\\.[a-z]{2,}$";
	/**
	 * Dash-separated North American layouts: "555-1234", "555-555-1234" and "1-555-555-1234" all
	 * match.
	 */
	public final static String REGEX_PHONE = "(\\d-)?(\\d{3}-)?\\d{3}-\\d{4}";
	private static final String[] PROJECTION_ID = { ContactsContract.Contacts._ID };
	private static final String[] PROJECTION_DISPLAY_NAME = { ContactsContract.Contacts.DISPLAY_NAME };
	private static final String STR_COMMA = ", ";
	private static final String STR_AND = " & ";
	private static final String STR_SPACE = " ";
	/**
	 * Section letters handed to AlphabetIndexer; '#' comes first and collects names that start
	 * with no letter from A to Z.
	 */
	private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Sorts ascending by the upper-cased display name, so the order ignores letter case.
	 */
	private static final String SORTORDER_DISPLAY_NAME_DESC = "Upper(display_name) asc";
	static private Context context;
	static private ContentResolver resolver;
	/**
	 * Count of trailing characters that getContactByLookupAndPhone compares; see
	 * NUMBER_OF_CHARS_TO_SEND_MS, which is the one that method uses.
	 */
	public static final int NUMBER_OF_CHARS_TO_COMAPRE_CONTACT = 9;
	/**
	 * getContactByLookupAndPhone matches stored numbers on the last 10 characters of the address,
	 * so "+15551234567" and "5551234567" compare equal.
	 */
	public static final int NUMBER_OF_CHARS_TO_SEND_MS = 10;

	// Sender name cache
	private static Map<Long, FormattedSender> senderLookup = new Hashtable<Long, FormattedSender>();

	// No current contact Id is assigned with this id
	public static final long NON_EXISTING_CONTACT_ID = -1L;

	/**
	 * Debounces contact-change notifications. Being synchronized, it can never create two timers
	 * at once. A new timer starts only when none exists or the last one has finished (isRunning
	 * false). Calls that arrive while a timer is waiting are absorbed, so a burst of changes leads
	 * to a single updateCache call about 15 seconds after the first.
	 */
	public static synchronized void contactChanged(){

		if(contactChangedTimer==null || !contactChangedTimer.isRunning()){
			Log.i("contactChangedTimer", "ContactChanged point check2");
			contactChangedTimer = new ContactChangedTimer();
			contactChangedTimer.start();
		}

	}

	/**
	 * Waits at least one 15-second sleep, and keeps waiting in 15-second steps while a cache
	 * update is running, then triggers updateCache once and reports itself finished.
	 */
	private static class ContactChangedTimer extends Thread{

		/**
		 * Only true before the first sleep, so the loop always sleeps at least once. It is read
		 * and written only by this thread.
		 */
		private boolean isRunningInternal = false;
		/**
		 * Read by contactChanged from other threads, hence volatile. It starts true, so a timer
		 * that has been constructed but not yet scheduled already counts as running and blocks a
		 * second timer.
		 */
		private volatile boolean isRunningExternal = true;

		/**
		 * Constructor
		 */
		public ContactChangedTimer() {
			super("ContactChangedTimer");
		}

		@Override
		public void run(){

			isRunningInternal = true;

			// The first pass always runs because isRunningInternal is true. Later passes run only
			// while another updateCache worker is still resetting caches.
			while(isRunningInternal || isUpdateCacheRuning){
				Log.i("contactChangedTimer", "ContactChangedTimer point  go to sleep  ");
				isRunningExternal = true;
				isRunningInternal = false;
				try {
					// An interrupt is swallowed: it only ends this sleep early, and the loop
					// condition is checked again.
					Thread.sleep(15000L);
				} catch (InterruptedException e) {

				}
				Log.i("contactChangedTimer", "ContactChangedTimer point  wake up  ");
			}

			Log.i("contactChangedTimer", "ContactChangedTimer point lets run some update  ");
			// Runs on this timer thread; updateCache itself starts another low-priority thread for
			// the actual reset.
			ContactUtils.updateCache();
			// Once this is false, the next contactChanged call creates a fresh timer instead of
			// relying on this finished one.
			isRunningExternal = false;
			isRunningInternal = false;

		}

		public boolean isRunning(){

			return isRunningExternal;

		}

	}

	private static ContactChangedTimer contactChangedTimer;


	/**
	 * Gets a phone number based on the multi media type passed.
	 * @param context Context
	 * @param contactId long id
	 * @param messageType int message type
	 * @return String phone number
	 */
	public static String getContactPhoneNumberByMessageType(

			Context context,
			long contactId,
			int messageType) {

		// Stays null for any message type other than 2 or 3, and when the contact has no number of
		// the chosen type.
		String phoneNumber = null;

		switch (messageType)
		{
		// Type 2 (logged as a voice message) prefers the contact's pager-type number and falls
		// back to its mobile number.
		case 2:

			phoneNumber = getContactPhoneNumberByPhoneType(context, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
			Log.d("getContactPhoneNumberByMessageType", "VoiceMessage (pager) phone number = " + phoneNumber);

			if (phoneNumber == null){
				//If not set\provisioned - fallback to the mobile number 
				phoneNumber = getContactPhoneNumberByPhoneType(context, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				Log.d("getContactPhoneNumberByMessageType", "VoiceMessage (fallback mobile) phone number = " + phoneNumber);
			}
			break;
		// Type 3 (logged as SMS) uses only the mobile number, with no fallback.
		case 3:
			phoneNumber = getContactPhoneNumberByPhoneType(context, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			Log.d("getContactPhoneNumberByMessageType", "SMS (mobile) phone number = " + phoneNumber);
			break;

		default:
			break;
		}

		return phoneNumber;
	}

	/**
	 * Gets a phone number based on the phone type.
	 * @param context Context
	 * @param contactId long id
	 * @param phoneType int phone type
	 * @return String phone number
	 */
	public static String getContactPhoneNumberByPhoneType(

			Context context,
			long contactId,
			int phoneType) {

		String phoneNumber = null;

		// Both values are bound as arguments. Only the first matching row in provider order is
		// used, so a contact with two mobile numbers yields whichever row the provider returns
		// first.
		String whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
		String contactIdString = String.valueOf(contactId);
		String phoneTypeString = String.valueOf(phoneType);
		String[] selectionArgs = {contactIdString, phoneTypeString};

		Cursor cursor = context.getContentResolver().query(

				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				whereClause,
				selectionArgs,
				null);

		if (cursor != null){
			try{
				// An empty result leaves phoneNumber null; the cursor is closed in every case by
				// the finally block.
				if (cursor.moveToFirst()){

					int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					phoneNumber = cursor.getString(columnIndex);
				}
			}
			finally{
				cursor.close();
			}
		}

		return phoneNumber;
	}

	/**
	 * Get a resolved name
	 * @param context Context
	 * @param contactLookup contact lookup
	 * @param rawNumber raw number
	 * @return String resolved name
	 */
	public static String getResolvedContactName(

			Context context,
			String contactLookup,
			String rawNumber){

		// Starts from the raw number, so the caller gets the number back when the lookup key or
		// number is empty or no data row matches.
		String resolvedName = rawNumber;

		// Matches the raw number against the numbers stored under this lookup key, comparing their
		// last 10 characters; see getContactByLookupAndPhone.
		Contact contact = getContactByLookupAndPhone(contactLookup, rawNumber);

		if (contact != null){
			resolvedName = contact.displayName;
		}

		return resolvedName;
	}

	/**
	 * Get a resolved number
	 * @param context Context
	 * @param rawNumber raw number
	 * @param messageType int message type
	 * @return String resolved number
	 */
	public static String getResolvedPhoneNumber(

			Context context,
			String rawNumber,
			int messageType){

		String resolvedNumber = null;

		// Finds the contact that owns rawNumber, then takes that contact's number for the message
		// type. Without a matching contact, or a number of that type, the raw number is returned
		// unchanged.
		Contact contact = ContactsManager.getInstance().lookupContactByPhone(context, rawNumber, false);
		if (contact != null){
			resolvedNumber = getContactPhoneNumberByMessageType(context, contact.contactId, messageType);
		}

		if (resolvedNumber == null){
			resolvedNumber = rawNumber;
		}

		return resolvedNumber;
	}

	/**
	 * Return the raw number either as an email or stripped version of the number
	 * @param rawNumber new raw number
	 * @return String sanitized raw number
	 */
	public static String getUndecoratedPhoneNumber(String rawNumber){

		// Null or empty input returns "", never null.
		String result = "";
		String finalResult = "";
		if (!TextUtils.isEmpty(rawNumber)) {
			// Emails are only trimmed; everything else loses its separators and is normalized by
			// convertNumberToE164.
			if(isEmail(rawNumber)){
				finalResult = rawNumber.trim();
			}
			else{
				// Removes parentheses, dots, dashes, whitespace and commas. For example "(555)
				// 123-4567" becomes "5551234567", which convertNumberToE164 then turns into
				// "+15551234567".
				result = rawNumber.replaceAll("[\\(\\)\\.\\-\\s,]","");
				finalResult = convertNumberToE164(result);
			}
		}
		return finalResult;

	}

	/**
	 * Normalizes with getUndecoratedPhoneNumber, removes every occurrence of "+1", then drops all
	 * non-digits. For example "(555) 123-4567" becomes "+15551234567" and then "5551234567". An
	 * email input ends up as just the digits it contains.
	 */
	public static String replaceAllCharacterToDigit(String in_in) {

		String in = getUndecoratedPhoneNumber(in_in);
		in = in.replace("+1","");
		in = in.replaceAll("\\D","");
		return in;
	}

	/**
	 * replaceAll removes every dash in one pass, so the recursive call finds none and returns at
	 * once. Null input throws.
	 */
	public static String removeDashes(String in){

		if(in.contains("-")){

			in =  in.replaceAll("-", "");
			in =   removeDashes(in);
		}
		return in;
	}

	/**
	 * Return a vector name from a message
	 * @param Context ctxt 
	 * @param IUMessage message
	 * @return Vector<String> vector list of names
	 */
	public static Vector<String> getVNamesFromMessage(Context ctxt, IUMessage m){

		// Participants are the recipients plus the sender when the sender is not already among
		// them.
		Vector<String> participants = new Vector<String>(m.recipients);
		if (!participants.contains(m.getSender()))
			participants.add(m.getSender());

		Vector<String> names = new Vector<String>();
		Contact c;

		for (String s : participants){

			// Entries carrying the "Me:" prefix stand for the local user and add no name.
			if (!s.startsWith(ME_PREFIX)){
				if (s.matches(REGEX_EMAIL))
					c = ContactsManager.getInstance().lookupContactByEmail(ctxt, s);
				else
					c = ContactsManager.getInstance().lookupContactByPhone(ctxt, s, false);

				// An address can map to several contacts chained through next; every name in the
				// chain is added, so one address can add several names. Addresses with no contact
				// add nothing.
				if (c!=null){
					names.add(c.displayName);

					Contact tempContact = c.next;

					while(tempContact != null){

						names.add(tempContact.displayName);
						tempContact = tempContact.next;
					}

				}

			}

		}

		return names;
	}

	/**
	 * Returns a formatted sender name
	 * @param ctxt Context
	 * @param lookup lookup String 
	 * @param msg IUMesssage object
	 * @param isGroup boolean group message
	 * @return FormattedSender object
	 */
	public static FormattedSender getFormattedSenderName(Context ctxt, String lookup, IUMessage msg, boolean isGroup){

		// Delegates using the message's sender and its outgoing flag.
		return getFormattedSenderName(ctxt, lookup, isGroup, msg.getSender(),msg.isOutgoingDirection());

	}

	/**
	 * Returns a formatted sender name
	 * @param ctxt Context
	 * @param lookup lookup String
	 * @param isGroup grup indicator
	 * @param sender senders name
	 * @param isOutgoingDirection outgoing flag
	 * @return FormattedSender object
	 */
	public static FormattedSender getFormattedSenderName(Context ctxt, String lookup, boolean isGroup, String sender, boolean isOutgoingDirection){


		// Decides by direction first: outgoing messages show the localized "me" label whatever the
		// sender is. Then come private senders ("Pr:" prefix or empty), then a contact match, and
		// finally the sender formatted as a phone number. The sender must not be null, because
		// startsWith runs before the empty check.
		FormattedSender ret = new FormattedSender();

		if(isOutgoingDirection){
			ret.name = ctxt.getString(R.string.senderMe);
		}
		else if (sender.startsWith(PRIVATE_NUMBER_PREFIX) || TextUtils.isEmpty(sender)) {
			ret.name = ctxt.getString(R.string.senderPrivate);
		} else {

			// On a match the helper fills name, type and displayName; on a miss only name is set
			// here, and type and displayName stay null.
			if (!findContactFormattedSenderName(ret, lookup, sender, isGroup))
				ret.name = Utils.formatPhoneNumberToString(sender);         
		}

		return ret;

	}

	/**
	 * Same result shape as getFormattedSenderName, but decides by the sender's prefix, without
	 * regard to case, instead of a direction flag. So "me:..." and "ME:..." both count as the
	 * local user.
	 */
	public static FormattedSender getFormattedName(Context ctxt, String lookup, String sender){


		FormattedSender ret = new FormattedSender();

		if(sender.toLowerCase().startsWith(ME_PREFIX.toLowerCase())){
			ret.name = ctxt.getString(R.string.senderMe);
		}
		else if (sender.toLowerCase().startsWith(PRIVATE_NUMBER_PREFIX.toLowerCase()) || TextUtils.isEmpty(sender)) {
			ret.name = ctxt.getString(R.string.senderPrivate);
		} else {
			// Uses the lookup-free overload, which goes to the message database whenever the
			// lookup is empty, group or not.
			if (!findContactFormattedSenderName(ret, lookup, sender))

				ret.name = Utils.formatPhoneNumberToString(sender);    

		}

		return ret;

	}

	/**
	 * Fills ret from the contact that owns rawNumber and returns true; returns false and leaves
	 * ret untouched when no contact matches. For a contact "John Smith" with given name "John" and
	 * a mobile number, the result is name "John", displayName "John Smith" and type "(Mobile)".
	 * The label comes from system resources.
	 */
	private static boolean findContactFormattedSenderName(FormattedSender ret, String lookup, String rawNumber, boolean isGroup) {

		Cursor cPhone = null;

		try{

			Contact contact;

			// Group messages without a lookup are resolved by phone number from the DB
			if(TextUtils.isEmpty(lookup) && isGroup){

				contact = ContactsManager.getInstance().lookupContactByPhoneFromDB(context, rawNumber);
			}
			else{

				// Turns a lookup key that may be stale into the one the provider currently
				// reports; the key is kept unchanged when no contact row comes back.
				lookup = refreshLookup(lookup);

				contact =  getContactByLookupAndPhone(lookup, rawNumber);
			}

			if (contact != null){

				ret.type = "(" + getPhoneTypeString(contact.phoneType) + ")";
				ret.displayName = contact.displayName;
				String displayName = contact.displayName; 

				// Reads the StructuredName row; the cursor is null for contact ids below 1 and is
				// closed in the finally block.
				cPhone = getContactNamesCursor(contact.contactId);

				if(cPhone != null && cPhone.moveToFirst()){
					String firstName = cPhone.getString(INDEX_CONTACT_NAMES_FIRST_NAME);
					// Prefers the given name, so a group list shows short names; the full display
					// name is used when no given name is stored.
					ret.name = !TextUtils.isEmpty(firstName) ? firstName : displayName;
					// A "name" made only of digits and phone punctuation (an unnamed contact) is
					// reformatted as a phone number.
					if(ret.name.matches(REGEX_NUM_FORMATTED)){
						ret.name = Utils.formatPhoneNumberToString(ret.name);
					}
				}else{
					ret.name = displayName.matches(REGEX_NUM_FORMATTED) ? Utils.formatPhoneNumberToString(displayName) : displayName;
				}

				Log.i(TAG, "find Sender Name : " + ret.toString());

				return true;
			}
			else
				return false;

		}finally{

			if (cPhone != null)
				cPhone.close();
		}

	}

	/**
	 * Same as the overload above except that any empty lookup, not only in groups, is resolved by
	 * number from the message database.
	 */
	private static boolean findContactFormattedSenderName(FormattedSender ret, String lookup, String rawNumber) {

		Cursor cPhone = null;

		try{

			Contact contact;

			if(TextUtils.isEmpty(lookup)){
				contact = ContactsManager.getInstance().lookupContactByPhoneFromDB(context, rawNumber);
			}
			else{

				// Refreshes the key before matching, because lookup keys stored with messages can
				// change when the provider re-aggregates contacts.
				lookup = refreshLookup(lookup);

				contact =  getContactByLookupAndPhone(lookup, rawNumber);
			}

			if (contact != null){

				ret.type = "(" + getPhoneTypeString(contact.phoneType) + ")";
				ret.displayName = contact.displayName;
				String displayName = contact.displayName; 

				cPhone = getContactNamesCursor(contact.contactId);

				if(cPhone != null && cPhone.moveToFirst()){
					String firstName = cPhone.getString(INDEX_CONTACT_NAMES_FIRST_NAME);
					ret.name = !TextUtils.isEmpty(firstName) ? firstName : displayName;
					if(ret.name.matches(REGEX_NUM_FORMATTED)){
						ret.name = Utils.formatPhoneNumberToString(ret.name);
					}
				}else{
					ret.name = displayName.matches(REGEX_NUM_FORMATTED) ? Utils.formatPhoneNumberToString(displayName) : displayName;
				}

				Log.i(TAG, "find Sender Name : " + ret.toString());

				return true;
			}
			else
				return false;

		}finally{

			if (cPhone != null)
				cPhone.close();
		}

	}

	/**
	 * Returns contacts that have at least one phone number, sorted by upper-cased display name.
	 * The cursor is not moved, and the caller must close it.
	 */
	public static Cursor getContactsWithPhones(Context context)
	{   
		final String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
		final String[] whereArgs = new String[]{String.valueOf(1)};

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
				null,
				where,
				whereArgs,
				SORTORDER_DISPLAY_NAME_DESC);

		return cursor;
	} 

	/**
	 * Returns the Contacts row for this id, already on its first row, or null when no such contact
	 * exists.
	 */
	public static Cursor getContactInfo(Context context, long id)
	{   
		final String where = ContactsContract.Contacts._ID + " = ?";
		final String[] whereArgs = new String[]{String.valueOf(id)};

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
				null,
				where,
				whereArgs,
				null);

		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	} 


	/**
	 * A malformed lookup can make the query throw; the exception is logged and treated like "not
	 * found", so callers only ever see a cursor on its first row or null.
	 */
	public static Cursor getContactInfo(Context context, String contactLookup)
	{   
		Cursor cursor = null;

		if (TextUtils.isEmpty(contactLookup)) {
			return null;
		}

		Uri lookupUri = getContactLookupUri(contactLookup);

		try {
			cursor = context.getContentResolver().query(lookupUri, 
					null,
					null,
					null,
					null);
		} catch (Exception e){
			Log.e(TAG, "getContactInfo error : ", e);
		}

		if (cursor == null) {
			return null;
		}


		if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}

		return cursor;
	}

	/**
	 * PhoneLookup matches loosely, so each candidate contact is checked against its own stored
	 * numbers. The cursor comes back parked on the first verified row, not necessarily row 0, so
	 * callers should read the current row rather than call moveToFirst. With no verified row it is
	 * closed and null is returned.
	 */
	public static Cursor getContactInfoByPhoneNumber(Context context,
			String phoneNum) {

		if (phoneNum == null || phoneNum.trim().length() == 0) {
			return null;
		}

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum));

		Cursor cur = context.getContentResolver().query(uri, null, null, null,
				null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					// getContactId reads the "_id" column, which in PhoneLookup rows is the
					// contact id.
					MutableStringIntArray phones = getContactPhoneTypesAndNumbers(context,
									getContactId(cur));
					if (containsPhone(phones, phoneNum))
						return cur;

				} while (cur.moveToNext());
				cur.close();
				cur = null;
			} else {
				cur.close();
				cur = null;
			}
		}

		return cur;

	}

	/**
	 * Resolves the lookup key to its contact row and, for phone addresses only, requires the
	 * contact to own that number. Email addresses are not checked. A null phoneNum is not an
	 * email, fails containsPhone, and so yields null.
	 */
	public static Cursor getContactInfoByLookup(Context context,
			String contactLookup, String phoneNum) {

		if (TextUtils.isEmpty(contactLookup)) {
			return null;
		}

		Cursor cur = null;

		Uri uri = getContactLookupUri(contactLookup);

		try {
			cur = context.getContentResolver().query(uri, null, null, null,
					null);
		} catch (Exception e) {
			Log.i(TAG, "getContactInfoByLookup exception : " + e.getMessage());
		}
		if (cur == null) {
			return null;
		}

		if (!cur.moveToFirst()) {
			cur.close();
			cur = null;
		} else {
			if (!isEmail(phoneNum)) {
				MutableStringIntArray phones = getContactPhoneTypesAndNumbers(context,
								getContactId(cur));
				if (!containsPhone(phones, phoneNum)) {
					cur.close();
					cur = null;
				}
			}

		}

		return cur;

	}

	public static Cursor getContactByPhoneNumber(Context context,
			String phoneNum) {

		// Unlike getContactInfoByPhoneNumber, this applies no ownership check and just returns the
		// first PhoneLookup row.
		return  lookupContactsFromNativeByPhone(context, phoneNum);

	}

	private static Cursor lookupContactsFromNativeByPhone(Context context,
			String phoneNum) {

		Cursor cur = null;

		if (phoneNum == null || phoneNum.trim().length() == 0) {
			return null;
		}

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum));

		cur = context.getContentResolver().query(uri, null, null, null,
				null);

		if (cur != null) {
			// Empty results are closed and turned into null, so a non-null return is always on its
			// first row.
			if (!cur.moveToFirst()) {
				cur.close();
				cur = null;
			}
		}

		return cur;
	}

	/**
	 * Uses PhoneNumberUtils.compare rather than string equality, so formatting differences between
	 * the stored and the given number do not stop a match. A null list, null number or empty
	 * number array gives false.
	 */
	public static boolean containsPhone(
			MutableStringIntArray phones, String phoneNum) {

		if (phones != null && phoneNum != null &&  !Utils.isArrayEmpty(phones.strArray)) {
			for (String tempPhone : phones.strArray) {

				if (tempPhone != null && PhoneNumberUtils.compare(tempPhone, phoneNum))
					return true;
			}
		}

		return false;
	}

	/**
	 * The cursor must be on a row and contain the display-name column; there is no -1 guard here
	 * as there is in getPhoneType.
	 */
	public static String getContactDisplayName(Cursor c) {
		final int columnIdx = c
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		return c.getString(columnIdx);
	}

	public static String getContactCompanyName(Cursor cur)
	{
		final int columnIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
		String result = cur.getString(columnIdx);

		return result;
	}   

	/**
	 * AlphabetIndexer assumes the cursor is sorted by the indexed column, so pass a cursor ordered
	 * by display name, such as getContactsWithPhones.
	 */
	public static SectionIndexer getDisplayNameSectionIndexer (Cursor c)
	{
		final int columnIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		return new AlphabetIndexer(c, columnIdx, ALPHABET);
	}    

	/**
	 * Uses system resources, so labels come from the framework strings. "Custom" is the text
	 * getTypeLabel returns for the custom type.
	 */
	public static String getPhoneTypeString(int type){

		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(Resources.getSystem(), type, "Custom").toString();
	}

	public static CharSequence getEmailTypeString(int type){

		return ContactsContract.CommonDataKinds.Email.getTypeLabel(Resources.getSystem(), type, "Custom");
	}

	/**
	 * Reads the generic "_id" column, so the meaning depends on the cursor: in Contacts or
	 * PhoneLookup rows it is the contact id, in Phone or Data rows it is the data row id.
	 */
	public static long getContactId(Cursor cur) {

		final int columnIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);

		long result = cur.getLong(columnIdx);

		return result;
	}

	public static String getContactLookup(Cursor cur){
		final int columnIdx = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		return cur.getString(columnIdx);
	}

	/**
	 * The id is a long concatenated into the selection. Returns an unpositioned cursor that the
	 * caller closes, or null when context is null.
	 */
	public static Cursor getContactPhones(Context context, long contactId, String[] projection)
	{
		Cursor c = null;

		if(context != null)
		{
			ContentResolver resolver = context.getContentResolver();
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

			String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId;

			c = resolver.query(uri, projection, where, null, null);
		}

		return c;
	}

	/**
	 * Queries the Contacts lookup URI, so the rows are contact rows, not phone data rows. A
	 * failing query is logged and gives null.
	 */
	public static Cursor getContactPhones(Context context, String contactLookup)
	{
		Cursor c = null;

		if(context != null)
		{
			ContentResolver resolver = context.getContentResolver();

			try {
				Uri uri = getContactLookupUri(contactLookup);

				c = resolver.query(uri, null, null, null, null);
			} catch (Exception e) {
				Log.i(TAG, "getContactPhones exception : " + e.getMessage());
			}


		}

		return c;
	}


	public static Cursor getContactPhones(Context context, long contactId)
	{
		return getContactPhones(context, contactId, null);
	}

	/**
	 * Column order must agree with NUMBER_INDEX, TYPE_INDEX and IS_PRIMARY_INDEX below, which read
	 * by position.
	 */
	private static final String[] mTypeProjection = new String[]{
		Phone.NUMBER,
		Phone.TYPE,
		Phone.IS_PRIMARY,
	};

	/**
	 * Returns only the types, aligned by index with the numbers that
	 * getContactPhoneTypesAndNumbers collects.
	 */
	public static int[] getContactPhoneTypes(Context context, long contactId){

		MutableStringIntArray phones = getContactPhoneTypesAndNumbers(context, contactId);

		return phones.intArray;
	}

	public static MutableStringIntArray getContactPhoneTypesAndNumbers(Context context, String contactLookup){
	  
	  // A lookup that cannot be resolved gives -1, and the id overload then returns its result
	  // without querying.
	  long contactId = getContactIdByLookup(contactLookup);
	  
	  return getContactPhoneTypesAndNumbers(context, contactId);
	}
	
	private static final int NUMBER_INDEX = 0;
	private static final int TYPE_INDEX = 1;
	private static final int IS_PRIMARY_INDEX = 2;

	/**
	 * Collects a contact's distinct phone numbers and their types into two index-aligned arrays,
	 * with primary numbers first. When the id is negative, or the contact has no phone rows, the
	 * arrays are left as MutableStringIntArray holds them by default.
	 */
	private static MutableStringIntArray getContactPhoneTypesAndNumbers(Context context, long contactId)
	{
		final MutableStringIntArray phoneTypes = new MutableStringIntArray();
		if(contactId >= 0)
		{		
			Cursor c = getContactPhones(context, contactId, mTypeProjection);
			if (c != null) {
				try {

					if (c.moveToFirst()) {
						Vector<Integer> types = new Vector<Integer>();
						Vector<String> phones = new Vector<String>();
						int index = 0;



						while (!c.isAfterLast()){

							int type = c.getInt(TYPE_INDEX);
							boolean isPrimary = c.getInt(IS_PRIMARY_INDEX) != 0;
							final String num = c.getString(NUMBER_INDEX);

							// Rows with an empty number are treated as duplicates and dropped.
							boolean similarExists = (num == null || num.length() == 0);

							if (!similarExists){
								for (int i = 0; i < phones.size(); i++){

									// A number counts as a duplicate only when an equal number
									// (per PhoneNumberUtils.compare) of the same type is already
									// kept; the same number under another type is kept.
									if (PhoneNumberUtils.compare(num, phones.get(i)) && (types.get(i) == type)){
										similarExists = true;
										break;
									}
								}
							}

							if (!similarExists){

								// index counts kept rows, so non-primary entries go to the end and
								// primary ones to the front. For rows A (mobile), B (home,
								// primary), C (work), the order becomes [A], then [B, A], then [B,
								// A, C]. If two rows are primary, the later one ends up first.
								if (isPrimary){
									types.insertElementAt(type, 0);
									phones.insertElementAt(num, 0);
									index++;
								}else{
									types.insertElementAt(type, index);
									phones.insertElementAt(num, index);
									index++;
								}
							}

							c.moveToNext();
						}

						// Unboxes the types into the int array in the same order as the numbers.
						phoneTypes.intArray = new int[types.size()];
						int i = 0;
						for (Integer integer : types){
							phoneTypes.intArray[i++] = integer;
						}

						phoneTypes.strArray = phones.toArray(new String[phones.size()]);
					}

				} finally {
					c.close();
				}
			}
		}

		return phoneTypes;
	}

	public static int getPhoneType(Cursor c)
	{
		int columnIdx = c.getColumnIndex(PhoneLookup.TYPE);

		// Returns -1 when the cursor has no "type" column, for example a Contacts row.
		return ((columnIdx < 0) ? -1 : c.getInt(columnIdx));
	}

	public static int getEmailType(Cursor c)
	{
		int columnIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

		return ((columnIdx < 0) ? -1 : c.getInt(columnIdx));
	}    

	public static String getPhoneLabel(Cursor c)
	{
		String result = "";

		if(c == null)
		{
			return result;
		}

		int columnIdx = c.getColumnIndex(PhoneLookup.LABEL);
		result = (columnIdx < 0) ? "" : c.getString(columnIdx);

		return result;
	}
	/**
	 * Gets email label from Email cursor
	 * @param c Email Cursor
	 * @return Email Label
	 */
	public static String getEmailLabel(Cursor c)
	{
		String result = "";

		if(c == null)
		{
			return result;
		}

		int columnIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
		result = (columnIdx < 0) ? "" : c.getString(columnIdx);

		return result;
	}

	public static String getPhoneNumber(Cursor cur)
	{
		int columnIdx = cur.getColumnIndex(PhoneLookup.NUMBER);
		String result = (columnIdx < 0) ? "" : cur.getString(columnIdx);

		return result;
	}

	/**
	 * Returned as the column's string form; "" when the column is absent.
	 */
	public static String getLastTimeContacted(Cursor cur)
	{
		int columnIdx = cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED);
		String result = (columnIdx < 0) ? "" : cur.getString(columnIdx);

		return result;
	}

	/**
	 * Extract the first word of the displayed name in case that the first name field is missing on group chat thread title
	 * 
	 * @param displayedName
	 *            Displayed name string
	 * @return first word of the displayed name
	 */
	public static String extractFirstNameFromDisplayName(String displayedName) {

		// For "Ann Lee" the result is "Ann". A string starting with a space, or having none, is
		// returned whole, because only a space after position 0 splits it.
		if (TextUtils.isEmpty(displayedName))
			return "";

		final int indexEmptySpace = displayedName.indexOf(' ');
		return indexEmptySpace > 0 ? displayedName.substring(0, indexEmptySpace) : displayedName;
	}
	/**
	 * Splits the trimmed display name on its first and second spaces into first, middle and last
	 * names, writing them into the contact. With one word only firstName is set, and with two
	 * words first and last. Names already on the contact are kept when the display name is empty.
	 */
	public static void extractNamesFromDisplayName(Contact inContact) {
		
		if (TextUtils.isEmpty(inContact.displayName))
			return;
		inContact.displayName = inContact.displayName.trim();
		final int indexFirst = inContact.displayName.indexOf(' ');
		if (indexFirst > 0)
		{
			inContact.firstName = inContact.displayName.substring(0, indexFirst);
			final int indexLast = inContact.displayName.indexOf(' ',indexFirst + 1);
			if (indexLast <= 0)
			{
				inContact.lastName = inContact.displayName.substring(indexFirst + 1);
			}
			else
			{
				inContact.middleName = inContact.displayName.substring(indexFirst + 1,indexLast);
				inContact.lastName =inContact.displayName.substring(indexLast);
			}
		}
		else
		{
			inContact.firstName = inContact.displayName;
		}
		
	}
	
	/**
	 * A number is private when it carries the "Pr:" prefix or equals "Private Number" exactly.
	 * Null throws.
	 */
	public static boolean isPrivateNumber(String number){
		return (number.startsWith(PRIVATE_NUMBER_PREFIX)
				|| number.equals(PRIVATE_NUMBER));
	}

	/**
	 * Turns the markers for a hidden caller into PRIVATE_NUMBER, and the tokens for undisclosed
	 * recipients into the bare "Me:" prefix; other addresses pass through unchanged. The null
	 * check comes first, so the startsWith calls that follow never see null.
	 */
	public static String checkUnknownPrivateCaller(String address) {

		if (address == null || address.startsWith("-") 
				|| TextUtils.isEmpty(address) 
				|| address.startsWith(WITHHELD) 
				|| address.startsWith(PRIVATE_NUMBER_PREFIX) 
				|| address.startsWith(VVM_WELCOME_SENDER)) {
			return PRIVATE_NUMBER;
		}else if (address.equals("insert-address-token") || address.startsWith("undisclosed-recipient")) {

			address = ME_PREFIX; 
		}
		return address;
	}

	/**
	 * Takes an RFC822 style address and returns the phone number of a carrier
	 * gateway address, or else the part between the angle brackets.
	 * 
	 * @param address
	 * @return The extracted address, or the input unchanged if nothing matches.
	 */
	public static String extractAddresFromEmailFormat(String address) {

		if (!TextUtils.isEmpty(address)) {

			// The gateway pattern is tried first, so "Ann <5551234567@gateway>" yields the digits
			// rather than the whole bracketed address.
			Matcher m = getPhoneFromAddrPattern.matcher(address);

			if (m.find())
				address = m.group(1);

			else {
				m = getEmailFromAddrPattern.matcher(address);

				if (m.find())
					address = m.group(1);

			}
		}

		return address;

	}
	// withheld
	public static boolean isWithheld(String number){
		return (number.startsWith(WITHHELD));
	}

	/**
	 * Builds a conversation title from the message's participants. A single recipient is resolved
	 * directly. Otherwise each address is resolved through the phone-to-lookup pairs stored for
	 * the thread, sorted, and joined with " & ".
	 */
	public static String getFullNamesFromMessage(Context ctxt, String contactLookup, IUMessage m){

		Vector<String> participants = new Vector<String>(m.recipients);
		Vector<Contact> fullNames = new Vector<Contact>();

		// Returns "" when there are several participants, or when the single address matched
		// several contacts; in the second case it rewrites participants[0] to the bare address for
		// the loop below.
		String ret = checkSingleRecipient(ctxt, contactLookup, participants, m.getSender(), m.getSubType(), true);

		if (!TextUtils.isEmpty(ret))
			return ret;

		// The sender is added only for multi-recipient messages, and only when it is non-empty and
		// not already listed.
		if (m.recipients.size() > 1)
			if (!TextUtils.isEmpty(m.getSender()))
				if (!participants.contains(m.getSender()))
					participants.add(m.getSender());

		// Drops only the first "Me:" entry.
		removeMeFromRecipients(participants);

		MutableInteger tmp = new MutableInteger(0);
		String phonelookuppairs = MBox.getInstance().getContactPhoneLookupPairsByThreadId(m.getThreadId());
		getUnformattedFullNames(ctxt, participants, m.getSender(), fullNames, tmp, phonelookuppairs);

		if (fullNames.size() > 1)
			sortFullNames(fullNames, tmp);

		return concatFullNames(ctxt, fullNames, STR_AND);
	}

	public static String getFirstNamesFromMessage(Context ctxt, IUMessage m, ConversationListModelProvider conversationListModelProvider){
		
		// Falls back to the raw sender when the thread has no conversation model or no name could
		// be built.
		Conversation conv = conversationListModelProvider.getConversationById(m.getThreadId());
		if (conv != null){
			
			ContactDetailsResult cdr = getFirstNamesFromMessageFromDB(m.strParticipantsNumberLookupsPair, m.getThreadId(), conv.recipients, conv.participants, conv.mSender);
			if (cdr.displayName != null)
				return cdr.displayName;
		}
		
		return m.getSender();

	}

	public static boolean isEmail(String spec){

		if(spec == null)
			return false;

		boolean validEmail = spec.matches(REGEX_EMAIL);

		if(!validEmail && spec.indexOf("@")>0 && spec.indexOf(".")>0)
			validEmail = true;

		return validEmail;
	}

	public static boolean isWebMessages(String spec){
		// Only an exact match with the resource string counts.
		if ( !TextUtils.isEmpty(spec) && spec.equals(EncoreApplication.getContext().getString(R.string.web_messages_for_db))){
			return true;
		}
		return false;
	}

	/**
	 * Appends one Contact per distinct contact found among the participants to fullNames. It
	 * records in senderIndex where the sender's entry landed.
	 */
	private static void getUnformattedFullNames(Context ctxt, Vector<String> participants, String sender, Vector<Contact> fullNames, MutableInteger senderIndex, String phonelookuppairs){

		Contact localC;
		Contact c;
		int i=0;
		Vector<Long> ids = new Vector<Long>();

		for (String s : participants){
			if (s == null)
				continue;
			// "Me:" entries add nothing but still advance the counter.
			if (s.startsWith(ME_PREFIX)){
				i++;
				continue;
			}

			// Only the part before the first comma is used. An entry made only of commas splits
			// into an empty array and ends the whole loop.
			String[] numArr = s.split(",");
			if (numArr.length < 1)
				break;

			String clookup = IUMessage.getParticipantLookupByPhone(phonelookuppairs, numArr[0]);
			// Unknown addresses come back as a placeholder contact, so every participant gets an
			// entry; the copy receives the edits below.
			c = ContactsManager.getInstance().lookupContactOrCreateUnknown(ctxt, clookup, numArr[0]);
			localC = Contact.copy(c);

			if (TextUtils.isEmpty(localC.displayName)){
				localC.displayName = numArr[0];
			}

			long contactId = localC.contactId;

			boolean shouldAdd = false;

			if (contactId >= 0){
				// A phone-type label is kept only when the contact has more than one phone number;
				// otherwise phoneType becomes -1 and concatFullNames shows no label.
				int n[] = getContactPhoneTypes(ctxt, localC.contactId);

				if (n == null)
					localC.phoneType = -1;

				if ((n != null) && (n.length > 1))
					;
				else
					localC.phoneType = -1;

				Long l = Long.valueOf(contactId);
				// The same contact reached through two addresses is listed once; unknown contacts
				// (negative id) are never merged.
				if (!ids.contains(l)){
					ids.add(l);
					shouldAdd = true;
				}
			}
			else{
				shouldAdd = true;
			}

			if (shouldAdd){
				fullNames.add(localC);
				// The counter is not advanced for the sender's own entry, so senderIndex equals
				// the sender's position in fullNames when no "Me:" entry comes before it.
				if (numArr[0].equals(sender))
					senderIndex.value = i;
				else
					i++;
			}
		}

	}

	/**
	 * Reorders fullNames in place: named contacts in alphabetical order, then phone numbers, then
	 * emails, with the last two kept in their original order. senderIndex is moved to the sender's
	 * new position, or -1.
	 */
	private static void  sortFullNames(Vector<Contact> fullNames, MutableInteger senderIndex){

		ArrayList<Name> reverseFullNamesArray = new ArrayList<Name>();
		ArrayList<Name> phoneNumbersArray = new ArrayList<Name>();
		ArrayList<Name> emailsArray = new ArrayList<Name>();

		int i;
		Contact c;
		String s;

		for (i = 0; i < fullNames.size(); i++){
			c = fullNames.get(i);
			if (c.displayName.matches(REGEX_EMAIL)){
				s = c.displayName;
				emailsArray.add(new Name(s, i, ""));
			}
			else if (c.displayName.matches(REGEX_NUM_FORMATTED)){
				s = c.displayName;
				phoneNumbersArray.add(new Name(s, i, ""));
			}
			else {
				// With both first and last names the sort key is "Last Middle First". For example
				// "Bob Young" and "Amy Zed" become "Young Bob" and "Zed Amy", so Bob comes first.
				if ((c.firstName != null)&&(c.lastName != null)){
					s = c.lastName + STR_SPACE ;
					if (c.middleName != null)
						s += (c.middleName + STR_SPACE );
					s+= (c.firstName);
				}
				else
					s = c.displayName;
				reverseFullNamesArray.add(new Name(s, i, ""));
			}
		}

		Vector<Contact> tmpFullNames = new Vector<Contact>();
		int sIndex = -1;

		if (reverseFullNamesArray.size() > 0){
			Name[] namesArray = new Name[reverseFullNamesArray.size()];
			for (i = 0; i < reverseFullNamesArray.size(); i++)
				namesArray[i] = reverseFullNamesArray.get(i);
			// Name.compareTo is String.compareTo, so the order is case-sensitive and capitals sort
			// before lowercase letters.
			Arrays.sort(namesArray);
			for (i = 0; i < namesArray.length; i++){
				tmpFullNames.add(fullNames.get(namesArray[i].index));
				if (senderIndex.value == namesArray[i].index)
					sIndex = tmpFullNames.size() - 1;
			}
		}

		for (i = 0; i < phoneNumbersArray.size(); i++){
			tmpFullNames.add(fullNames.get(phoneNumbersArray.get(i).index));
			if (senderIndex.value == phoneNumbersArray.get(i).index)
				sIndex = tmpFullNames.size() - 1;
		}
		for (i = 0; i < emailsArray.size(); i++){
			tmpFullNames.add(fullNames.get(emailsArray.get(i).index));
			if (senderIndex.value == emailsArray.get(i).index)
				sIndex = tmpFullNames.size() - 1;
		}
		// Stays -1 when the old senderIndex matched no entry.
		senderIndex.value = sIndex;
		fullNames.clear();
		fullNames.addAll(tmpFullNames);

	}

	/**
	 * Joins each contact's display name with the separator. Numbers are reformatted, and non-email
	 * names get " (Label)" when phoneType is not -1. For two contacts "Ann" and "Bob" with " & ",
	 * the text "Ann & Bob & " is built and trimmed to "Ann & Bob".
	 */
	private static String concatFullNames(Context ctxt, Vector<Contact> names, String separator){

		String ret = "";
		String s, tmp;
		Contact c;

		for (int i = 0; i < names.size(); i++){
			s = names.get(i).displayName.trim();
			if (s.matches(REGEX_NUM))
				s = Utils.formatPhoneNumberToString(s).trim();
			else if (!s.matches(REGEX_EMAIL)){
				if (names.get(i).phoneType != -1)
					s += (STR_SPACE  + "(" + getPhoneTypeString(names.get(i).phoneType) + ")");
			}

			// A contact with alternatives chained in next is shown as "B,A or P", where P is this
			// contact and A, B are the non-empty alternatives in chain order, each newer one put
			// in front.
			if (names.get(i).next == null)
				ret += (s + separator);
			else{

				c = names.get(i).next;
				// Skips alternatives without a display name to find the first usable one.
				while (c != null){
					if (TextUtils.isEmpty(c.displayName))
						c = c.next;
					else 
						break;
				}

				if (c == null)
					ret += (s + separator);
				else {
					tmp = c.displayName.trim();
					if (tmp.matches(REGEX_NUM))
						tmp = Utils.formatPhoneNumberToString(tmp).trim();
					else if (!tmp.matches(REGEX_EMAIL)){
						if (c.phoneType != -1)
							tmp += (STR_SPACE  + "(" + getPhoneTypeString(c.phoneType) + ")");
					}
					tmp += (" or " + s);

					c = c.next;
					while (c != null){
						s = c.displayName.trim();
						if (TextUtils.isEmpty(s)){
							c = c.next; 
							continue;
						}

						if (s.matches(REGEX_NUM))
							s = Utils.formatPhoneNumberToString(s).trim();
						else if (!s.matches(REGEX_EMAIL)){
							if (c.phoneType != -1)
								s = (s + STR_SPACE  + "(" + getPhoneTypeString(c.phoneType) + ")");
						}
						tmp = (s + "," + tmp);
						c = c.next;
					}
					ret += (tmp + separator);
				}
			}
		}
		// Drops the trailing separator. An empty list returns "".
		if (ret.length() > separator.length())
			ret = ret.substring(0, ret.length() - separator.length());
		return ret ;
	}

	// Returns the display name of a single recipient, or "" when there are several recipients
	public static String checkSingleRecipient(Context ctxt, String contactLookup, Vector<String> participants, String sender, int subtype, boolean getPhoneType)
	{
		if (participants == null || participants.size() == 0 )
			return "";

		String ret = "";

		if (participants.size() == 1 ){ 

			String[] numArr;   
			String n = "";

			// For sent, draft, in-progress and call subtypes the participant is the other party,
			// so the single recipient is used; for the others it is the sender.
			switch (subtype) { 
			case IUMessage.MESSAGE_SUBTYPE_SEND: 
			case IUMessage.MESSAGE_SUBTYPE_DRAFT: 
			case IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS: 
			case IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED: 
			case IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED: 
				numArr = participants.elementAt(0).split(",");
				if (numArr.length < 1)  
					return ""; 
				n = numArr[0]; 
				break; 
			default: 
				n = sender; 
				break; 
			} 

			// Private, withheld or empty addresses give the localized private-number text without
			// any query.
			if (isPrivateNumber(n) || isWithheld(n) || TextUtils.isEmpty(n))
				return ctxt.getString(R.string.privateNumber);

			boolean isEmail = n.matches(REGEX_EMAIL);
			Cursor c;

			// A stored lookup key takes priority and is checked against the number; without one,
			// emails and numbers go through their own lookups.
			if(!TextUtils.isEmpty(contactLookup)){
				c =  getContactInfoByLookup(ctxt, contactLookup, n);
			}else if(isEmail){
				c =  getContactInfoByEmail(ctxt, n);
			}else{
				c = getContactInfoByPhoneNumber(ctxt, n);
			}

			try {

				// With no contact, the formatted address is shown.
				if (c == null)
					ret = Utils.formatPhoneNumberToString(n);
				else if (c.getCount() == 1)
				{

					ret = getContactDisplayName(c);

					if(getPhoneType){
						int[] types = null;

						// Email lookup rows keep the contact id in Email.CONTACT_ID, while
						// lookup-key and PhoneLookup rows keep it in "_id".
						types = getContactPhoneTypes(ctxt, (isEmail && TextUtils.isEmpty(contactLookup)) ? c.getLong(c.getColumnIndex(CommonDataKinds.Email.CONTACT_ID)) : getContactId(c));

						// The type label is added only when the contact has more than one phone
						// number. getPhoneType returns -1 for cursors without a "type" column.
						if ((types != null) && (types.length > 1))
							ret = (ret + STR_SPACE  + "(" + getPhoneTypeString(getPhoneType(c)) + ")");  
					}


					if (ret.matches(REGEX_NUM_FORMATTED))
						ret = Utils.formatPhoneNumberToString(ret);
				}
				else 
					participants.set(0, n);		  

			}
			finally
			{
				if (c != null)
					c.close();
			}
		}

		return ret;
	}

	/**
	 * Finds the data row under this lookup key whose number, normalized by convertNumberToE164,
	 * ends with the last 10 characters of phone. For example "+15551234567" gives "5551234567",
	 * which matches a stored "(555) 123-4567" once normalized. Emails are compared the same way,
	 * against the email rows' data column. Returns null when either argument is empty or no row
	 * matches.
	 */
	public static Contact getContactByLookupAndPhone(String lookup, String phone){

		if (TextUtils.isEmpty(lookup) || TextUtils.isEmpty(phone))
			return null;

		Cursor cursor = null;
		Contact contact = null;
		String mimeType;

		if(isEmail(phone)){
			mimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		}else{
			mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		}

		int length = phone.length();
		// Addresses shorter than 10 characters are compared whole.
		String phoneSimple = phone.substring(length < NUMBER_OF_CHARS_TO_SEND_MS? 0 : length - NUMBER_OF_CHARS_TO_SEND_MS, length);

		try {
			cursor = resolver.query(Data.CONTENT_URI,
					PROJECTION_CONTACT_PHONE_DETAILS,
					SELECTION_BY_CONTACT_PHONE_DITAILS,
					new String[] { lookup, mimeType },
					null);

			if (cursor != null) {
				while (cursor.moveToNext()) {

					String nextPhone = convertNumberToE164(cursor.getString(INDEX_CONTACT_PHONE_DETAILS_PHONE_NUMBER));
					if(nextPhone != null && nextPhone.endsWith(phoneSimple)) {
						contact = new Contact();
						// phoneNumber is set to the caller's address, not the stored form.
						contact.phoneNumber = phone;
						contact.contactId = cursor.getInt(INDEX_CONTACT_PHONE_DETAILS_CONTACT_ID);
						contact.displayName = cursor.getString(INDEX_CONTACT_PHONE_DETAILS_DISPL_NAME);
						contact.phoneType = cursor.getInt(INDEX_CONTACT_PHONE_DETAILS_PHONE_TYPE);
						break;
					}
				}				
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return contact;        
	}

	/**
	 * Positions in PROJECTION_CONTACT_NAMES; the middle and family positions are declared further
	 * down.
	 */
	private static final int INDEX_CONTACT_NAMES_DISPL_NAME = 0;
	private static final int INDEX_CONTACT_NAMES_FIRST_NAME = 1;
	/**
	 * Positions in PROJECTION_CONTACT_PHONE_DETAILS, in the same order as that array.
	 */
	private static final int INDEX_CONTACT_PHONE_DETAILS_CONTACT_ID = 0;
	private static final int INDEX_CONTACT_PHONE_DETAILS_DISPL_NAME = 1;
	private static final int INDEX_CONTACT_PHONE_DETAILS_PHONE_NUMBER = 2;
	private static final int INDEX_CONTACT_PHONE_DETAILS_PHONE_TYPE = 3;
	private static final String SELECTION_BY_CONTACT_PHONE_DITAILS = ContactsContract.Data.LOOKUP_KEY + "=? AND " + ContactsContract.Data.MIMETYPE + "=? ";
	private static final String[] PROJECTION_CONTACT_PHONE_DETAILS = new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
	private static final String[] PROJECTION_CONTACT_NAMES = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };
	private static final String[] PROJECTION_CONTACT_ID = new String[] { ContactsContract.Contacts._ID };
	private static final String[] PROJECTION_CONTACT_DISPLAY_NAME = new String[] { ContactsContract.Contacts.DISPLAY_NAME };


	static {
		// Runs on the first use of the class, so the application context must already exist by
		// then. Methods that use the static context or resolver rely on this.
		context = EncoreApplication.getContext();
		resolver = context.getContentResolver();		
	}

	public static Cursor getContactNamesCursor(long contactId){

		Cursor cursor = null;

		// Ids below 1 return null without a query.
		if(contactId >= 1){
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					PROJECTION_CONTACT_NAMES,
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
					null);
		}

		return cursor;
	}

	/**
	 * Returns null for empty input; otherwise picks the email or the phone lookup, both of which
	 * return a cursor on a row or null.
	 */
	public static Cursor getContactCursor(Context context, String phoneOrEmail){

		if(TextUtils.isEmpty(phoneOrEmail)){
			return null;
		}

		Cursor cursor;

		if(isEmail(phoneOrEmail)){
			cursor = getContactInfoByEmail(context, phoneOrEmail);
		}
		else{
			cursor = getContactInfoByPhoneNumber(context, phoneOrEmail);
		}

		return cursor;
	}

	public static Cursor getContactInfoByEmail(Context context, String email) {

		Cursor cur = null;

		// The address is trimmed before the lookup, and a null address throws. Returns a cursor on
		// its first row, or null.
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email.trim()));

		Cursor emailCur = context.getContentResolver().query(uri, 	null, null, null, null);

		if (emailCur != null){
			if (!emailCur.moveToFirst()){
				emailCur.close();
				emailCur = null;
			}
			else{
				cur = emailCur;
			}
		}

		return cur;
	}

	public static long getContactIDByEmail(Context context, String email) {

		long contactID = NON_EXISTING_CONTACT_ID;

		Cursor cur =  getContactInfoByEmail(context, email);

		if (cur != null){
			// The cursor from getContactInfoByEmail is already on its first row, so this check
			// only guards against an empty result.
			if (!cur.moveToFirst())
				cur.close();
			else{
				try{
					contactID = cur.getLong(cur.getColumnIndex(CommonDataKinds.Email.CONTACT_ID));
				}finally{
					cur.close();
				}
			}
		}

		return contactID;
	}


	public static String getContactEmail(Cursor cur)
	{
		int columnIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		String result = cur.getString(columnIdx);

		return result;
	}

	/**
	 * Emails of one contact, with the given projection (null means all columns); returns a cursor
	 * on its first row or null.
	 */
	public static Cursor getContactEmailInfo(Context context, long contactId, String[] projection)
	{
		Cursor cur = null;

		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		final String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
		final String[] whereArgs = new String[]{String.valueOf(contactId)};

		Cursor emailCur = context.getContentResolver().query(uri, projection, where, whereArgs, null);

		if (emailCur != null){
			if (!emailCur.moveToFirst()){
				emailCur.close();
				emailCur = null;
			}
			else{
				cur = emailCur;
			}
		}

		return cur;
	}

	/**
	 * Uses the Contacts lookup URI, so the rows are contact rows, not email rows. Query failures
	 * are logged and give null.
	 */
	public static Cursor getContactEmailInfo(Context context, String contactLookup)
	{
		Cursor cur = null;

		try {
			cur = context.getContentResolver().query(getContactLookupUri(contactLookup), null, null, null, null);	
		} catch (Exception e){
			Log.i(TAG, "getContactEmailInfo exception : " + e.getMessage());
		}

		if (cur == null) {
			return null;
		}


		if (!cur.moveToFirst()) {
			cur.close();
			cur = null;
		}

		return cur;
	}


	public static Cursor getContactEmailInfo(Context context, long contactId)
	{
		return getContactEmailInfo(context, contactId, null);
	}

	//This methods returns all contact addresses from native 
	public static Set<String> getAllContactsAddressesFromNative(Context context, String clookup){

		Cursor phoneCur = null;
		Cursor emailCur = null;

		Set<String> addresses = new HashSet<String>();
		String tmp;

		try {
			long contactId = getContactIdByLookup(clookup);
			if (contactId < 0)
				return null;

			phoneCur = getContactPhones(context, contactId);
			if (phoneCur != null){
				if (phoneCur.moveToFirst()){
					do{
						int index = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						tmp = convertNumberToE164(phoneCur.getString(index), true);						
						if (!TextUtils.isEmpty(tmp))
							addresses.add(tmp.trim());
					}while(phoneCur.moveToNext());

				}

			}

			emailCur = getContactEmailInfo(context, contactId);
			if (emailCur != null){
				if (emailCur.moveToFirst()){
					do{
						int index = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
						tmp = emailCur.getString(index);
						if (!TextUtils.isEmpty(tmp))
							addresses.add(tmp.trim());
					}while(emailCur.moveToNext());

				}
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (emailCur != null)
				emailCur.close();

			if (phoneCur != null)
				phoneCur.close();
		}

		return addresses;

	}

	/**
	 * Keeps contacts whose name row has given, middle and family names and who also have a photo.
	 * Each pair holds the lookup key and the last-contacted value as text. Returns null when the
	 * contacts cursor is null or empty.
	 */
	public static ArrayList<NameValuePair> get1LevelWFContact(Context context, Cursor contactsCursor) {
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;
		if (contactsCursor == null || !contactsCursor.moveToFirst()) { 
			return null;
		}
		do {
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			// The name cursor is opened once per contact and closed at the end of each pass.
			c =  ContactsManager.getContactName(context, contId);
			if (c!=null && c.moveToFirst()){
				String given = ContactsManager.getContactFirstName(c);
				String midname = ContactsManager.getContactMidName(c);
				String family = ContactsManager.getContactLastName(c);
				Bitmap blob	 = ContactsManager.getInstance().getContactPhoto(context.getContentResolver(), clookup);
				if (!TextUtils.isEmpty(given) && !TextUtils.isEmpty(midname) && !TextUtils.isEmpty(family) && blob!=null ) {
					contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "getFirstLevelWFContact found given = " + given + " middle name = " + midname + " family = " + family);
				}
			}    
			if (c!=null)
				c.close();
		} while (contactsCursor.moveToNext()); 
		return contLookups;
	}

	/**
	 * Like the level above, but without the middle-name requirement: given and family names plus a
	 * photo.
	 */
	public static ArrayList<NameValuePair> get2LevelWFContact(Context context, Cursor contactsCursor) {
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;
		if (contactsCursor == null || !contactsCursor.moveToFirst()) { 
			return null;
		}
		do{
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			c =  ContactsManager.getContactName(context, contId);
			if (c != null && c.moveToFirst()) {
				String given = ContactsManager.getContactFirstName(c);
				String family = ContactsManager.getContactLastName(c);
				Bitmap blob	 = ContactsManager.getInstance().getContactPhoto(context.getContentResolver(), clookup);
				if (!TextUtils.isEmpty(given) && !TextUtils.isEmpty(family) ) {
					if (blob != null) {
						contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
						Log.i(TAG, "getFirstLevelWFContact found given = " + given + " family = " + family);
					}
				}
			}
			if (c!=null)				
				c.close();

		} while (contactsCursor.moveToNext());

		return contLookups;
	}

	/**
	 * Keeps contacts with a family name and a photo.
	 */
	public static ArrayList<NameValuePair> get3LevelWFContacts(Context context, Cursor contactsCursor){
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;
		if (contactsCursor == null || !contactsCursor.moveToFirst()) {
			return null;
		}	
		do{
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));	
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			c = ContactsManager.getContactName(context, contId);
			if (c!=null && c.moveToFirst()){
				String family = ContactsManager.getContactLastName(c);
				Bitmap blob = ContactsManager.getInstance().getContactPhoto(context.getContentResolver(), clookup);
				if(!TextUtils.isEmpty(family) && blob!=null ) {
					contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "getSecondLevelWFContacts found.  family = " + family);
				}
			}
			if (c!=null)
				c.close();
		}while(contactsCursor.moveToNext());

		return contLookups;
	}

	/**
	 * Keeps contacts with a given name and a photo.
	 */
	public static ArrayList<NameValuePair> get4LevelWFContacts(Context context, Cursor contactsCursor){
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;

		if (contactsCursor == null || !contactsCursor.moveToFirst()) { 
			return null;
		}

		do{
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			c = ContactsManager.getContactName(context, contId);

			if (c!=null && c.moveToFirst()) {
				String given = ContactsManager.getContactFirstName(c);
				Bitmap blob	 = ContactsManager.getInstance().getContactPhoto(context.getContentResolver(), clookup);	

				if (!TextUtils.isEmpty(given) && blob!=null) {
					contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "getThirdLevelWFContact found given = " + given);
				}
			}

			if (c!=null)
				c.close();

		} while(contactsCursor.moveToNext());

		return contLookups;
	}	

	/**
	 * Keeps contacts with given, middle and family names, no photo needed.
	 */
	public static ArrayList<NameValuePair> get5LevelWFContacts(Context context, Cursor contactsCursor){
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;

		if (contactsCursor == null || !contactsCursor.moveToFirst()) { 
			return null;
		}
		do{
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			c = ContactsManager.getContactName(context, contId);
			if (c!=null && c.moveToFirst()) {
				String given = ContactsManager.getContactFirstName(c);
				String family = ContactsManager.getContactLastName(c);
				String midname = ContactsManager.getContactMidName(c);

				if (!TextUtils.isEmpty(given) && !TextUtils.isEmpty(midname) && !TextUtils.isEmpty(family)) {
					contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "getFourthLevelWFContact found given = " + given + " family = " + family);
				}
			}
			if (c!=null)
				c.close();

		} while (contactsCursor.moveToNext());

		return contLookups;
	}

	/**
	 * Keeps contacts with given and family names, no photo needed.
	 */
	public static ArrayList<NameValuePair> get6LevelWFContacts(Context context, Cursor contactsCursor){
		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();
		Cursor c = null;

		if (contactsCursor == null || !contactsCursor.moveToFirst()) { 
			return null;
		}
		do{
			int contId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String clookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			c = ContactsManager.getContactName(context, contId);
			if (c!=null && c.moveToFirst()) {
				String given = ContactsManager.getContactFirstName(c);
				String family = ContactsManager.getContactLastName(c);

				if (!TextUtils.isEmpty(given) && !TextUtils.isEmpty(family)) {
					contLookups.add(new BasicNameValuePair(clookup, contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "getFourthLevelWFContact found given = " + given + " family = " + family);
				}
			}
			if (c!=null)
				c.close();

		} while (contactsCursor.moveToNext());

		return contLookups;
	}	
	
	/**
	 * Tries the six levels in order and returns the first non-empty one, sorted most recently
	 * contacted first. When none matches, it returns every contact in the cursor in that order.
	 * Each level rewinds the same contacts cursor with moveToFirst, so it is walked up to seven
	 * times.
	 */
	public static ArrayList<NameValuePair> getWFContacts(Context context, Cursor contactsCursor){

		ArrayList<NameValuePair> contLookups = new ArrayList<NameValuePair>();

		contLookups = get1LevelWFContact(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}

		contLookups = get2LevelWFContact(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}

		contLookups = get3LevelWFContacts(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}

		contLookups = get4LevelWFContacts(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}

		contLookups = get5LevelWFContacts(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}


		contLookups = get6LevelWFContacts(context, contactsCursor);
		if (contLookups != null && !contLookups.isEmpty())
		{
			NameValuePairComparator nvpc = new NameValuePairComparator(); 

			Collections.sort(contLookups, Collections.reverseOrder(nvpc));
			return contLookups;
		}

		// Fallback: every contact, with no name or photo requirement.
		contLookups = new ArrayList<NameValuePair>();

		Cursor c = contactsCursor;

		if (c != null){

			if (c.moveToFirst()){

				do{

					contLookups.add(new BasicNameValuePair(c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)),
							c.getString(c.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED))));
					Log.i(TAG, "no WFContact found  ");

				}while(c.moveToNext());
			}
		}

		NameValuePairComparator nvpc = new NameValuePairComparator(); 

		Collections.sort(contLookups, Collections.reverseOrder(nvpc));

		return contLookups;
	}


	/**
	 * Parses both values as longs and compares them numerically, so "1700" sorts after "900". A
	 * null or non-numeric value throws NumberFormatException. Wrapped in reverseOrder, the most
	 * recent contacts come first.
	 */
	static class NameValuePairComparator implements Comparator<NameValuePair>{  
		@Override
		public int compare(NameValuePair npA, NameValuePair npB){  

			long t1 = Long.parseLong(npA.getValue());
			long t2 = Long.parseLong(npB.getValue());

			return t1 > t2 ? 1: (t1 == t2 ? 0 : -1);
		}  
	}  




	/**
	 * Returns a sanitized array set where empty, duplicates and "Me:" are removed
	 * @param rcp input string array of addresses
	 * @param sender sender name
	 * @param asString string or list
	 * @return String array with cleaned up recipients
	 */
	public static String[] createRecipientsSet(String rcp[], String sender, boolean asString){

		HashSet<String> rcpVect = new HashSet<String>();
		fillRecipients(rcp, sender, asString,rcpVect);
		String[] result = new String[rcpVect.size()];
		rcpVect.toArray(result);
		return result;
	}

	/**
	 * Returns a sanitized array list where empty, duplicates and "Me:" are removed
	 * @param rcp input string array of addresses
	 * @param sender sender name
	 * @param asString string or list
	 * @return String array with cleaned up recipients
	 */
	public static String[] createRecipientsList(String rcp[], String sender, boolean asString){

		Vector<String> rcpVect = new Vector<String>();
		fillRecipients(rcp, sender, asString,rcpVect);
		String[] result = new String[rcpVect.size()];
		rcpVect.toArray(result);
		return result;
	}

	/**
	 * Copies the non-"Me:" recipients and the sender into rcpCollection. If nothing is left (a
	 * message to oneself), it adds the local number from the last "Me:" recipient. With asString
	 * the result is joined into one comma-separated entry. For rcp ["Me:+1555", "+1666"] and
	 * sender "+1777", the list becomes ["+1666", "+1777"], and with asString ["+1666,+1777"].
	 */
	private static void fillRecipients(String rcp[], String sender, boolean asString,Collection<String> rcpCollection){

		String meRecipient = null;

		for (int i = 0; i < rcp.length; i++){
			if (!rcp[i].startsWith(ME_PREFIX))
				rcpCollection.add(rcp[i]);
			else
				meRecipient = rcp[i];
		}

		// The ME_PREFIX_SHORT check excludes any sender starting with "Me", colon or not.
		if (!sender.startsWith(ME_PREFIX) && !sender.startsWith(ME_PREFIX_SHORT))
			rcpCollection.add(sender);

		// A collection larger than rcp means the sender was added; the inputs are only logged
		// here.
		if (rcpCollection.size() > rcp.length){

			for (int i = 0; i < rcp.length; i++)
				Log.e(TAG, rcp[i]);

			Log.e(TAG, sender);
		}

		if (rcpCollection.size() == 0){

			Log.e(TAG, "Me-to-Me thread detected");

			for (int i = 0; i < rcp.length; i++)
				Log.e(TAG, rcp[i]);
			Log.e(TAG, sender);


			// With no "Me:" recipient to fall back on, the collection stays empty and the string
			// form is skipped.
			if (meRecipient == null){
				rcpCollection.clear();
				return;
			}
			else
				rcpCollection.add(meRecipient.substring(ME_PREFIX.length()));
		}

		// Iteration order decides the order of the joined string: input order for the list, hash
		// order for the set.
		if(asString){
			StringBuffer buf = new StringBuffer();
			int i = 0;
			for (String entry : rcpCollection) {
				if (i != 0)
					buf.append(",");
				buf.append(entry);
				i++;
			}
			rcpCollection.clear();
			rcpCollection.add(buf.toString());
		}		
	}    

	/**
	 * Picks an address for replying in a thread. It takes the recipients value of the first row
	 * the message store returns for the thread, or its sender when that is empty or the local
	 * user. Without such a row it uses the contact's mobile number, then its default number, then
	 * any of its addresses. A message-store error returns null at once, skipping the contact
	 * fallbacks.
	 */
	public static String getLastTextableNumberFor(Context context, long contactId, long threadId)
	{
		Log.i(TAG, "lastTextableNumber - thread id is " + threadId);
		String lastTextableNumber = null;
		Cursor cur = null;

		try {

			// use the address of the most recent message in this thread
			cur = MBox.getInstance().getMessagesDB().getAllMessagesForThreadAndFilter(threadId, ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES, 1, true);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {

				// pick first recipient as a number to send to.
				lastTextableNumber = cur.getString(cur.getColumnIndex("recipients"));

				// fall back to the sender when there is no usable recipient
				if (TextUtils.isEmpty(lastTextableNumber) || lastTextableNumber.startsWith(ME_PREFIX))
					lastTextableNumber = cur.getString(cur.getColumnIndex("sender"));

				Log.i(TAG, "lastTextableNumber - found most recent address to be " + lastTextableNumber);
				// The finally block still closes the cursor on this early return.
				return lastTextableNumber;
			}

		} catch (UInboxException e) {
			return null;
		} finally {
			if (cur != null)
				cur.close();
		}       

		if(contactId < 0) {
			Log.i(TAG, "lastTextableNumber - no contact ID!!! returning NULL");
			return null;
		}

		Log.i(TAG, "lastTextableNumber - contact id is " + contactId);

		// fall back to the contact's mobile number, then its default number, then any of its addresses
		lastTextableNumber = getContactPhoneNumberByPhoneType(context, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

		if (TextUtils.isEmpty(lastTextableNumber))
		{
			// getDefaultNum may return a contact holding only an email, whose phoneNumber is null;
			// that case continues to the any-address fallback.
			Contact c = getDefaultNum(context, contactId);
			if (c != null)
			{
				lastTextableNumber = c.phoneNumber;

				// if there was a default number in the contact database then use that.
				if (!TextUtils.isEmpty(lastTextableNumber))
					Log.i(TAG, "lastTextableNumber - returning default number " + lastTextableNumber);
				else
				{
					// get the lookup key for this contact id
					String lookUp = getContactLookupKeyByContactId(contactId);

					if (!TextUtils.isEmpty(lookUp))
					{
						// get any address attached to this contact and use that as the destination
						Set<String> allAddresses = getAllContactsAddressesFromNative(context, lookUp);

						if (allAddresses != null && allAddresses.size() > 0)
						{
							// The set is a HashSet, so "first" means first in hash order.
							lastTextableNumber = allAddresses.toArray()[0].toString();
							Log.i(TAG, "lastTextableNumber - returning first address found for contact " + lastTextableNumber);
						}
						else
							Log.i(TAG, "lastTextableNumber - no addresses found for contact id " + contactId);
					}
					else
						Log.i(TAG, "lastTextableNumber - no native lookup found for contact id " + contactId);
				}
			}
			else
				Log.i(TAG, "lastTextableNumber - no default number found for contact id " + contactId);
		}
		else
			Log.i(TAG, "lastTextableNumber - first mobile address retrieved from native is " + lastTextableNumber);

		return lastTextableNumber;
	}    

	/**
	 * Custom data rows that store a contact's chosen address. Code here writes DATA1 as the
	 * address, DATA2 as the phone or email type, and DATA3 as the exchange type.
	 */
	public static final String DEFAULT_NUMBER_MIMETYPE = "vnd.android.cursor.item/default_number";

	/**
	 * Returns the contact's default address. It reads the stored default row when there is exactly
	 * one valid row; otherwise it falls back to the phone picked by getDefaultPhoneType, then to
	 * the first email. Returns null for negative ids, contacts without raw contacts, or when
	 * nothing is found.
	 */
	public static Contact getDefaultNum(Context context, long contactId){

		Cursor cursor = null;
		Contact contact;

		if (contactId < 0)
			return null;

		int[] raw_ids = getRawContactIds(context, contactId);

		if (raw_ids == null)
			return null;

		int len ;
		StringBuilder selection = new StringBuilder();
		// Builds "mimetype='...' AND raw_contact_id IN (12, 15, " and then swaps the final ", "
		// for " )". With raw ids 12 and 15 this gives "IN (12, 15 )".
		selection.append(Data.MIMETYPE).append("='").append(DEFAULT_NUMBER_MIMETYPE).append("'");
		selection.append(" AND ").append(Data.RAW_CONTACT_ID).append(" IN (");

		for (int id : raw_ids)
			selection.append(id).append(", ");

		len = selection.length();
		selection.replace(len - 2, len, " )");

		cursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				new String[] { Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA3, ContactsContract.Contacts.LOOKUP_KEY },
				selection.toString(),
				null,
				null);

		if (cursor == null){
			Log.e(TAG, "getDefaultNum - cursor is null after query default number for contact id=" + contactId);
			return null;
		}	

		// More than one default row: all of them are deleted and the lookup restarts, which then
		// reaches the phone or email fallback.
		if (cursor.getCount() > 1) {
			int rowDeleted = deleteDefaultNo(context, contactId);

			if (rowDeleted > 0) {
				cursor.close();
				return getDefaultNum(context, contactId);
			}
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			// The phone cursor exposes the same DATA1/DATA2/DATA3 column names, so the reads below
			// work on it unchanged.
			cursor = getDefaultPhoneType(context, contactId);

			if (cursor == null){
				return getDefaultEmailType(context, contactId);
			}
		}

		contact = new Contact();
		contact.contactId = contactId;
		
		try{

			int index = cursor.getColumnIndex(Data.DATA1);
			String phoneNum = cursor.getString(index);
			contact.setPhoneNumbersStr(phoneNum);
			contact.setMSISDN(contact.getPhoneNumbersStr());

			index = cursor.getColumnIndex(Data.DATA2);
			contact.phoneType = cursor.getInt(index);

			index = cursor.getColumnIndex(Data.DATA3);
			// A missing DATA3 column gives exchange type 0.
			if (index <= 0) {
				contact.exchangeType = 0;
				Log.e(TAG, "missing exchange type contact.phoneNumber=" + contact.getPhoneNumbersStr());
			}
			else
				contact.exchangeType = cursor.getInt(index);

			// A stored type below 1 is re-read from the contact's matching phone row; 0 means no
			// row matched.
			if (contact.phoneType < 1)
				contact.phoneType = getPhoneType(context, contactId, contact.getPhoneNumbersStr());

			// A type of 0 with an empty label makes the row unusable, so the default rows are
			// deleted and the lookup restarts.
			if (contact.phoneType == 0 && TextUtils.isEmpty(contact.label)) {
				int rowDeleted = deleteDefaultNo(context, contactId);

				if (rowDeleted > 0) {
					return getDefaultNum(context, contactId);
				}
			}
		}
		finally{
			cursor.close();
		}

		// A stored address that is an email is moved to the email field and phoneNumber becomes
		// null.
		if(isEmail(contact.phoneNumber)){
			contact.email = contact.phoneNumber;
			contact.phoneNumber = null;
		}

		contact.lookupKey = getContactLookupKeyByContactId(contactId);

		return contact;
	}

	/**
	 * True when the contact has any phone number that getDefaultPhoneType can choose.
	 */
	public static boolean hasDefaultPhoneType(Context context, long contactId){

		Cursor cursor = null;

		try{

			cursor = getDefaultPhoneType(context, contactId);

			if(cursor != null && cursor.moveToFirst()){
				return true;
			}
		}
		finally{
			if(cursor != null)
				cursor.close();
		}

		return false;
	}

	/**
	 * Returns the contact's phone rows positioned on the preferred number: the first mobile, else
	 * the first home, else the first of any other type. For rows [work, home, home] it returns the
	 * cursor at position 1. Returns null for negative ids or contacts without phones. The caller
	 * closes the cursor.
	 */
	public static Cursor getDefaultPhoneType(Context context, long contactId){

		if (contactId < 0)
			return null;

		Cursor cursor = null;

		boolean isMobileFound = false;

		boolean isHomeFound = false;
		int posHomeMobile = 0;

		boolean isOtherFound = false;
		int posOtherMobile = 0;

		cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { Phone.DATA1, Phone.TYPE, Phone.DATA3 },
				Phone.CONTACT_ID	 + "=?",
				new String[] { String.valueOf(contactId) },
				null);

		if (cursor == null){
			Log.e(TAG, "getDefaultPhoneType - null value returned from phone query contact id=" + contactId);
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			Log.e(TAG, "getDefaultPhoneType - no phones attached to contact id=" + contactId);
			return null;
		}

		int index = cursor.getColumnIndex(Phone.TYPE);

		do{
			int phoneType = cursor.getInt(index);   
			switch (phoneType) {
			case Phone.TYPE_HOME:
				// Pointing the first found home number
				if(!isHomeFound){
					isHomeFound = true;
					posHomeMobile = cursor.getPosition();
				}
				break;
			case Phone.TYPE_MOBILE:
				isMobileFound = true;
				break;
			default:
				// Pointing the first found number as the flag
				if(!isOtherFound){
					isOtherFound = true;
					posOtherMobile = cursor.getPosition();
				}
				break;
			}

			// Returns as soon as a mobile is seen, with the cursor still on that row.
			if(isMobileFound) {
				return cursor;
			}

		}while(cursor.moveToNext());

		// no mobile number: prefer the first home number, else the first other number
		boolean isPositionSet = false;
		if(isHomeFound)
			isPositionSet = cursor.moveToPosition(posHomeMobile);
		else if(isOtherFound)
			isPositionSet = cursor.moveToPosition(posOtherMobile);
		else{
			cursor.close();
			return null;
		}

		if (!isPositionSet) {
			cursor.close();
			return null;
		}

		return cursor;
	}

	/**
	 * Records number as the contact's default address. Updates the existing default rows through
	 * the sync-adapter URI, and inserts a new row when no row was updated or no default existed.
	 * Exceptions are logged and swallowed, and negative ids do nothing.
	 */
	public static void updateDefaultNum(Context context, long contactId, String number, int exchangeType){

		if (contactId >= 0) {

			try{

				Contact contact = getDefaultNum(context, contactId);
				int phoneType = 0;

				if (contact != null) {

					// Skips the write when the stored exchange type is non-zero and lower than the
					// new one, or when number and exchange type are already stored. For example
					// stored 1 with new 2 is skipped, while stored 2 with new 1 is written.
					if ((contact.exchangeType != 0 && exchangeType > contact.exchangeType) || ((contact.getPhoneNumbersStr() != null) && contact.getPhoneNumbersStr().equals(number) && (contact.exchangeType == exchangeType)))
						return;
					long raw_contact_id = getRawContactId(context, contactId);

					ContentValues values = new ContentValues();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
					values.put(ContactsContract.Data.MIMETYPE, DEFAULT_NUMBER_MIMETYPE);

					if(isEmail(number)){

						// For emails, DATA2 holds the email type found for the address (0 when
						// none), and the exchange type is forced to 3.
						Cursor c = getContactInfoByEmail(context, number);
						if (c != null)
						{
							phoneType = getEmailType(c);
							c.close();
						}
						if (phoneType < 0)
							phoneType = 0;

						values.put(ContactsContract.Data.DATA1, number);
						values.put(ContactsContract.Data.DATA2, phoneType);
						exchangeType = 3;
					}
					else{

						phoneType = getPhoneType(context, contactId, number);
						values.put(ContactsContract.Data.DATA1, number);
						values.put(ContactsContract.Data.DATA2, phoneType);
					}

					values.put(ContactsContract.Data.DATA3, exchangeType);

					Uri no_sync_uri = ContactsContract.Data.CONTENT_URI;
					// With CALLER_IS_SYNCADAPTER set to true, the provider treats this update as
					// coming from a sync adapter.
					no_sync_uri = no_sync_uri.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

					if( context.getContentResolver().update(
							no_sync_uri,
							values,
							ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + DEFAULT_NUMBER_MIMETYPE + "'",
							new String[] { String.valueOf(contactId) }) < 1) 
						insertNewDefaultNum(contactId, number, phoneType, exchangeType);

				}
				else {

					phoneType = getPhoneType(context, contactId, number);
					insertNewDefaultNum(contactId, number, phoneType, exchangeType);

				}

			}
			catch (Exception ex) {
				Log.e(TAG, "exception in updateDefaultNum", ex);
			}

		}
	}

	/**
	 * Inserts through the application context and only when the contact has a raw contact (id 0 or
	 * more); otherwise nothing is written.
	 */
	private static void insertNewDefaultNum(long contactId, String number, int phoneType, int exchangeType){

		long raw_contact_id = getRawContactId(EncoreApplication.getContext(),contactId);

		if (raw_contact_id >= 0) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(ContactsContract.Data.MIMETYPE,DEFAULT_NUMBER_MIMETYPE);
			values.put(ContactsContract.Data.DATA3, exchangeType);
			values.put(ContactsContract.Data.DATA1, number);
			values.put(ContactsContract.Data.DATA2, phoneType);

			EncoreApplication.getContext().getContentResolver().insert(Data.CONTENT_URI, values);

		}
	}

	/**
	 * Returns the phone type under which this contact stores a number matching phoneNum. It scans
	 * the PhoneLookup rows for the one whose "_id" equals contactId. Returns 0 for an empty number
	 * or when no row belongs to the contact.
	 */
	public static int getPhoneType(Context context, long contactId, String phoneNum){

		if (TextUtils.isEmpty(phoneNum))
			return 0;

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
		String[] projection = new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.TYPE};
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(uri, projection , null, null, null);
			while (cur != null && cur.moveToNext()) {
				if (cur.getLong(0) == contactId)
					return cur.getInt(1);     
			}
		}
		finally {
			if (cur != null) 
				cur.close();
		}

		return 0;

	}

	/**
	 * Phones followed by emails in one cursor. When one side is null the other is returned alone,
	 * and null comes back when both are null. The email cursor arrives already positioned, but
	 * MergeCursor starts before its first row anyway.
	 */
	public static Cursor getContactPhonesAndEmails(Context context, long contactId)
	{
		Cursor result;
		Cursor cursor1 = getContactPhones(context, contactId);
		Cursor cursor2 = getContactEmailInfo(context, contactId);

		if (cursor1 != null)
		{
			if (cursor2 == null)
				result = cursor1;
			else
			{
				MergeCursor mergeCursor = new MergeCursor(new Cursor[] { cursor1,   cursor2 });
				result = mergeCursor;
			}
		}
		else
			result = cursor2;

		return result;
	}

	/**
	 * Same as the overload above, with one projection used for both queries, so it must name
	 * columns valid for both phone and email rows.
	 */
	public static Cursor getContactPhonesAndEmails(Context context, long contactId, String[] projection)
	{
		Cursor result;
		Cursor cursor1 = getContactPhones(context, contactId, projection);
		Cursor cursor2 = getContactEmailInfo(context, contactId, projection);

		if (cursor1 != null)
		{
			if (cursor2 == null)
				result = cursor1;
			else
			{
				MergeCursor mergeCursor = new MergeCursor(new Cursor[] { cursor1,   cursor2 });
				result = mergeCursor;
			}
		}
		else
			result = cursor2;

		return result;
	}

	/**
	 * Key for one (number, type) pair. A null number is stored as "", so equals and hashCode never
	 * see null; equal pairs always have equal hash codes.
	 */
	static protected class NumberType {
		String number;
		int type;

		protected NumberType(String number, int type) {
			this.number = (number == null) ? "" : number;
			this.type = type;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;

			if (obj instanceof NumberType)
			{
				NumberType numberType = (NumberType)obj;
				if (numberType.number.equals(number) && 
						numberType.type == type)
					result = true;
			}

			return result;
		}

		@Override
		public int hashCode() {
			return type + number.hashCode();
		}
	}

	/**
	 * Returns the type of each distinct (address, type) pair among the contact's phones and
	 * emails. In email rows, Phone.NUMBER and Phone.TYPE are the generic data1 and data2 columns,
	 * which hold the address and its type. Two addresses of the same type give that type twice.
	 * The order follows HashSet iteration, and an empty array means no addresses.
	 */
	public static Integer[] getContactPhoneEmailTypes(Context context, long contactId)
	{
		Cursor c = getContactPhonesAndEmails(context, contactId, mTypeProjection);
		if (c == null)
			return new Integer[] {};

		try {

			if (c.moveToFirst()) {

				HashSet<NumberType> numberTypes = new HashSet<NumberType>();

				while (!c.isAfterLast()){

					String number = c.getString(0);
					int type = c.getInt(1);

					NumberType numberType = new NumberType(number, type);

					numberTypes.add(numberType);

					c.moveToNext();
				}

				ArrayList<Integer> types = new ArrayList<Integer>();

				for (NumberType nt : numberTypes)
					types.add(nt.type);

				return types.toArray(new Integer[] {});
			}
		} finally {
			c.close();
		}

		return new Integer[] {};
	}

	public static Cursor getGroupsList(Context context)
	{
		Cursor cursor = null;

		final String[] PROJECTION_GROUP_INFO = null;

		// Sorts by title with the "System Group: " text removed, using the localized collation, so
		// system groups sort among the others by their plain names.
		final String orderBy = "replace(" + ContactsContract.Groups.TITLE + ", '" + "System Group: " + "','') COLLATE LOCALIZED ASC";
		// Only groups that have members and a title.
		final String where = "summ_count > 0  AND title is not null ";

		Cursor emailCur = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, PROJECTION_GROUP_INFO, where, null, orderBy);

		if (emailCur != null){
			if (!emailCur.moveToFirst()){
				emailCur.close();
				emailCur = null;
			}
			else{
				cursor = emailCur;
			}
		}

		return cursor;

	}

	public static String getGroupName(Context context, long groupId){

		// Ids below 1 return "" without a query; an id that is not found returns null.
		if (groupId < 1)
			return "";

		String groupName = null;
		Cursor cursor = null;

		Uri uri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, String.valueOf(groupId));

		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
				groupName = cursor.getString(index);
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return groupName;

	}

	public static long getContactRawId(Cursor cur)
	{
		// Reads the membership row's contact_id column, which holds the contact id.
		int columnIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);

		long result = cur.getLong(columnIdx);

		return result;
	}

	/**
	 * Gathers the member contact ids of the group into a list like "3, 7, 9" and returns those
	 * contacts, sorted by display name. Returns null for negative ids or groups without members.
	 */
	public static Cursor getContactsByGroupId(Context context, long groupId)
	{
		Cursor cur = null;

		if (groupId >= 0){

			Cursor contactListCursor = null;

			try {

				contactListCursor = getContactListByGroupId(context, groupId);
				StringBuilder contactIdListBuf;

				if (contactListCursor != null && contactListCursor.moveToFirst()) {
					int index = contactListCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
					contactIdListBuf = new StringBuilder(contactListCursor.getString(index));
					while (contactListCursor.moveToNext())
						contactIdListBuf.append(STR_COMMA).append(contactListCursor.getString(index));

					cur = getContactsWithPhonesForGroup(context, contactIdListBuf.toString());
				}
			}
			finally {
				if (contactListCursor != null)
					contactListCursor.close();
			}
		}
		return cur;
	}

	/**
	 * Returns the group's membership data rows sorted by display name, positioned on the first
	 * row, or null when none exist.
	 */
	public static Cursor getContactListByGroupId(Context context, long groupId){

		Cursor cur = null;
		if (groupId >= 0){

			Uri uri = ContactsContract.Data.CONTENT_URI;
			String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +  "=" + groupId + " AND " + ContactsContract.Data.MIMETYPE +
					"='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

			String sort = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC";

			Cursor emailCur = context.getContentResolver().query(uri, null, where, null, sort);

			if (emailCur != null){
				if (!emailCur.moveToFirst()){
					emailCur.close();
					emailCur = null;
				}
				else{
					cur = emailCur;
				}
			}
		}

		return cur;
	}


	public static Cursor getContacts(Context context)
	{
		final String orderBy = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc" ;       

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, orderBy);

		return cursor;
	}


	/**
	 * contactList goes into the SQL text as written, so it must be a comma-separated list of
	 * numeric ids.
	 */
	public static Cursor getContactsWithPhonesForGroup(Context context, String contactList)
	{ 
		final String where = ContactsContract.Contacts._ID + " IN (" + contactList + ") ";
		final String orderBy = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc" ;

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, where, null, orderBy);

		return cursor;
	}

	/**
	 * Hands the offset arrays and the display-name column to MergeAlphabetIndexer, using the same
	 * section letters as the plain indexer.
	 */
	public static MergeAlphabetIndexer getDisplayNameSectionIndexer (Cursor c, int[] groupsOffsets, int[] contactsOffsets, int[] totalOffset)
	{
		int columnIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		MergeAlphabetIndexer result = new MergeAlphabetIndexer(c, groupsOffsets, contactsOffsets, totalOffset, columnIdx, ALPHABET);

		return result;
	}    

	public static String getAvatarContactLookup(long cid, ConversationListModelProvider conversationListModelProvider){
		
		Conversation conv = conversationListModelProvider.getConversationById(cid);
		
		return getAvatarContactLookup(conv);

	}

	/**
	 * Returns the lookup of the contact whose avatar represents the conversation.
	 * 
	 * @param conversation the conversation
	 * @return contact lookup, or null if none is found
	 */
	public static String getAvatarContactLookup(Conversation conversation){

		String result = null;

		if (conversation != null && !TextUtils.isEmpty(conversation.mPhoneLookupPairs)) {
			if (conversation.recipients != null && conversation.recipients.size() == 1)
				result = IUMessage.getOneContactLookup(conversation.mPhoneLookupPairs);
			else {
				String partcipant;
				if (conversation.recipients != null && conversation.recipients.size() > 1)
					partcipant = getParticipant(conversation.mSender, conversation.recipients, conversation.isIncomingDirection());
				else
					partcipant = conversation.participants;
				if (!TextUtils.isEmpty(partcipant)){   
					result = IUMessage.getParticipantLookupByPhone(conversation.mPhoneLookupPairs, partcipant);
				}
			}
		}

		return result;
	}

	/**
	 * Incoming messages prefer a sender that is not the local user; otherwise the first non-empty
	 * recipient that is not "Me:" is taken. Returns null when none qualifies.
	 */
	private static String getParticipant(String sender, Vector<String> recipients, boolean isIncomming){

		String number = null;

		if (isIncomming && !TextUtils.isEmpty(sender)) {
			if (!sender.startsWith(ME_PREFIX))
				number = sender;
		}

		if (TextUtils.isEmpty(number) && recipients != null){
			for (String recipient : recipients)
				if (!TextUtils.isEmpty(recipient) && !recipient.startsWith(ME_PREFIX)){
					number = recipient;
					break;
				}
		}

		return number;
	}


	/**
	 * Removes only the first "Me:" entry and skips null entries while searching.
	 */
	private static void removeMeFromRecipients(Vector<String> participants){
		int id = -1;
		for (int i = 0; i < participants.size(); i++){
			String s = participants.get(i);
			if (!(s == null) && s.startsWith(ME_PREFIX)){
				id = i;
				break;
			}
		}

		if (id >= 0)
			participants.remove(id);
	}

	/**
	 * Sort entry pairing a sort key with the contact's index in the original list; equals and
	 * hashCode follow the name so they agree with compareTo.
	 */
	private static class Name implements Comparable<Name>{
		public String name;
		public int index;
		public String phoneType;

		Name(String n, int i, String t){
			name = n;
			index = i;
			phoneType = t;
		}

		@Override
		public int compareTo(Name obj){
			return this.name.compareTo(obj.name);
		}

		@Override
		public boolean equals(Object another) {

			if (another instanceof Name){
				return this.compareTo((Name)another) == 0;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

	}

	/**
	 * Display parts of a sender. toString adds the type in parentheses only where they are
	 * missing: name "Ann" with type "(Mobile)" or "Mobile" gives "Ann (Mobile)", and an empty name
	 * gives "".
	 */
	public static class FormattedSender{

		public String name;
		public String type;
		public String displayName;

		@Override
		public String toString() {

			if(TextUtils.isEmpty(name))
				return "";

			StringBuffer sb = new StringBuffer(name);

			if(!TextUtils.isEmpty(type)){

				if(!type.startsWith("(")){
					sb.append(" (");
				}
				else{
					sb.append(" ");
				}

				sb.append(type);

				if(!type.endsWith(")")){
					sb.append(")");
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Deletes every default-number row of the contact across its raw contacts, through the
	 * sync-adapter URI, and returns the number of rows deleted.
	 */
	public static int deleteDefaultNo(Context context, long contactId){

		Uri no_sync_uri = ContactsContract.Data.CONTENT_URI;
		no_sync_uri = no_sync_uri.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		int result = context.getContentResolver().delete(no_sync_uri, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
				+ DEFAULT_NUMBER_MIMETYPE + "'", new String[] { String.valueOf(contactId) });

		return result;
	}

	/**
	 * Builds a contact from its first email row: the address in email, the email type in
	 * phoneType, the label and the lookup key. Returns null when the contact has no emails.
	 */
	private static Contact getDefaultEmailType(Context context, long contactId) {

		Contact contact = null;
		Cursor cursor = getContactEmailInfo(context, contactId);
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			}
			else {
				contact = new Contact();

				int index = cursor.getColumnIndex(Data.DATA1);
				contact.email = cursor.getString(index);
				index = cursor.getColumnIndex(Data.DATA2);
				contact.phoneType =  cursor.getInt(index);
				index = cursor.getColumnIndex(Data.DATA3);
				contact.label =  cursor.getString(index);
				contact.lookupKey = getContactLookupKeyByContactId(contactId);

				cursor.close();
			}
		}

		return contact;
	}

	public static Cursor getContactsWithEmail(Context context)
	{
		String orderBy = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc" ;

		Cursor cursor = context.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, null, null, orderBy);

		return cursor;
	}

	/**
	 * All contacts that have a display name, sorted by upper-cased name; the cursor is not moved.
	 */
	public static Cursor getContactsWithPhoneOrEmail(Context context)
	{
		final String orderBy = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc" ;
		final String where = " " + ContactsContract.Contacts.DISPLAY_NAME + " is not null ";

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, where , null, orderBy);

		return cursor;
	}

	public static void resetCache(){

		// Clears the whole sender cache; updateCache calls this after a contact change.
		senderLookup.clear();
	}

	public static void cleanupMessageLookupCache( ArrayList<Long> msgIds){

		for(Long msgId : msgIds)
		{
			senderLookup.remove(msgId);
		}
	}

	/**
	 * Gets the default numbers for contacts
	 * @param context Context
	 * @return contact array
	 */
	public static Contact[] getDefaultNumArr(Context context){

		Cursor cursor = null;
		Contact[] contactArr = null;

		try{

			cursor = context.getContentResolver().query(
					Data.CONTENT_URI,
					new String[] { Data.CONTACT_ID, Data.DATA1, Data.DATA2, Data.DATA3,Data.DATA3 },
					Data.MIMETYPE + "='" + DEFAULT_NUMBER_MIMETYPE + "'",
					null,
					null);

			if ((cursor == null) || (!cursor.moveToFirst())){
				return null;
			}

			int count = cursor.getCount();
			contactArr = new Contact[count];

			int i = 0;
			int contactIdIndex = cursor.getColumnIndex(Data.CONTACT_ID);
			int phoneNumberIndex = cursor.getColumnIndex(Data.DATA1);
			int phoneTypeIndex = cursor.getColumnIndex(Data.DATA2);
			int exchangeTypeIndex= cursor.getColumnIndex(Data.DATA3);
			String tempAddress;

			do{

				contactArr[i] = new Contact();
				contactArr[i].contactId = cursor.getLong(contactIdIndex);

				tempAddress = cursor.getString(phoneNumberIndex);

				if (isEmail(tempAddress))
					contactArr[i].email = tempAddress;
				else {
					contactArr[i].setPhoneNumbersStr(tempAddress);
					contactArr[i].setMSISDN(contactArr[i].getPhoneNumbersStr());
				}

				contactArr[i].phoneType = cursor.getInt(phoneTypeIndex);
				contactArr[i].exchangeType = cursor.getInt(exchangeTypeIndex);

				// A stored type below 1 is resolved again from the contact's phone rows; 0 means
				// the number matched none of them.
				if (contactArr[i].phoneType < 1)
					contactArr[i].phoneType = getPhoneType(context, contactArr[i].contactId, contactArr[i].getPhoneNumbersStr());

				if ((contactArr[i].phoneType == 0 || contactArr[i].phoneType == Phone.TYPE_ASSISTANT) && contactArr[i].label == null) {
					deleteDefaultNo(context, contactArr[i].contactId);
					contactArr[i].contactId = -1;
				}

				i++;
			}while(cursor.moveToNext());

		}
		finally{
			if (cursor != null)
				cursor.close();
		}

		return contactArr;
	}

	
	/**
	 * Columns for the debug dump of the Data table; the DATA_ positions below must follow this
	 * order.
	 */
	private static final String[] PROJECTION_DATA = new String[] {ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.CONTACT_ID,  ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.DATA1,  ContactsContract.Data.DATA2,  ContactsContract.Data.DATA3};

	private static final int DATA_ID = 0;
	private static final int DATA_RAW_CONTACT_ID = 1;
	private static final int DATA_CONTACT_ID = 2;
	private static final int DATA_DISPLAY_NAME = 3;
	private static final int DATA_MIMETYPE = 4;
	private static final int DATA_DATA1 = 5;
	private static final int DATA_DATA2 = 6;
	private static final int DATA_DATA3 = 7;

	/**
	 * Columns for the debug dump of the Contacts table, read through the CONTACTS_ positions.
	 */
	private static final String[] PROJECTION_CONTACTS = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,  ContactsContract.Contacts.DISPLAY_NAME };
	private static final int CONTACTS_ID = 0;
	private static final int CONTACTS_LOOKUP = 1;
	private static final int CONTACTS_DISPLAY_NAME = 2;

	/**
	 * Middle and family name positions in PROJECTION_CONTACT_NAMES, after display name (0) and
	 * given name (1).
	 */
	private static final int INDEX_CONTACT_NAMES_MIDDL_NAME = 2;
	private static final int INDEX_CONTACT_NAMES_FAMILY_NAME = 3;

	/**
	 * Returns the first raw contact id of the contact, or -1 when there is none, the id is below
	 * 1, or the query fails (the failure is logged).
	 */
	public static long getRawContactId( Context context, long contactId)
	{
		Cursor c = null;
		try {
			long raw_contact_id = -1;

			try {
				c = getRawContactsCursor(context, contactId);

				if (c!=null && c.moveToNext()) {
					raw_contact_id = c.getLong(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "#### getRawContactId " + contactId + " exception: ", ex);
			}

			return raw_contact_id;

		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the ids of all raw contacts of the contact, or null for ids below 1. The array is
	 * sized from getCount, and moveToNext starts before the first row, so every row is read.
	 */
	public static int[] getRawContactIds(Context context, long contactId) {
		Cursor c = null;
		try {
			int[] raw_ids = null;

			c = getRawContactsCursor(context, contactId);

			if (c==null)
				return null;
			raw_ids = new int[c.getCount()];

			int i = 0;

			while (c.moveToNext())
				raw_ids[i++] = c.getInt(0);

			return raw_ids;

		} finally {
			if (c != null)
				c.close();
		}
	}	
	
	
	/**
	 * Ids below 1 give null without a query.
	 */
	private static Cursor getRawContactsCursor(Context context, long contactId){

		if(contactId >= 1){
			return context.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String [] {ContactsContract.RawContacts._ID},
					ContactsContract.RawContacts.CONTACT_ID  + "=?",
					new String[]{String.valueOf(contactId)},
					null);
		}

		return null;
	}

	/**
	 * The contact's group-membership data rows, positioned on the first row, or null when it
	 * belongs to no group or the id is negative.
	 */
	public static Cursor getGroupsByContactId(Context context, long contactId){

		Cursor cur = null;

		if (contactId>=0){

			Uri uri = ContactsContract.Data.CONTENT_URI;

			String where = ContactsContract.Data.CONTACT_ID  +  "=" + contactId + " AND " +
					ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

			Cursor emailCur = context.getContentResolver().query(uri, null, where, null, null);

			if (emailCur != null){
				if (!emailCur.moveToFirst()){
					emailCur.close();
					emailCur = null;
				}
				else{
					cur = emailCur;
				}
			}
		}

		return cur;
	}

	/**
	 * Returns the distinct contact ids of the phone and email data rows, in display-name order, as
	 * a list like "7, 3". A repeated id such as 7 in 7, 3, 7 is listed once. Returns null when the
	 * query finds no rows.
	 */
	public static String getFromDataContactListsWithPhoneOrEmail(Context context)
	{
		HashSet<String> ids = new HashSet<String>();
		String next_id;
		StringBuilder contactIdListBuf;
		Cursor cursor = null;

		Uri uri = ContactsContract.Data.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.Data.CONTACT_ID };

		Log.i(TAG, "before getFromDataContactListsWithPhoneOrEmail");
		final String orderBy = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc" ;

		final String where = " " + ContactsContract.Contacts.DISPLAY_NAME + " is not null " +
				" AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
				" OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

		try{

			cursor = context.getContentResolver().query(uri, projection, where , null, orderBy);
			if (cursor == null || !cursor.moveToFirst())
				return null;

			int index = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			contactIdListBuf = new StringBuilder();

			do {
				next_id = cursor.getString(index);
				if (!ids.contains(next_id)) {
					contactIdListBuf.append(next_id).append(STR_COMMA);
					ids.add(next_id);
				}
			} while (cursor.moveToNext());
		}
		finally{

			if(cursor != null)
				cursor.close();
		}

		// Removes the trailing ", " left by the loop.
		return contactIdListBuf.substring(0, contactIdListBuf.length() - 2).toString();
	}

	/**
	 * The id list goes into the SQL text as written; contacts without a display name are excluded.
	 */
	public static Cursor getContactsWithPhoneOrEmail(Context context, String contactIdList)
	{  
		final String orderBy =  ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC" ;  

		final String where = ContactsContract.Contacts._ID + " IN (" + contactIdList + ") "+
				" AND " + ContactsContract.Contacts.DISPLAY_NAME + " is not null ";

		Uri uri = ContactsContract.Contacts.CONTENT_URI;

		Cursor cursor = context.getContentResolver().query(uri, null, where , null, orderBy);

		return cursor;
	}

	/**
	 * Returns the members of the group that also appear in fullContactIdList, sorted by display
	 * name. The list is split on commas, and spaces around them are ignored. A null list lets no
	 * member through.
	 */
	public static Cursor getContactsByGroupId(Context context, long groupId, String fullContactIdList){


		Cursor cur = null;

		if (groupId>=0){

			StringBuilder contactIdListBuf;
			Cursor groupsCur = getContactListByGroupId(context, groupId);
			String id;

			if (groupsCur != null){
				if (!groupsCur.moveToFirst()){
					groupsCur.close();
					groupsCur = null;
				}
				else{
					int index = groupsCur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
					Set<String> allowedIds = new HashSet<String>();
					if (fullContactIdList != null)
						allowedIds.addAll(Arrays.asList(fullContactIdList.trim().split("\\s*,\\s*")));
					contactIdListBuf = new StringBuilder();

					do {
						id = groupsCur.getString(index);
						if (allowedIds.contains(id))
							contactIdListBuf.append(contactIdListBuf.length() > 0 ? STR_COMMA : "").append(id);
					} while (groupsCur.moveToNext());

					groupsCur.close();
					cur = getContactsWithPhonesForGroup(context, contactIdListBuf.toString());
				}
			}
		}
		return cur;
	}	

	/**
	 * Normalizes without keeping "Me:"-prefixed values; see the two-argument form.
	 */
	public static String convertNumberToE164(String originNumber)
	{
		return convertNumberToE164(originNumber, false);
	}

	/**
	 * Brings a number into "+country" form. The input is trimmed. Emails, the web-messages marker,
	 * and "Me:" values (unless doNotRemoveMe) are returned as they are. Private, withheld and
	 * voicemail-welcome senders become "Private Number". Any other value is cut at its first
	 * dialing instruction and reduced to its digits; a leading '+' or '*' is kept. A null input
	 * returns null, and any failure is logged and returns the value reached so far.
	 */
	public static String convertNumberToE164(String originNumber, boolean doNotRemoveMe)
	{
		String directoryNumber = null;

		try {
			if (originNumber != null) {
				originNumber = originNumber.trim();
			}

			if (!TextUtils.isEmpty(originNumber)
					&& !isEmail(originNumber)
					&& (!originNumber.startsWith(ME_PREFIX) || (originNumber.startsWith(ME_PREFIX) && doNotRemoveMe))) {

				if (originNumber.startsWith(PRIVATE_NUMBER_PREFIX)) {
					originNumber = checkUnknownPrivateCaller(originNumber);
				}
				else if (originNumber.startsWith(VVM_WELCOME_SENDER)) {
					originNumber = checkUnknownPrivateCaller(originNumber);
				}
				else if (!isWebMessages(originNumber)){
					if (originNumber.startsWith(WITHHELD)){

						originNumber = checkUnknownPrivateCaller(originNumber);

					} else {

						try {
							// Everything from the first ';', ',', 'p', 'w', '#' or '*' after
							// position 0 is dropped, so "5551234567;ext=9" becomes "5551234567".
							originNumber = removeDialingInstruction(";",originNumber);
							originNumber = removeDialingInstruction(",",originNumber);
							originNumber = removeDialingInstruction("p",originNumber);
							originNumber = removeDialingInstruction("w",originNumber);
							originNumber = removeDialingInstruction("#",originNumber);
							originNumber = removeDialingInstruction("*",originNumber);
							char[] origChar = originNumber.toCharArray();
							int size = originNumber.length();
							StringBuilder newString = new StringBuilder();
							int startCount = 0;
							if(originNumber.length() > 1){		 
								// A leading '+' or '*' survives the digit filter; every other
								// non-digit is removed. With doNotRemoveMe, "Me:+15551234567"
								// loses its prefix here and ends as "+15551234567".
								if (originNumber.startsWith("+")||(originNumber.startsWith("*"))) {		
									newString.append(String.valueOf(origChar[0])); 
									startCount =1;
								}
							}

							for( int i =startCount; i< size; i++){				       
								if (Character.isDigit(origChar[i])) {
									// Integer.valueOf parses digits from any script, so the result
									// always uses ASCII 0-9.
									newString.append(Integer.valueOf(String.valueOf(origChar[i]))); 
								}
							}


							originNumber = newString.toString();

						} catch (Exception e){ //just in case cannot handle - and regular parentheses - removing
							Log.e(TAG, "could not string - or () from number");
						}

						// Input with no digits left becomes "Private Number".
						if (TextUtils.isEmpty(originNumber)) {
							originNumber = PRIVATE_NUMBER;
						} else if (originNumber.length() > 9 && !originNumber.startsWith("+") && !originNumber.startsWith("*")) {
							// "0044201234567" becomes "+44201234567".
							if (originNumber.startsWith("00")) {
								originNumber = "+" + originNumber.substring(2);
							}
							else if ((originNumber.startsWith("1") || originNumber.startsWith("972"))&& originNumber.length() >= 11){ 
								originNumber = "+" + originNumber;
							}
							else if (originNumber.length() == 10 && (originNumber.startsWith("05") || originNumber.startsWith("07"))){
								originNumber = "+972" + originNumber.substring(1);

							}

							else if (originNumber.startsWith(ME_PREFIX)) {
								directoryNumber = PlatformUtils.getMyPhoneNumber();
								originNumber = "+1" + directoryNumber;
							} else if(!originNumber.startsWith("011")){
								originNumber = "+1" + originNumber;
							}
						}
					}
				}
			}
		} catch (Exception e){

			Log.e("probleem with e164 for number" + originNumber);
		}

		return originNumber;

	}


	/**
	 * The search starts at index 1, so a leading '*' or '#' (as in "*86") is kept; everything from
	 * the first later occurrence is cut.
	 */
	private static String removeDialingInstruction(String dialInstruction,
			String originNumber) {
		int indexOfdialinginstruction =  originNumber.indexOf(dialInstruction,1);

		if (indexOfdialinginstruction > 0)
			originNumber = originNumber.substring(0, indexOfdialinginstruction);
		return originNumber;
	}

	/**
	 * Finds the contact's phone row whose stored number equals phoneNum exactly, with no
	 * normalization, and returns its label. Assistant and custom types without a label return
	 * "Assistant" and "Custom". Returns null when no row matches or the label is empty for other
	 * types.
	 */
	public static String getPhoneLabel(Context context, long contactId, String phoneNum)
	{
		String result = null;

		if (!TextUtils.isEmpty(phoneNum)){

			ContentResolver resolver = context.getContentResolver();

			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

			String where = ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " +
					ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";

			Cursor cur = resolver.query(uri, null, where, new String[] { phoneNum }, null);

			if (cur != null){
				if (!cur.moveToFirst()){
					cur.close();
					cur = null;
				}
				else{

					int index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
					result = cur.getString(index);
					int indexPhoneNumber = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phoneType = cur.getInt(indexPhoneNumber);

					// Addresses the case of Assistant label
					if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT && TextUtils.isEmpty(result)){

						result ="Assistant";
					}
					// Addresses the case of a custom label
					else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && TextUtils.isEmpty(result)){

						result = "Custom";
					}

					cur.close();
					cur = null;
				}
			}
		}

		return result;
	}


	/**
	 * Returns the default phones for the contacts
	 * @param context Context
	 * @return default phone numbers
	 */

	public static String[] getDefaultPhoneNumArr(Context context){

		Cursor cursor = null;
		String[] contactArr = null;

		cursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.DATA1 },
				Data.MIMETYPE + "='" + DEFAULT_NUMBER_MIMETYPE + "'",
				null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ArrayList<String> contactArrList = new ArrayList<String>();

				int phoneNumberIndex = cursor.getColumnIndex(Data.DATA1);
				String tempAddress;

				do{

					tempAddress = cursor.getString(phoneNumberIndex);
					if (!TextUtils.isEmpty(tempAddress) && !isEmail(tempAddress) && !contactArrList.contains(tempAddress))
						contactArrList.add(tempAddress);

				} while (cursor.moveToNext());

				cursor.close();

				if (contactArrList.size() > 0) {
					contactArr = new String[contactArrList.size()];
					contactArrList.toArray(contactArr);
				}
			}
			else 
				cursor.close();
		}

		return contactArr;
	}   

	/**
	 * Only one refresh runs at a time: the synchronized check and the flag make calls during a
	 * running refresh return at once. The low-priority worker resets the ContactsManager cache,
	 * then this class's cache, clears the flag, and only then tells the current activity, so a new
	 * refresh may start during that callback.
	 */
	public static synchronized void updateCache() {

		if (isUpdateCacheRuning)
			return;

		isUpdateCacheRuning = true;

		Thread t = new Thread("ContactUtils inner thread - updateCache()") {

			@Override
			public void run() {

				// Reset is enabled before resetCache is called on ContactsManager.
				ContactsManager.getInstance().enableResetCache(true);
				ContactsManager.getInstance().resetCache();

				ContactUtils.resetCache();
				isUpdateCacheRuning = false;

				EncoreActivity encoreActivity = EncoreApplication.getInstance().getCurrentActivity();

				if(encoreActivity != null){
					encoreActivity.onContactChanged();
				}

				Log.i("ContactChanged ", "ContactChanged  cache ended");
			}
		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Returns true when both keys name the same contact. Equal strings match without a query, and
	 * different keys match when they resolve to the same positive contact id. A null key always
	 * gives false, even when both are null.
	 */
	public static boolean compareContacts(String lookup1, String lookup2) {

		boolean same = true;

		if (lookup1 != null && lookup2 != null) {
			if (!lookup1.equals(lookup2)) {
				int contactId1 = getContactIdByLookup(lookup1);
				int contactId2 = getContactIdByLookup(lookup2);

				if (contactId1 <= 0 || contactId1 != contactId2)
					same = false;
			}
		} else
			same = false;

		return same;
	}

	/**
	 * Returns the contact id for a lookup key, or -1. Empty keys and keys starting with "!" return
	 * -1 without a query, and query errors are logged and give -1.
	 */
	public static int getContactIdByLookup(String lookup) {
		int id = -1;

		if (TextUtils.isEmpty(lookup) || lookup.startsWith("!")) {
			return id;
		}

		ContentResolver resolver = EncoreApplication.getContext().getContentResolver();
		Cursor cursor = null;
		try {
			Uri uri = getContactLookupUri(lookup);
			if (uri == null) {
				return id;
			}
			cursor = resolver.query(uri, PROJECTION_CONTACT_ID, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				id = cursor.getInt(0);
		} catch (Exception ex) {
			Log.e(TAG, "getContactIdByLookup Exception : ", ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return id;
	}

	/**
	 * Contacts.lookupContact resolves the key to a content URI that carries the current contact
	 * id.
	 */
	public static Uri getContactUriByLookup(String contactLookupKey){   

		ContentResolver contentResolver = EncoreApplication.getContext().getContentResolver();
		Uri lookupUri = getContactLookupUri(contactLookupKey);

		return ContactsContract.Contacts.lookupContact(contentResolver, lookupUri);
	}

	/**
	 * Appends the key to the Contacts lookup URI; the provider resolves it when the URI is
	 * queried.
	 */
	private static Uri getContactLookupUri(String contactLookupKey){   
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);

	}

	/**
	 * Collects the normalized numbers from video-profile data rows of the contact's raw contacts
	 * that belong to the video account type. Returns null when the lookup finds no contact or no
	 * such raw contact. Returns an empty list when those raw contacts carry no video rows.
	 */
	public static ArrayList<String> getVideoAddressesByLookup(Context context, String clookup){

		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,clookup);
		Cursor contactCur = null;
		Cursor phoneCur = null;
		Cursor rawContactCursor = null;
		ArrayList<String> addresses = null;

		try {
			contactCur =context.getContentResolver().query(uri, null, null, null, null);

			if (contactCur != null && contactCur.moveToFirst()) {

				addresses = new ArrayList<String>();
				String tmp;

				int index = contactCur.getColumnIndex(Contacts._ID);
				long contactId = contactCur.getLong(index);

				StringBuilder where = new StringBuilder(); 
				where.append(ContactsContract.RawContacts.CONTACT_ID).append("=?");
				where.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" = '").append(VIDEO_ACCOUNT_TYPE).append("'");

				rawContactCursor = context.getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI, 
						new String [] {ContactsContract.RawContacts._ID},
						where.toString(),
						new String[]{String.valueOf(contactId)},
						null);

				if(rawContactCursor != null && rawContactCursor.moveToFirst()){

					index = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);

					do{

						long rawContactId = rawContactCursor.getLong(index);

						// Only one data cursor is open at a time: the previous one is closed
						// before the next raw contact is queried.
						if (phoneCur != null)
							phoneCur.close();
						phoneCur = ContactUtils.getContactPhonesByMimeType(context, rawContactId, VIDEO_MIME_TYPE);

						if (phoneCur != null && phoneCur.moveToFirst()){

							int phoneNumIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

							do{

								tmp = phoneCur.getString(phoneNumIndex);
								tmp = convertNumberToE164(tmp.trim());
								Log.v(TAG,"getVideoAddressesByLookup number " + tmp + " is a video number for contact id: " + contactId);
								addresses.add(tmp);

							}while(phoneCur.moveToNext());
						}
					}while(rawContactCursor.moveToNext());
				}
				else{
					addresses = null;
				}
			}

		} finally {
			// Each cursor is closed in its own try, so one failing close does not leave the others
			// open.
			if (contactCur != null){
				try{
					contactCur.close();
				}catch(Exception ex){

					Log.e(TAG, "Catched Exception" , ex);
				}
			}
			if (phoneCur != null){
				try{
					phoneCur.close();
				}catch(Exception ex){

					Log.e(TAG, "Catched Exception" , ex);
				}
			}

			if (rawContactCursor != null){
				try{
					rawContactCursor.close();
				}catch(Exception ex){

					Log.e(TAG, "Catched Exception" , ex);
				}
			}
		}

		return addresses;
	}

	/**
	 * Returns data rows of one raw contact for any mimetype, with columns _id and DATA1 to DATA3;
	 * the cursor is not moved and the caller closes it.
	 */
	public static Cursor getContactPhonesByMimeType(Context context, long rawContactId, String mimeType)
	{
		Cursor c = null;
		ContentResolver resolver = context.getContentResolver();
		c = resolver.query(
				Data.CONTENT_URI,
				new String[] { Data._ID,  Data.DATA1,Data.DATA2, Data.DATA3},
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(rawContactId), mimeType }, null);

		return c;
	}


	/**
	 * Matches DATA1 of video-profile rows exactly against phoneNum, with no normalization. Returns
	 * a cursor on its first row, or null.
	 */
	public static Cursor getVideoContactInfoByPhoneNumber(Context context, String phoneNum)
	{
		Cursor cursor = null;
		if (phoneNum == null || phoneNum.trim().length() == 0) {
			return cursor;
		}

		final String where = Data.DATA1 + " = ? AND " + Data.MIMETYPE + " = '" +  VIDEO_MIME_TYPE + "'";

		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] { phoneNum }, null);
		if (cur != null) {
			if (!cur.moveToFirst()) {
				cur.close();
			}
			else{
				cursor = cur;
			}
		}

		return cursor;
	}

	/**
	 * getContactInfo already returns the cursor on its first row or null; the isClosed guard
	 * avoids closing a cursor twice.
	 */
	public static String getContactLookupKeyByContactId(long contactId) {

		Cursor cursor = getContactInfo(EncoreApplication.getContext(), contactId);
		String lookup = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				lookup = getContactLookup(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return lookup;
	}

	/**
	 * Result of building a conversation title. tid is set only when another thread was found for
	 * the participants. wasContactMunged marks a stored lookup that no longer owns the address.
	 * countNames is the number of participants other than the local user. wasContactChanged is
	 * true when the final lookup differs from the stored one, and lookup holds the final key.
	 */
	public static class ContactDetailsResult{

		public String displayName;
		public String tid;
		public boolean wasContactMunged;
		public int countNames;
		public boolean wasContactChanged;
		public String lookup;

		@Override
		public String toString() {


			return "ContactDetailsResult displayName=" + displayName + " tid=" + tid +
					" wasContactMunged=" + wasContactMunged + " wasContactChanged=" + wasContactChanged +
					" countNames=" + countNames;
		}
	}

	/**
	 * lookups and recipients are paired by index. With one lookup, its display name is used, or
	 * else the first recipient formatted as a number. With several, each pair up to the shorter
	 * list gives a short name. The names are then told apart, sorted and joined as in
	 * getGroupConversationName. Empty or null inputs give "".
	 */
	public static String getFirstNamesFromMessageFromDB(Vector<String> lookups, Vector<String> recipients) {

		String samePL = "";
		if (lookups == null || lookups.isEmpty() || recipients == null || recipients.isEmpty())
			return samePL;

		if (lookups.size() <= 1){
			samePL = getContactDisplayNameByLookup(lookups.firstElement());
			if (TextUtils.isEmpty(samePL))
				samePL = Utils.formatPhoneNumberToString(recipients.firstElement());
			return samePL;
		}

		String nextLookup;
		String nextPhone;
		String next;

		ArrayList<String> names = new ArrayList<String>(recipients.size());
		ArrayList<String[]> allNames = new ArrayList<String[]>(recipients.size());

		for(int i=0; i< lookups.size() && i< recipients.size(); i++) {

			nextLookup = lookups.get(i);
			nextPhone = recipients.get(i);

			next = getContactShortNameByLookup(nextLookup, nextPhone, allNames);

			if (next == null) {
				next = Utils.formatPhoneNumberToString(nextPhone);

			} else if (next.matches(REGEX_NUM)&&(next.length()>6))
				next = Utils.formatPhoneNumberToString(next);

			names.add(next);

		}
		return (checkDuplicationAndSortingGroupName(names, allNames));

	}

	/**
	 * Builds a conversation title from the thread's phone-to-lookup pairs (plpString), recipients
	 * and sender, and reports whether the stored lookup was stale. The sender must not be null.
	 */
	public static ContactDetailsResult getFirstNamesFromMessageFromDB(String plpString, long tid, Vector<String> recipients, String participants, String sender){

		ContactDetailsResult cdr = new ContactDetailsResult();
		String tempResult[] = null;
		String lookup = null;
		
		// A thread with only the local user returns the raw "Me:" sender as its name.
		if(sender.startsWith(ME_PREFIX)&&recipients.isEmpty()){
			cdr.countNames = 1;
			tempResult = new String[]{sender,null,null};
		}else{
			Vector<String> _recipients = new Vector<String>(recipients.size());
			_recipients.addAll(recipients);
			
			if (!TextUtils.isEmpty(sender))
				if (!_recipients.contains(sender) && !sender.startsWith(ME_PREFIX))
					_recipients.add(sender);
	
			removeMeFromRecipients(_recipients);
			cdr.countNames = _recipients.size();
			// More than one other participant gives a group title from first names, with no single
			// lookup to compare.
			if(cdr.countNames > 1){
				tempResult = getGroupConversationName(tid, _recipients, sender, plpString);
			}else{
				lookup = IUMessage.getOneContactLookup(plpString);
	
				if(!TextUtils.isEmpty(lookup)&&(!_recipients.isEmpty())){
					String addess = _recipients.elementAt(0);
					boolean isAddressBelongsToContact = isAddressBelongsToContact(addess, lookup);
	
	
					Log.i(TAG, "lookup: " + lookup + " address:" + addess + " checking for munged contact");
	
					// The stored lookup still owns the address, so it is used directly and
					// returned as the updated lookup.
					if(isAddressBelongsToContact){
						Log.i(TAG, "Contact lookup is valid");
						tempResult = getContactConversationName(lookup, tid, _recipients, participants, sender);
						tempResult[2] = lookup;
					}else{
						// The stored lookup no longer owns the address: it is cleared from the
						// thread in the message store and the name is resolved again without it.
						cdr.wasContactMunged = true;
						Log.i(TAG, "Contact munged! - clearing lookup from tables");
	
						MBox.getInstance().clearThreadLookup(tid);
						Log.i(TAG, "Contact munged! - recalculating lookup");
						tempResult = getContactConversationName(null, tid, _recipients, participants, sender);
	
					}
				}
				else{
					tempResult = getContactConversationName(lookup, tid, _recipients, participants, sender);
				}
			}
		}
		
		if(tempResult != null){

			cdr.displayName = tempResult[0];

			if(tempResult[1] != null){
				cdr.tid = tempResult[1];
			}

			String updatedLookup = tempResult[2];

			// Null on both sides means unchanged; equal strings mean unchanged; one side null
			// means changed.
			if(updatedLookup == null && lookup == null){
				cdr.wasContactChanged = false;
			}
			else if (updatedLookup != null && lookup != null){
				cdr.wasContactChanged = updatedLookup.equals(lookup) ? false : true;
			}
			else{
				cdr.wasContactChanged = true;
			}

			Log.i(TAG, "updatedLookup=" + updatedLookup + " lookup=" + lookup + " wasContactChanged=" + cdr.wasContactChanged);

			cdr.lookup = (updatedLookup != null) ? updatedLookup : lookup;
		}

		Log.i(TAG, "getFirstNamesFromMessageFromDB() - result: " + cdr.toString());
		
		return cdr;
	}

	/**
	 * True when the address, normalized, is one of the contact's normalized phone numbers or
	 * emails. Numbers must be equal as strings after normalization. A "Me:" address is kept as is
	 * and so matches nothing, and an unresolvable lookup gives false.
	 */
	private static boolean isAddressBelongsToContact(String address, String lookup) {

		Set<String> addresses = ContactUtils.getAllContactsAddressesFromNative(context, lookup);

		String convertedAddress = ContactUtils.convertNumberToE164(address);

		if((addresses != null) && (addresses.contains(convertedAddress))){
			return true;
		}

		return false;

	}

	/**
	 * Builds a group title from each participant's short name. The lookup comes from the thread's
	 * phone-to-lookup map; when it gives no name, a candidate lookup is requested from the message
	 * store, and a changed lookup is saved for the thread.
	 */
	private static String[] getGroupConversationName(long tid, Vector<String> recipients, String sender, String plpString) {

		Vector<String> participants = new Vector<String>(recipients);
		String nextLookup;
		String next;
		String newlookup;

		ArrayList<String> names = new ArrayList<String>(participants.size());
		ArrayList<String[]> allNames = new ArrayList<String[]>(participants.size());
		HashMap<String, String> phoneLookupPairs = IUMessage.getPhoneLookupsMap(plpString);

		for(int i=0; i< participants.size(); i++){

			nextLookup = phoneLookupPairs.get(participants.get(i));

			// if you cannot find the participant in the lookups map, you need to ask DB to re-calculate - remap
			next =  getContactShortNameByLookup(nextLookup, participants.get(i), allNames);

			if (TextUtils.isEmpty(next)){
				newlookup = MBox.getInstance().findCandidateContactLookup(participants.get(i));
				// allNames must hold exactly one entry per name at the same index, because the
				// duplicate handling indexes both lists together; the failed attempt's entry is
				// removed before retrying.
				while (allNames.size() > i)
					allNames.remove(allNames.size() - 1);
				next =  getContactShortNameByLookup(newlookup, participants.get(i), allNames);
				if (!TextUtils.equals(nextLookup, newlookup))
					MBox.getInstance().updateParticipantsLookupsInDB(tid, participants.get(i), newlookup);
			}

			if (next == null)
				next = Utils.formatPhoneNumberToString(participants.get(i));	    

			names.add(next);
		}

		return new String[] {checkDuplicationAndSortingGroupName(names, allNames), null, null};

	}

	/**
	 * Duplicates are resolved before sorting, while indexes in names still line up with allNames.
	 * Names are joined as "A, B & C"; two names give "A & B" and one gives "A".
	 */
	private static String checkDuplicationAndSortingGroupName(ArrayList<String> names, ArrayList<String[]> allNames){

		StringBuilder result = new StringBuilder();

		checkNameDuplication(names, allNames);

		FrogUISorter.sort(names);

		for(int i=0; i< names.size(); i++){
			result.append(names.get(i));

			if(i == names.size() - 2){
				result.append(STR_AND);
			}

			else if(i < names.size() - 2){
				result.append(STR_COMMA);
			}

		}

		return result.toString();
	}

	// Orders names: plain names alphabetically, then phone numbers, then emails
	private static class FrogUISorter {

		public static void sort(ArrayList<String> names){

			ArrayList<String> fullNamesArray = new ArrayList<String>();
			ArrayList<String> phoneNumbersArray = new ArrayList<String>();
			ArrayList<String> emailsArray = new ArrayList<String>();

			for (String name : names){
				if (name.matches(REGEX_EMAIL))
					emailsArray.add(name);
				else if (name.matches(REGEX_NUM_FORMATTED))
					phoneNumbersArray.add(name);
				else
					fullNamesArray.add(name);
			}

			names.clear();

			String[] fullNamesSortedArray = fullNamesArray.toArray(new String[fullNamesArray.size()]);
			Arrays.sort(fullNamesSortedArray);

			for (String s : fullNamesSortedArray)
				names.add(s);

			names.addAll(phoneNumbersArray);
			names.addAll(emailsArray);
		}
	}

	/**
	 * Works on a copy: getDuplicationIndexes nulls later duplicates in the copy, so each group of
	 * equal names is handled once, from its first index, while names itself is rewritten.
	 */
	private static void checkNameDuplication(ArrayList<String> names, ArrayList<String[]> allNames){

		String [] strArr = names.toArray(new String[names.size()]);

		for(int i=0; i < strArr.length; i ++){

			int [] nextDuplInd = getDuplicationIndexes(strArr, i);
			if (nextDuplInd != null){
				Log.i(TAG, "There are " + nextDuplInd.length + " DuplicationIndexes");
				updateNamesForDuplicatesContactNames(names, allNames, nextDuplInd);
			}
		}

	}

	/**
	 * For each name in a duplicate group, a later member whose last name starts with the same
	 * letter makes both show the last name up to the first differing letter. Otherwise the name
	 * gets the last-name initial. For two "John" entries, Smith and Stone give "John Sm" and "John
	 * St", while Smith and Brown give "John S" and "John B". Indexes stop at the first -1.
	 */
	private static void updateNamesForDuplicatesContactNames(ArrayList<String> names, ArrayList<String[]> allNames, int [] duplInd){

		boolean full_duplication;
		Log.i(TAG, "updateNamesForDuplicatesContactNames length " + names.size() + " " + allNames.size() + " " + duplInd.length);
		boolean replaced[] = new boolean[duplInd.length];
		for (int i=0; i < duplInd.length  && duplInd[i] >= 0; i++) {

			String[] firstDupl = allNames.get(duplInd[i]);
			if (firstDupl == null){
				continue;
			}

			full_duplication = false;

			for (int j = i + 1; j < duplInd.length  && duplInd[j] >= 0 && !full_duplication ; j++) {

				if (duplInd[j] < 0)
					continue;

				String[] next_arr = allNames.get(duplInd[j]);
				if (next_arr == null){
					continue;
				}

				if ((firstDupl[2] != null) && (next_arr[2] != null) && (next_arr[2].length() > 0) && firstDupl[2].startsWith(next_arr[2].substring(0, 1))){ 
					names.set(duplInd[i], buildFullContactName(firstDupl[0], firstDupl[1], firstDupl[2], next_arr[2]));
					names.set(duplInd[j], buildFullContactName(next_arr[0], next_arr[1], next_arr[2], firstDupl[2]));
					// A member marked replaced is not reset to the initial-only form when its own
					// turn comes.
					replaced[j] = true;
					full_duplication = true;
				}
			}    

			if (!full_duplication && !replaced[i])
				names.set(duplInd[i], buildFullContactName(firstDupl[0], null, firstDupl[2], null));

		}

	}

	/**
	 * Joins the first name, the middle initial and a shortened last name with spaces. The last
	 * name is copied letter by letter up to and including the first letter that differs from
	 * otherLastName. When otherLastName starts with another letter, or is empty, only the first
	 * letter is kept. For "Smith" against "Stone" the result is "Sm".
	 */
	private static String buildFullContactName(String firstName, String middleName, String lastName, String otherLastName){

		StringBuilder buf = new StringBuilder();

		if (!TextUtils.isEmpty(firstName))
			buf.append(firstName.trim());

		if (!TextUtils.isEmpty(middleName)){
			if (buf.length() > 0) buf.append(STR_SPACE);
			buf.append(middleName.substring(0, 1));
		}

		if (!TextUtils.isEmpty(lastName)){

			char next;
			char nextLast;
			if (buf.length() > 0) buf.append(STR_SPACE);

			if (!TextUtils.isEmpty(otherLastName) && otherLastName.startsWith(lastName.substring(0, 1)))
				for (int i = 0; i < lastName.length(); i++) {
					next = lastName.charAt(i);
					buf.append(next);
					if (otherLastName.length() > i){
						nextLast = otherLastName.charAt(i);
						if (next != nextLast)
							break;
					}
					else
						break;
				}
			else
				buf.append(lastName.substring(0, 1));
		}

		return buf.toString();

	}

	/**
	 * Returns [currInd, dup1, dup2, ..., -1] for the names equal to strArr[currInd] after
	 * trimming, or null when there are none. Found duplicates are set to null in strArr, so later
	 * calls skip them. The -1 end mark is written only when the array has room; slots after it
	 * stay 0. For ["Ann", "Bob", "Ann"] and index 0 the result is [0, 2, -1].
	 */
	private static int[] getDuplicationIndexes(String[] strArr, int currInd) {
		String current = strArr[currInd];
		int[] duplIndexes = new int[strArr.length];
		int count = 0; 

		duplIndexes[count] = currInd;

		String next;

		for(int i = currInd + 1 ; current != null && i<strArr.length; i++) {

			next = strArr[i];

			if (next != null && next.trim().equals(current.trim())){
				count++;
				duplIndexes[count] = i;
				strArr[i] = null;
			}
		}      

		if (count < strArr.length - 1){
			duplIndexes[count + 1] = -1;
		}

		if (count <= 0)
			return null;

		return duplIndexes;
	}

	/**
	 * Returns the short name only when the address belongs to the lookup's contact; otherwise it
	 * returns null and records a null entry in allNames. A contact without a name row falls back
	 * to its display name.
	 */
	private static String getContactShortNameByLookup(String lookup, String phoneNumber, ArrayList<String[]> allNames){

		String shortName = null;

		if (!isAddressBelongsToContact(phoneNumber, lookup)){
			allNames.add(null);
		}else{

			int contactId = getContactIdByLookup(lookup);
			shortName = getContactShortNameByContactId(contactId, allNames, phoneNumber);

			if((shortName == null) && (contactId > 0)){
				shortName = getContactDisplayNameByLookup(lookup);
			}

		}
		return shortName;

	}

	private static String getContactShortNameByContactId(int contactId, ArrayList<String[]> allNames, String phoneNumber) {

		String shortName = null;
		Cursor cursor = getContactNamesCursor(contactId);

		shortName = getContactShortName(cursor, allNames);

		return shortName;

	}

	/**
	 * Adds exactly one entry to allNames: [given, middle, family], [display, null, null] when all
	 * three parts are null, or null when the cursor has no row. Returns the given name, else the
	 * family name, else the display name. The cursor is always closed here.
	 */
	public static String getContactShortName(Cursor cursor, ArrayList<String[]> allNames) {
		String firstName;
		try{
			if (cursor == null){
				allNames.add(null);
				return null;
			}

			if (cursor == null || !cursor.moveToFirst()){
				allNames.add(null);
				return null;
			}

			String displName = cursor.getString(INDEX_CONTACT_NAMES_DISPL_NAME);
			firstName = cursor.getString(INDEX_CONTACT_NAMES_FIRST_NAME);
			String middlName = cursor.getString(INDEX_CONTACT_NAMES_MIDDL_NAME);
			String lastName = cursor.getString(INDEX_CONTACT_NAMES_FAMILY_NAME);

			if (firstName == null && middlName == null && lastName == null)
				allNames.add(new String[]{displName, null, null});
			else
				allNames.add(new String[]{firstName, middlName, lastName});

			if (TextUtils.isEmpty(firstName))
				if (!TextUtils.isEmpty(lastName))
					firstName = lastName;
				else
					firstName = displName;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "#### getContactShortName exception : ", ex);
			firstName = null;
		}finally{

			if(cursor != null)
				cursor.close();
		}
		return firstName;
	}

	/**
	 * Returns [name, new thread id or null, lookup]. It tries the lookup's display name first.
	 * Failing that, a private or withheld participant gives the private label, and a live thread
	 * may be remapped to another thread whose stored lookup gives a name. Last comes the formatted
	 * address. A lookup that gives no name is returned as "".
	 */
	private static String[] getContactConversationName(String lookup, long tid, Vector<String> recipients, String participants, String sender){

		String result = null;
		String refreshedLookup = lookup;

		if(!TextUtils.isEmpty(refreshedLookup)){
			result = getContactDisplayNameByLookup(refreshedLookup);

			if(TextUtils.isEmpty(result)){
				refreshedLookup =  "";
			}
		}

		long newtid = tid;

		if(TextUtils.isEmpty(result)){
			// A private or withheld participant stops the search here and returns the localized
			// private-number text.
			result = checkPrivateNumber(participants);

			if (result != null)
				return new String[] {result, null, null};

			if(MBox.getInstance().isThreadAlive(tid)){

				newtid = MBox.getInstance().findThreadForParticipant(tid, participants, refreshedLookup);
				String phoneLookupPair = MBox.getInstance().getContactPhoneLookupPairsByThreadId(newtid);
				String contactLookup = IUMessage.getOneContactLookup(phoneLookupPair);

				if(contactLookup != null){
					refreshedLookup = refreshLookup(contactLookup);
					result = getContactDisplayNameByLookup(refreshedLookup);
				}
			}
		}

		if(TextUtils.isEmpty(result)){

			String recipient = participants;

			if (TextUtils.isEmpty(participants)){
				// With no participants string, the first recipient is used for threads sent by the
				// local user, and the sender otherwise.
				if (sender.startsWith(ME_PREFIX) && !recipients.isEmpty())
					recipient = recipients.get(0);
				else
					recipient = sender;
			}
			result = Utils.formatPhoneNumberToString(recipient);
		}

		return new String[] {result, newtid == tid ? null : String.valueOf(newtid), refreshedLookup};
	}


	/**
	 * Returns the contact's current lookup key, queried through the old key, or the old key when
	 * no contact row comes back, including for empty keys.
	 */
	public static String refreshLookup(String oldLookup){

		Cursor contactCursor = null;
		String newLookup = oldLookup;

		try{
			contactCursor = getContactInfo(context, oldLookup);

			if(contactCursor != null && contactCursor.moveToFirst()){
				int columnIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
				newLookup = contactCursor.getString(columnIdx);
			}

		}finally{
			if(contactCursor != null)
				contactCursor.close();
		}

		return newLookup;
	}

	/**
	 * Returns the localized private-number text for "Pr:" numbers, "Private Number" and withheld
	 * senders; everything else, including empty input, gives null.
	 */
	private static String checkPrivateNumber(String n){


		if(	!TextUtils.isEmpty(n) && (isPrivateNumber(n) || isWithheld(n) || TextUtils.isEmpty(n)) ){
			return context.getString(R.string.privateNumber);
		}

		return null;
	}      

	/**
	 * Returns the display name of the first row for the key, or null for empty keys, no row, or
	 * query errors (which are logged).
	 */
	private static String getContactDisplayNameByLookup(String lookup){

		String displayName;

		if(TextUtils.isEmpty(lookup))
		{
			return null;
		}        

		Cursor   cursor = null;

		try{

			cursor = resolver.query(getContactLookupUri(lookup), PROJECTION_CONTACT_DISPLAY_NAME, null, null, "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") asc");

			if (cursor != null && cursor.moveToFirst()){

				int ind_name = 0;
				displayName = cursor.getString(ind_name);
			}
			else{

				displayName = null;
			}

		}   catch(Exception ex){

			Log.e(TAG, "#### getContactDisplayNameByLookup " + lookup + " exception : ", ex);
			displayName = null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}

		return displayName ;
	}

	public static ArrayList<String> getContactsLookupsByPhonesAndEmails(ArrayList<String> phonesAndEmails){

		ArrayList<String> lookups = new ArrayList<String>();
		Cursor cursor = null;

		int len;
		StringBuilder selection = new StringBuilder();
		selection.append(PhoneLookup.NUMBER).append(" IN (");

		String[] selectionArgs = new String[phonesAndEmails.size()];
		int argIndex = 0;

		for (String nextNumber : phonesAndEmails)
		{
			selection.append("?");
			selection.append(", ");
			selectionArgs[argIndex++] = nextNumber;
		}

		len = selection.length();
		selection.replace(len - ", ".length(), len, ")");

		try
		{
			cursor = resolver.query(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, null, selection.toString(), selectionArgs, null);    

			if (cursor == null) 
				return null;

			while (cursor.moveToNext())
			{
				String next_lookup = cursor.getString(0);
				Log.i("test", "next : " + next_lookup);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception getContactsLookupsByPhonesAndEmails : ", e);
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return lookups;
	}

	/**
	 * True when PhoneLookup finds the number under this contact id, and also of phoneType when
	 * phoneType is 0 or more. A negative phoneType means any type. Otherwise it checks whether the
	 * address is one of the contact's emails.
	 */
	public static boolean isNumberBelongToContact(Context context, long contactId, String address, int phoneType) {

		Log.i(TAG, "isNumberBelongToContact contactId=" + contactId + " address=" + address + " phoneType=" + phoneType);
		if (contactId < 0 || TextUtils.isEmpty(address))
			return false;

		Cursor cursor = null;

		Uri uri =  Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));

		StringBuilder selection = new StringBuilder();
		selection.append(PhoneLookup._ID).append("=?");

		String[] selectionArgs;
		// The argument count must match the placeholders: one for the id alone, two when the type
		// clause is added below.
		if(phoneType < 0 ){
			selectionArgs = new String[] {String.valueOf(contactId)};
		}
		else
		{
			selectionArgs = new String[] {String.valueOf(contactId),String.valueOf(phoneType)};
		}

		if (phoneType >= 0)
			selection.append(" AND ").append(PhoneLookup.TYPE).append("=?");

		try {

			cursor = context.getContentResolver().query(
					uri,
					new String[] { PhoneLookup._ID },
					selection.toString(),
					selectionArgs,
					null);

			if (cursor != null && cursor.moveToFirst())
				return true;

			Log.e(TAG, "isNumberBelongToContact - " + (cursor == null ? "null" : "") + " value returned from phone query contact id=" + contactId);

		} finally {

			if (cursor != null)
				cursor.close();
		}

		return isEmailBelongToContact(context, contactId, address);
	}


	/**
	 * Checks whether one of the contact's email addresses equals the given address.
	 */
	public static boolean isEmailBelongToContact(Context context, long contactId, String emailAddress) {

		if (contactId < 0 || TextUtils.isEmpty(emailAddress))
			return false;

		Cursor cursor = null;

		try {

			cursor = context.getContentResolver().query(
					CommonDataKinds.Email.CONTENT_URI,
					new String[] { CommonDataKinds.Email.DATA },
					CommonDataKinds.Email.CONTACT_ID + "=? AND " + CommonDataKinds.Email.DATA + "=? ",
					new String[] { String.valueOf(contactId), emailAddress},
					null);

			if (cursor != null && cursor.moveToFirst())
				return true;

			Log.e(TAG, "isEmailBelongToContact - " + cursor + " value returned from phone query contact id=" + contactId);

		} finally {

			if (cursor != null)
				cursor.close();
		}

		return false;
	}


	/**
	 * Writes the Contacts and Data tables to the log for debugging, through the static context.
	 */
	public static void printContactsDB(){

		Log.i("printContacts", "   ************  Contacts printing START  **********  ");

		printContactsTable();

		printDataTable();

		Log.i("printContacts", "   ************  Contacts printing END  **********  ");

	}

	private static void printContactsTable(){

		int id;
		String lookup, displName;
		Cursor cursor = null;

		Log.i("printContacts", "   ************  Contacts Table  **********  ");
		Log.i("printContacts", "**** next contact :     id      lookup      displName");

		try{

			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION_CONTACTS, null, null, null);

			if (cursor == null)
				return;

			while (cursor.moveToNext()) {
				id = cursor.getInt(CONTACTS_ID);
				lookup = cursor.getString(CONTACTS_LOOKUP);
				displName = cursor.getString(CONTACTS_DISPLAY_NAME);
				Log.i("printContacts", "**** next contact : " + id + " " + lookup + " " + displName);
			}

		}
		finally{
			if (cursor != null)
				cursor.close();
		}


	}

	private static void printDataTable(){

		Log.i("printContacts", "   ************  Data Table  **********  ");
		Log.i("printContacts", "**** next data :    id     rawId    contactId     displName      mimeType      data1       data2       data3");

		Cursor cursor = null;

		int id;
		int rawId;
		int contactId;
		String displName;
		int mimeType;
		String data1, data2, data3;

		try {

			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION_DATA, null, null, null);

			if (cursor == null)
				return;

			while (cursor.moveToNext()) {
				id = cursor.getInt(DATA_ID);
				rawId = cursor.getInt(DATA_RAW_CONTACT_ID);
				contactId = cursor.getInt(DATA_CONTACT_ID);
				displName = cursor.getString(DATA_DISPLAY_NAME);
				mimeType = cursor.getInt(DATA_MIMETYPE);
				data1 = cursor.getString(DATA_DATA1);
				data2 = cursor.getString(DATA_DATA2);
				data3 = cursor.getString(DATA_DATA3);

				Log.i("printContacts", "**** next data : " + id + " " + rawId + " " + contactId + " " + displName + " " + mimeType + " " + data1 + " " + data2 + " " + data3);

			}

		}
		finally{
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Sent, completed-call, uncompleted-call and draft subtypes count as outgoing.
	 * SEND_IN_PROGRESS does not count here, while checkSingleRecipient's case list includes it.
	 */
	public static boolean isOutGoingDirection(int msgSubType) {
		return (msgSubType == IUMessage.MESSAGE_SUBTYPE_SEND || 
		  msgSubType == IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED 
		  || msgSubType == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED 
		  || msgSubType == IUMessage.MESSAGE_SUBTYPE_DRAFT);


	}
	
	/**
	 * Checks whether the number carries the "Me:" prefix
	 */

	public static boolean isMePhoneNumber(String number) {

		// Null-safe and case-sensitive: only the exact "Me:" prefix counts.
		return (number != null) && (number.startsWith(ME_PREFIX));
	}


	/**
	 * Tries ContactsManager's lookup by raw string first, then the first PhoneLookup row's id.
	 * Returns -1 for null input, no match, or an id that is not numeric.
	 */
	public static long getContactId(String phoneNumber) {

		long id = NON_EXISTING_CONTACT_ID;

		if (phoneNumber != null) {
			Context context = EncoreApplication.getContext();
			Contact contact = ContactsManager.getInstance()
					.lookupContactByRawString(context, phoneNumber);
			if (contact != null) {
				id = contact.contactId;
			} else {
				String contactId = getContactColumn(context, phoneNumber,
						PROJECTION_ID, 0);
				if (contactId != null) {
					try {
						id = Long.parseLong(contactId);
					} catch (NumberFormatException ex) {
					}
				}
			}
		}
		return id;
	}

	/**
	 * Returns one column of the first PhoneLookup row for the number. A null or empty projection,
	 * or an out-of-range column, throws. An empty number returns null. Errors while reading the
	 * row are logged and give null.
	 */
	private static String getContactColumn(Context context, String phoneNumber, String[] projection, int column) {

		String contactColumn = null;

		if (projection == null || projection.length == 0)
			throw new IllegalArgumentException("null or empty projection");
		if (column < 0 || column >= projection.length)
			throw new IndexOutOfBoundsException("Column " + column + " is out of range");

		if (phoneNumber == null || phoneNumber.length() == 0)
			return null;

		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		Cursor phoneCursor = context.getContentResolver().query(phoneUri, projection, null, null, null);

		try {
			if (phoneCursor != null) {
				if (phoneCursor.moveToFirst())
					contactColumn = phoneCursor.getString(phoneCursor.getColumnIndex(projection[column]));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getContactColumn", e);
		}
		finally
		{
			if (phoneCursor != null)
				phoneCursor.close();
		}

		return contactColumn;
	}

	// Checkes if a contact has a photo in its contact card
	public static boolean isContactHasPhoto(ContentResolver cr, String contactLookup) {

		boolean hasPhoto = false;
		Cursor c = null;

		try {

			c = getContactPhotoCursor(cr, contactLookup);

			if (c == null || !c.moveToFirst())
				return hasPhoto;

			boolean b  = c.isNull(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

			if (!b)
				hasPhoto = true;

		} finally {
			if (c != null)
				c.close();
		}

		return hasPhoto;
	}

	/**
	 * Refreshes the lookup key, then returns the first non-null photo blob among the contact's
	 * photo rows as an in-memory stream, or null when there is none.
	 */
	public static InputStream openContactPhotoByContact(ContentResolver cr, String contactLookup) {

		InputStream stream = null;
		Cursor c = null;
		byte[] blob;

		try {

			String newLookup = refreshLookup(contactLookup);
			c = getContactPhotoCursor(cr, newLookup);

			if (c == null || !c.moveToFirst())
				return stream;

			do {
				blob = c.getBlob(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
				if (blob != null)
					break;

			} while (c.moveToNext());

			if (blob != null)
				stream = new ByteArrayInputStream(blob);

		} finally {

			if (c != null)
				c.close();
		}

		return stream;
	}

	/**
	 * The lookup key is bound as an argument, and the photo mimetype is written into the clause.
	 */
	private static final String CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE = ContactsContract.Data.LOOKUP_KEY + " = ? and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

	private static Cursor getContactPhotoCursor(ContentResolver cr, String contactLookup) {

		if (!TextUtils.isEmpty(contactLookup)) {
			return cr.query(ContactsContract.Data.CONTENT_URI, null, CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE, new String[] { String.valueOf(contactLookup) }, null);

		}

		return null;
	}

	/**
	 * Returns "" for blank input, the first PhoneLookup display name when one exists, and
	 * otherwise the number formatted for display.
	 */
	public static String getContactNameByNumber(Context context, String number)
	{
		String result = "";

		if ((number == null) || (number.trim().length() == 0))
			return result;

		result = getContactColumn(context, number, PROJECTION_DISPLAY_NAME, 0);

		if(result == null)
			result = Utils.formatPhoneNumberToString(number);

		return result;
	}

	/**
	 * True when PhoneLookup finds any contact for the number.
	 */
	public static boolean isInContactList(Context context, String number)
	{
		if (   (number != null)
				&& (getContactColumn(context, number, PROJECTION_DISPLAY_NAME, 0) != null))
			return true;

		return false;
	}

	/**
	 * fillRecipients also uses this to exclude any sender starting with "Me", with or without the
	 * colon.
	 */
	public static final String ME_PREFIX_SHORT = "Me";

}
