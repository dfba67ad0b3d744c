/*
 * Turns message participants into display names and into participant keys. One process-wide
 * instance, made by createInstance with a Context and read through getInstance, queries the
 * platform contacts provider to map phone numbers or email addresses to names. Static helpers drop
 * entries tagged "Me:" and merge recipients and senders into one sorted, deduplicated list. They
 * then join that list with spaces into a key. The instance overloads accept a message or raw
 * comma-separated strings and feed that path.
 */
package com.att.uinbox.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Contact resolver utilities
 */
public class ContactResolver {
	/** log tag */
	private static final String TAG = "ContactResolver";

public	static final long CONTACT_PRIVATE_NUMBER = -2L;

	/**
	 * Column 0 is the contact id and column 1 the display name. getContactNamesByPhoneNumber reads
	 * them by position for every lookup URI.
	 */
	private static final String[] PROJECTION_LOOKUP_NAME_BY_EMAIL = new String[] {
		ContactsContract.CommonDataKinds.Email._ID,
		ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
	};

	private static final int INDEX_ID = 0;

	private static final int INDEX_DISPLAY_NAME = 1;

	/**
	 * Stays null until createInstance runs; each later createInstance replaces it.
	 */
	private static ContactResolver sInstance = null;
	private Context mContext;

	
	private ContactResolver(Context context) {
		this.mContext = context;
	}
	
	public static final ContactResolver getInstance() {
		return sInstance;
	}
	
	public static void createInstance(Context context) {
		sInstance = new ContactResolver(context);
	}

	/**
	 * Returns null if either array is null. Non-"Me:" entries from both arrays go into one sorted
	 * set, so duplicates collapse and the order is alphabetical. The "Me:" value from
	 * remoteParticipants wins; the senders' value is used only when remote had none. Example:
	 * remote {"Me:1","B","A"} and senders {"A"} give {"A","B"}. Remote {"Me:1"} and senders {}
	 * leave the set empty, so the converted Me value is returned alone.
	 */
	public static String [] resolveParticipants(String[] remoteParticipants, String [] senders) {
		if(remoteParticipants == null || senders == null) {
			return null;
		}
		
		SortedSet<String> sortedSet = new TreeSet<String>();
		
		String meParticipant = filterParticipants(remoteParticipants, sortedSet);
	
		if (TextUtils.isEmpty(meParticipant)) {
			meParticipant = filterParticipants(senders, sortedSet);
		}
		else {
			filterParticipants(senders, sortedSet);
		}
	
		String[] result;

		result = new String[sortedSet.size()];
		sortedSet.toArray(result);

		// Our original list might be just our own number in which case we don't want to return
		// the [me] value.  For these cases, let's substitute the 'me' with our particapnt array.
		if (Utils.isArrayEmpty(result)) {
			result = new String[]{meParticipant};
		}

		return result;
	}

	/**
	 * Adds every entry not starting with "Me:" to sortedSet. Returns the converted form of the
	 * last "Me:" entry, or "" when there is none.
	 */
	private static String filterParticipants(String[] remoteParticipants, SortedSet<String> sortedSet) {
	String meParticipant = "";
	for (String participant : remoteParticipants) {
		if (!participant.startsWith("Me:")) {
			sortedSet.add(participant);
		}
		else
		{
			meParticipant = ContactUtils.convertNumberToE164(participant, true);
		}
	}
	return meParticipant;
}

	/**
	 * Joins with single spaces and trims, so {"A","B"} gives "A B"; null gives "".
	 */
	public static String convertPartcipantsArrayToKey(String [] participants ) {
		if(participants == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
	    for (String element : participants) {
	        sb.append(element).append(' ');
	    }
	    return sb.toString().trim();
	}
	/**
	 * Throws IllegalArgumentException for a null message or one without recipients. The sender
	 * string goes through the same comma split as the recipients.
	 */
	public String resolveParticipants(IUMessage message)
	{
		if(message == null) {
			throw new IllegalArgumentException("message is null");
		}
		if(!message.hasReceipients()) {
			throw new IllegalArgumentException("message doesn't have recipients");
		}

		return resolveParticipants(message.getRecipients(), message.getSender());
		
	}
	
	/**
	 * Null strings become empty arrays, so the static resolver never returns null here and the key
	 * is never null. String.split drops trailing empty pieces, so "A,B," gives {"A","B"}.
	 */
	private String resolveParticipants(String recipiantsString, String sendersString) {
		final String[] EMPTY = {};
		String [] recipiantsArray = null;

		if(recipiantsString != null ) {
			recipiantsArray = recipiantsString.split(",");
		} else {

			recipiantsArray = EMPTY;
		}

		String [] sendersArray = null;
		if(sendersString != null) {
			sendersArray = sendersString.split(",");
		} else {
			sendersArray = EMPTY;
		}
		

		String [] resolveArray = resolveParticipants(recipiantsArray, sendersArray);
		
		String resolvedParticipantsKey = convertPartcipantsArrayToKey(resolveArray);
		
		return resolvedParticipantsKey;
		
	}
	
	/**
	 * Same path as the private overload, but the recipients arrive already split; a null array is
	 * treated as empty.
	 */
	public String resolveParticipants(String[] recipiantsArray, String sendersString) {
		final String[] EMPTY = {};
		

		String [] sendersArray = null;
		if(sendersString != null) {
			sendersArray = sendersString.split(",");
		} else {
			sendersArray = EMPTY;
		}
		
		if(recipiantsArray == null)
			recipiantsArray = EMPTY;
		
		String [] resolveArray = resolveParticipants(recipiantsArray, sendersArray);
		
		String resolvedParticipantsKey = convertPartcipantsArrayToKey(resolveArray);
		
		return resolvedParticipantsKey;
		
	}

	/**
	 * Strips hyphens and keeps at most the last nine characters, then prefixes "!". For example,
	 * "555-123-4567" becomes "5551234567" and then "!551234567". Shorter input keeps every
	 * character.
	 */
	private String convertPhoneNumberToUID(String phoneNumber) {
		String formattedNumber = phoneNumber.replaceAll("-", "");
		
        int len = formattedNumber.length();
        if (len >= 9) {
            formattedNumber = formattedNumber.substring(len-9);
        }
        String uuid = "!" + formattedNumber;

		return uuid;
	}

	public String getContactNamesByPhoneNumber(String phoneNumber, String delimiter) {
		String names = phoneNumber;
		// Only input made up entirely of digits, spaces, hyphens, parentheses and plus signs, or
		// input that ContactUtils accepts as an email, is looked up; anything else is returned
		// unchanged. The pattern also accepts the empty string.
		if (phoneNumber.matches("([0-9\\s\\-()+]*)$") || ContactUtils.isEmail(phoneNumber)) {
			boolean contactNameFound = false;
			if (!contactNameFound) {
				StringBuilder name = new StringBuilder();
				
				Uri uriPhoneNumber = null;
				String[] projection = null;

				//TODO make sure that the domain is valid(this is pretty naive implementation)
				if (phoneNumber.matches("^.+@[^\\.].*\\.[a-z]{2,}$")) {
					uriPhoneNumber = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(phoneNumber));
					projection = PROJECTION_LOOKUP_NAME_BY_EMAIL;
				}
				else {
					// Input that is not email-shaped goes to phone lookup, with the older contacts
					// URI and column names used only below API level 5.
					if (Build.VERSION.SDK_INT >= 5) {
						uriPhoneNumber = Uri.parse("content://com.android.contacts/phone_lookup");
						projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
					} else {
						uriPhoneNumber = Uri.parse("content://contacts/phones/filter");
						projection = new String[] { "_id", "name" };
					}
					uriPhoneNumber = Uri.withAppendedPath(uriPhoneNumber, Uri.encode(phoneNumber));
				}

				if (uriPhoneNumber != null) {
					Log.d(TAG, "getContactNamesByPhoneNumber, uri=" + uriPhoneNumber.toString());
				}
				else {
					//TODO is this really happening? No
					Log.d(TAG, "uri is null");
				}

				Cursor res = null;
				try {
					res = mContext.getContentResolver().query(uriPhoneNumber,
														  projection,
														  null,
														  null,
														  null);
					// A null or empty cursor leaves name empty, so an unmatched number returns ""
					// rather than the input.
					if (res != null && res.moveToFirst()) {
						Vector<Long> contactIDs = new Vector<Long> ();
						while (true) {
							Long cid = res.getLong(0);
							// One contact can have several matching rows; the id check keeps each
							// contact's name once. A row with no display name falls back to the
							// formatted input number.
							if (contactIDs.contains(cid) == false) {
								contactIDs.add(cid);
								String personName = res.getString(1);
								if (personName == null) {
									name.append(Utils.formatPhoneNumberToString(phoneNumber)).append(delimiter);
								}
								else {
									name.append(personName).append(delimiter);
								}
							}

							if(res.moveToNext() == false) {
								break;
							}
						}
					}
					contactNameFound = true;
				}
				catch (Exception e) {
					Log.e(TAG, "getContactNamesByPhoneNumber", e);
					// On any lookup failure the raw input is returned, followed by the delimiter
					// that is stripped below.
					name = new StringBuilder(phoneNumber).append(delimiter);
				}
				finally {
					if (res != null) {
						res.close();
					}
				}

				// drop the trailing delimiter
				if(!TextUtils.isEmpty(name.toString())) {
					// Example: names "Ann" and "Bob" with delimiter ", " build "Ann, Bob, ", which
					// is cut to "Ann, Bob".
					name = new StringBuilder(name.toString().substring(0, name.length() - delimiter.length()));
				}
				names = name.toString();
			}
		}

		return names;
	}
	
	/**
	 * Returns noRecipients when the message has none. Otherwise it looks up each comma-separated
	 * recipient, joins the results with delimiter and removes the final one.
	 */
	public String getRecipientNames(IUMessage message, String delimiter, String noRecipients) {
		if (message == null) {
			throw new IllegalArgumentException("null message");
		}
		if (delimiter == null) {
			throw new IllegalArgumentException("null delimiter");
		}

		String recipientString = noRecipients;

		if (message.hasReceipients()) {
			StringBuilder names = new StringBuilder();
			String[] numbers = message.getRecipients().split(",");
			for (String phoneNumber : numbers) {
				names.append(getContactNamesByPhoneNumber(phoneNumber, delimiter));
				names.append(delimiter);
			}

			recipientString = names.substring(0, names.length() - delimiter.length());
		}

		return recipientString;
	}

	/**
	 * With a single-space delimiter, several contacts matching the sender come back as their names
	 * separated by spaces.
	 */
	public String getSenderName(String sender)
	{
		return getContactNamesByPhoneNumber(sender, " ");
	}
}
