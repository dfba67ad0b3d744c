/*
 * Resolves phone numbers, email addresses and contact lookup keys into Contact objects by querying
 * the Android contacts provider through ContactUtils, and caches the results for the process. One
 * shared instance holds phoneLookup, which maps a trimmed number or email to its Contact, and
 * cacheLookup, which maps a contact id to its verified default address, plus a comma-separated
 * string of contact ids. Phone lookups go from the cache to a provider query, then through
 * createContactFromCursor and initContactNames; when several contacts share a number,
 * ContactWFComparator picks one. resetCache clears all of this unless enableResetCache(false) was
 * called.
 */
package com.att.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.video.adapter.objects.MSISDN;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Set of helper methods that can be used to manipulate contacts and load
 * contact photos. This class also caches contact information where needed to
 * speed up access to contact data.
 */

public class ContactsManager {
	
	private static final String TAG = "ContactsManager";

	/**
	 * Created eagerly when the class loads, so getInstance normally returns this object without
	 * creating another.
	 */
	private static ContactsManager sInstance = new ContactsManager();

	/**
	 * Recreates the instance if the field is somehow null, which also drops every cached entry
	 * held by the old one.
	 */
	public static ContactsManager getInstance() {
        if (sInstance == null){
            Log.e(TAG, ".ContactsManager sInstanceis null");              
            sInstance = new ContactsManager();
        }
		return sInstance;
	}

	/**
	 * Volatile so that a toggle through enableResetCache on one thread is seen by resetCache
	 * running on another.
	 */
	private volatile boolean isResetCacheAllowed = true;

	// list of contact ids [id, id, .....]
	private String mContactIdList = "";
	
	/**
	 * Keyed by the trimmed phone number or trimmed email exactly as it was passed in, so
	 * differently formatted forms of one number get separate entries.
	 */
	private Hashtable<String, Contact> phoneLookup = null;
	/**
	 * Holds only defaults that passed verifyValidDefault inside getDefaultNum; lookupDefault(long)
	 * reads from here without querying.
	 */
	private Hashtable<Long, Contact> cacheLookup = null;

	private ContactsManager() {
		phoneLookup = new Hashtable<String, Contact>();
		cacheLookup = new Hashtable<Long, Contact>();
	}

	/**
	 * Clears both tables and then reloads the id list at once from the provider, using the
	 * application context.
	 */
	public void resetCache() {
		if (isResetCacheAllowed) {
			phoneLookup.clear();
			cacheLookup.clear();
			resetContactIdListCache(EncoreApplication.getContext());
		}		
	}

	/**
	 * Returns null for empty input, the shared private-number contact for private numbers, a
	 * cached hit if one exists, and otherwise queries the provider. A null cursor yields an
	 * unknown contact built from the number. With one row, or when isDeviceContactsAllowed is
	 * false, the row becomes the result and is cached. With several rows, each becomes a Contact
	 * and the best-ranked one is returned; that result is not put in phoneLookup, so the same
	 * lookup queries again next time. On an exception the method logs it and returns null.
	 */
	public Contact lookupContactByPhone(Context context, String phoneNum, boolean isDeviceContactsAllowed) {
		Contact rst = null;
		if (TextUtils.isEmpty(phoneNum)) {
			return null;
		}				
		phoneNum = phoneNum.trim();
		if (ContactUtils.isPrivateNumber(phoneNum)) {			
			return getPrivateNumberContact();
		}
		// check phone hash first
		rst = phoneLookup.get(phoneNum);
		if (rst != null) {
			return rst;
		}
		Cursor cursor = null;
		try {
			cursor = ContactUtils.getContactInfoByPhoneNumber(context, phoneNum);
			if (cursor == null) {
				return createUnknownContact(phoneNum);
			}			
			// only when query return one contact or the WF algorithm is not requested
			if (cursor.getCount() == 1 || !isDeviceContactsAllowed) {			
				rst = createContactFromCursor(context, cursor, phoneNum, false);
				phoneLookup.put(phoneNum, rst);
				return rst;
			}
			ArrayList<Contact> contactList = new ArrayList<Contact>();			
            // do-while so the row the cursor is already on is read before moving on; this relies
            // on the cursor being positioned on its first row when it is returned.
            do {
            	Contact contact = createContactFromCursor(context, cursor, phoneNum,false);
            	contactList.add(contact);
            } while (cursor.moveToNext());
			// After the sort the lowest level comes first; index 0 is safe because the loop always
			// adds at least one contact.
			Collections.sort(contactList, new ContactWFComparator());			
			return contactList.get(0);
		} catch (Exception e) {	
			Log.e(TAG,"#### lookupContactByPhoneFromDB " + phoneNum + " exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return rst;
	}

	/**
	 * Same resolution as lookupContactByPhone but without reading or writing phoneLookup, and with
	 * several matches it takes the first row instead of ranking them. Returns null if the cursor
	 * has no rows or the query throws.
	 */
	public Contact lookupContactByPhoneFromDB(Context context, String phoneNum) {
		Contact rst = null;
		if (TextUtils.isEmpty(phoneNum)) {
			return null;
		}				
		phoneNum = phoneNum.trim();
		if (ContactUtils.isPrivateNumber(phoneNum)) {			
			return getPrivateNumberContact();
		}				
		Cursor cursor = null;
		try {
			cursor = ContactUtils.getContactInfoByPhoneNumber(context, phoneNum);
			if (cursor == null) {
				return createUnknownContact(phoneNum);
			}
			// get the first row from returned rows
			if (cursor.moveToFirst()) {					
				return createContactFromCursor(context, cursor, phoneNum, false);
			}		
		} catch (Exception e) {
			Log.e(TAG,"#### lookupContactByPhoneFromDB, number = " + phoneNum, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return rst;
	}

	/**
	 * Routes email-shaped input to the cached email lookup and everything else to the cached phone
	 * lookup with ranking enabled.
	 */
	public Contact lookupContactByRawString(Context context, String raw) {
	    if (ContactUtils.isEmail(raw)) {
            return lookupContactByEmail(context, raw);
        }
		return lookupContactByPhone(context, raw, true);		
	}
	
	/**
	 * Uncached counterpart of lookupContactByRawString.
	 */
	public Contact lookupContactByRawStringFromDB(Context context, String raw) {
        if (ContactUtils.isEmail(raw)) {
            return lookupContactByEmailFromDB(context, raw);
        }
        return lookupContactByPhoneFromDB(context, raw);        
    }
	
	/**
	 * Falls back to an unknown contact built from unknownContNumber when the lookup key does not
	 * resolve, so the caller never gets null unless createUnknownContact fails.
	 */
	public Contact lookupContactOrCreateUnknown(Context context, String lookup, String unknownContNumber) {
		Contact rst = lookupContact(context, lookup);
		if (rst == null) {
			rst = createUnknownContact(unknownContNumber);
		}
		return rst;
	}
	
	/**
	 * Resolves a lookup key to a contact URI, queries it and reads only the first row; returns
	 * null for an empty key, an unresolved URI, an empty result or an exception.
	 */
	public Contact lookupContact(Context context, String lookup) {
		Contact rst = null;
		if (TextUtils.isEmpty(lookup)) {
			return null;
		}
		Cursor cursor = null;
		try {
			Uri uri = ContactUtils.getContactUriByLookup(lookup);
			if (uri == null) {
				return null;
			}
			cursor = context.getContentResolver().query(uri, null, null, null, null);			
			rst = createContactFromCursor(cursor);
		} catch (Exception e) {			
			Log.e(TAG, "error lookup contact, lookup = " + lookup, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
		return rst;
	}	
		
	private Contact privateNumberContact;
	/**
	 * Lazily creates a single Contact that every private-number lookup shares, so a change made to
	 * it by one caller is seen by all.
	 */
	private Contact getPrivateNumberContact() {
		if (privateNumberContact == null) {
			privateNumberContact = new Contact();
			privateNumberContact.displayName = "Private Number";
			privateNumberContact.contactId = -1L;
		}		
		return privateNumberContact;
	}
	
	/**
	 * contactId -1 marks a contact that is not on the device; getDefaultNum, updateDefaultNum and
	 * clearContactIdCache all skip ids below 0.
	 */
	public Contact createUnknownContact(String number) {
		Contact rst = new Contact();		
		rst.contactId = -1L;
		rst.lookupKey = "";
		rst.displayName = Utils.formatPhoneNumberToString(number);
		rst.firstName = null;
		
		return rst;
	}

	/**
	 * Builds a Contact from the cursor's current row, then fills names from the structured-name
	 * data. If the row's number does not match phoneNum under PhoneNumberUtils.compare, all of
	 * that is discarded and an unknown contact for phoneNum is returned instead. The photo check
	 * makes one more provider call per row.
	 */
	private Contact createContactFromCursor(Context context, Cursor cursor, String phoneNum, boolean isVideoContactAdded) {
		// get contact
		Contact rst = new Contact();
		rst.contactId = ContactUtils.getContactId(cursor);
		rst.lookupKey = ContactUtils.getContactLookup(cursor);
		initContactNames(rst, phoneNum);		
		rst.phoneType = ContactUtils.getPhoneType(cursor);
		String cphoneNum = ContactUtils.getPhoneNumber(cursor);		
		rst.setPhoneNumbersStr(ContactUtils.getUndecoratedPhoneNumber(cphoneNum));
		// The MSISDN is set from the undecorated number, not the number as stored in the contact.
		rst.setMSISDN(rst.getPhoneNumbersStr());
		rst.label = ContactUtils.getPhoneLabel(cursor);	
		// last time contacted is used by the WF comparator
		rst.lastTimeContacted = ContactUtils.getLastTimeContacted(cursor);
		rst.hasPhoto = ContactUtils.isContactHasPhoto(context.getContentResolver(), rst.lookupKey);		

		 if (!PhoneNumberUtils.compare(cphoneNum, phoneNum)) {
		 	rst = createUnknownContact(phoneNum);
		 }	
		return rst;
	}
	
	/**
	 * Moves to the first row itself and returns null when the cursor is null or empty; names are
	 * filled using the number read from the row.
	 */
	private Contact createContactFromCursor(Cursor cursor) {
		// get contact
		Contact rst = null;
		if (cursor != null && cursor.moveToFirst()) {			
			rst = new Contact();
			rst.contactId = ContactUtils.getContactId(cursor);
			rst.lookupKey = ContactUtils.getContactLookup(cursor);		
			rst.phoneType = ContactUtils.getPhoneType(cursor);
			String phoneNum = ContactUtils.getPhoneNumber(cursor);
			initContactNames(rst, phoneNum);
			rst.setPhoneNumbersStr(ContactUtils.getUndecoratedPhoneNumber(phoneNum));
			rst.setMSISDN(rst.getPhoneNumbersStr());
			rst.label = ContactUtils.getPhoneLabel(cursor);			
		}

		return rst;
	}

	/**
	 * Closes the cursor in all cases. If the first row's number matches phoneNum, that row and
	 * every later row become contacts chained through next and also collected in the list; later
	 * rows are added without a number check. If the first row does not match, the list holds a
	 * single unknown contact.
	 */
	private ArrayList<Contact> createVideoContactFromCursor(Cursor cursor, String phoneNum) {
		ArrayList<Contact> arrContact = new ArrayList<Contact>();
		try {
			Contact rst = new Contact();

			if (!cursor.moveToFirst()) {
				return arrContact;
			}
			// get contact
			rst.contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
			initContactNames(rst, phoneNum);				
			rst.phoneType = ContactUtils.getPhoneType(cursor);
			String cPhoneNum = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));		
			rst.setPhoneNumbersStr(ContactUtils.getUndecoratedPhoneNumber(cPhoneNum));	
			rst.label = ContactUtils.getPhoneLabel(cursor);
			rst.setMSISDN(rst.getPhoneNumbersStr());	

			 if (PhoneNumberUtils.compare(cPhoneNum, phoneNum)) {
				Contact tmpRst = rst;
				arrContact.add(tmpRst);
				 //Creating additional contact object in contact just for video
				while (cursor.moveToNext()) {
					Contact tmpTmpRst = new Contact();
					
					tmpTmpRst.contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
					initContactNames(tmpTmpRst, phoneNum);
					tmpTmpRst.phoneType = ContactUtils.getPhoneType(cursor);
					String cPhoneNum1 = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					tmpTmpRst.setPhoneNumbersStr(ContactUtils.getUndecoratedPhoneNumber(cPhoneNum1));
					tmpTmpRst.label = ContactUtils.getPhoneLabel(cursor);
					tmpTmpRst.setMSISDN(rst.getPhoneNumbersStr());
					
					tmpRst.next = tmpTmpRst;
					tmpRst = tmpRst.next;
					arrContact.add(tmpRst);					
				}
			} else {
				arrContact.add(createUnknownContact(phoneNum));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
		return arrContact;
	}

	/**
	 * Fills the names in three steps: the structured-name display name, then the display name from
	 * ContactUtils.getContactInfo, then the formatted phone number. For example, a contact with no
	 * name data at all shows the formatted number. firstName is forced to "" when the column is
	 * null, but middleName and lastName may stay null.
	 */
	private void initContactNames(Contact contact, String number) {		
		Cursor cursor = getContactName(EncoreApplication.getContext(), contact.contactId);
		
		contact.displayName = "";
		if (cursor != null) {
			try {
				contact.displayName = getContactDisplayName(cursor);				
				contact.firstName = getContactFirstName(cursor);
				if(contact.firstName == null){
					contact.firstName = "";
				}
				contact.middleName = ContactsManager.getContactMidName(cursor);
				contact.lastName = getContactLastName(cursor);
				
			} finally {
				cursor.close();
			}
		}

		if (TextUtils.isEmpty(contact.displayName)) {
			Cursor phoneCursor = ContactUtils.getContactInfo(EncoreApplication.getContext(), contact.contactId);
			if (phoneCursor != null) {
				try {
					contact.displayName = ContactUtils.getContactDisplayName(phoneCursor);
				} finally {
					phoneCursor.close();
				}
			}			
			if (TextUtils.isEmpty(contact.displayName)) {
				contact.displayName = Utils.formatPhoneNumberToString(number);
			}			
		}
	}

	/**
	 * Gets a {@link Cursor} containing the structured name data for a given
	 * contact id.
	 */
	public static Cursor getContactName(Context context, long contactId) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] selectionArgs = new String[] {String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		// The empty cursor is closed before returning null, so only a cursor that is handed back
		// stays open.
		Cursor c = cr.query(uri, null, where, selectionArgs, null);
		if (c != null) {
			if (c.moveToFirst()) {				
				cursor = c;
			} else {
				c.close();
			}			
		}			
		return cursor;
	}

	/**
	 * Returns "" when the cursor is null or the column is missing, but a null column value comes
	 * back as null.
	 */
	private static String getContactDisplayName(Cursor cursor) {
		String rst = "";
		if (cursor != null) {
			int i = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
			if (i != -1) {  
				rst = cursor.getString(i);
			}
		}
		return rst;
	}

	public static String getContactFirstName(Cursor cursor) {
		String rst = "";
		if (cursor != null) {
			int i = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			if (i != -1) {
				rst = cursor.getString(i);
			}
		}
		return rst;
	}
	
	public static String getContactMidName(Cursor cursor) {
		String rst = "";
		if (cursor != null) {
			int i = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
			if (i != -1) {
				rst = cursor.getString(i);
			}
		}
		return rst;
	}
	
	public static String getContactLastName(Cursor cursor) {
		String rst = "";
		if (cursor != null) {
			int i = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			if (i != -1) {
				rst = cursor.getString(i);
			}
		}
		return rst;
	}

	/**
	 * Ranks contacts by how complete their name and photo data are, lower level first; on equal
	 * levels the smaller lastTimeContacted value sorts first.
	 */
	static class ContactWFComparator implements Comparator<Contact> {
	
		@Override
		public int compare(Contact first, Contact second) {
			
			int firstLevel = getWFLevel(first);
			int secondLevel = getWFLevel(second);
			int rst = 1;
			if (firstLevel == secondLevel) {
				rst = compareLastTimeContacted(first, second);
			} else if (firstLevel > secondLevel) {
				rst = 1;
			} else if (firstLevel == secondLevel) {
				rst = 0;
			} else {
				rst = -1;
			}
			return rst;
		}
		/**
		 * Photo plus first, middle and last name gives 1; photo plus first and last gives 2; photo
		 * plus last gives 3; photo plus first gives 4; without a photo, all three names give 5 and
		 * first plus last give 6; everything else gives 7. For example, first and last name with a
		 * photo but no middle name gives 2, and the same without a photo gives 6.
		 */
		private int getWFLevel(Contact contact) {
			boolean hasFirstName = false;
			boolean hasLastName = false;
			boolean hasMidName = false;
			if(!TextUtils.isEmpty(contact.firstName)) {
				hasFirstName = true;
			}
			
			if (!TextUtils.isEmpty(contact.lastName)) {
				hasLastName = true;
			}
			if (!TextUtils.isEmpty(contact.middleName)) {
				hasMidName = true;
			}
			
			if (hasFirstName && hasMidName && hasLastName && contact.hasPhoto) {
				return 1;
			} else if (hasFirstName && hasLastName && contact.hasPhoto) {
				return 2;
			} else if (hasLastName && contact.hasPhoto) {
				return 3;
			} else if (hasFirstName && contact.hasPhoto) {
				return 4;
			} else if (hasFirstName && hasMidName && hasLastName) {
				return 5;
			} else if (hasFirstName && hasLastName) {
				return 6;
			} 
						
			return 7;			
		}
		
		/**
		 * Both values must parse as longs; a null or non-numeric lastTimeContacted throws
		 * NumberFormatException, which lookupContactByPhone catches, logs and answers with null.
		 */
		private int compareLastTimeContacted(Contact first, Contact second) {
			long firstLastTimeContacted   = Long.parseLong(first.lastTimeContacted);
			long secondLastTimeContacted  = Long.parseLong(second.lastTimeContacted);

			if (firstLastTimeContacted > secondLastTimeContacted)
               return 1;
            else if (firstLastTimeContacted == secondLastTimeContacted)
               return 0;
            else
               return -1;		
		}
	}

	
	public void initVideoCache(List<String> phoneNums) {
		if (phoneNums == null) {
           Log.w(TAG, "The given phone numbers list is NULL");
           return;
	    }
		Log.i(TAG, "initVideoCache()" + phoneNums.toString());
		if (phoneNums.isEmpty()) {
		    Log.e(TAG, "The given phone number is EMPTY");
		}		
	}	
	
	/**
	 * Get the contact photo for the given contact lookup key.
	 * 
	 * @return Bitmap in case of success, null otherwise
	 */
	public Bitmap getContactPhoto(ContentResolver contentResolver, String contactLookup) {
		// Returns null for a null resolver, an empty lookup key, a missing photo stream, or any
		// decoding failure.
		Bitmap result = null;
		if (contentResolver == null || TextUtils.isEmpty(contactLookup)) {
			return result;
		}
		InputStream is = null;

		try {
			is = getBitmapDataStandard(contentResolver, contactLookup);
			if (is == null) {
				return result;
			}			
			result = BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError oome) {
	        System.gc();
        } catch (Throwable e) {
			Log.e(TAG, "getBitmapFromUri: ", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "Catched IOException", e);
				}
			}
		}

		return result;
	}

	private InputStream getBitmapDataStandard(ContentResolver contentResolver, String lookup) {
		return ContactUtils.openContactPhotoByContact(contentResolver, lookup);
	}
	
	// ------------- Email specific method Starts here
	
	public Contact lookupContactByEmail(Context context, String email) {
		email = email.trim();
		Contact contact = phoneLookup.get(email);
		if (contact == null) {
			if (TextUtils.isEmpty(email)) {
                return null;
            }
			Cursor cursor =  ContactUtils.getContactInfoByEmail(context, email);
			if (cursor == null) {
	        	contact = createUnknownEmailContact(email);
	        } else {
	        	try {					
					contact = createContactFromEmailCursor(cursor, email);
				} finally {
					cursor.close();
				}				
			}
			phoneLookup.put(email, contact);
		}
		return contact;
	}
	
	/**
	 * Uncached variant: always queries and never stores the result in phoneLookup.
	 */
	public Contact lookupContactByEmailFromDB(Context context, String email) {
	    email = email.trim();
        Contact contact = null;
        if (TextUtils.isEmpty(email)) {
            contact = null;
        } else {
            Cursor cursor =  ContactUtils.getContactInfoByEmail(context, email);
            if (cursor == null) {
                contact = createUnknownEmailContact(email);
            } else {
                try {                   
                    contact = createContactFromEmailCursor(cursor, email);
                } finally {
                    cursor.close();
                }               
            }
        }        
        return contact;
    }
	
	/**
	 * Puts the email into the display name, the phone-number string and the email field, so
	 * callers that only read the phone-number string still get the address.
	 */
	private Contact createUnknownEmailContact(String email) {
		Contact rst = new Contact();		
		rst.contactId = -1L;
		rst.displayName = email;
		rst.firstName = null;
		rst.lookupKey = "";
		rst.setPhoneNumbersStr(email);
		rst.email = email;
		return rst;
	}
	
	/**
	 * Every row becomes a Contact chained through next, first row at the head; only the head gets
	 * a lookup key. An empty cursor yields a blank Contact, not null.
	 */
	private Contact createContactFromEmailCursor(Cursor cursor, String email) {
		Contact rst = new Contact();
		if (cursor.moveToFirst()) {
			int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
			rst.contactId = cursor.getLong(contactIdIndex);
			initContactNamesFromEmail(rst, email);
			rst.label = ContactUtils.getEmailLabel(cursor);
			rst.lookupKey = ContactUtils.getContactLookup(cursor);
			Contact tmpContact = rst;
			while (cursor.moveToNext()) {
				tmpContact.next = new Contact();
				tmpContact = tmpContact.next;
				tmpContact.contactId = cursor.getLong(contactIdIndex);
				initContactNamesFromEmail(tmpContact, email);
				tmpContact.label = ContactUtils.getEmailLabel(cursor);
			}
		}
		return rst;
	}
	
	/**
	 * With no display name the email itself fills the display name, email and phone-number string;
	 * otherwise names are split from the display name and the email and type come from the cursor
	 * row.
	 */
	private void initContactNamesFromEmail(Contact contact, String email) {
		Cursor cursor = ContactUtils.getContactEmailInfo(EncoreApplication.getContext(), contact.contactId);		
		contact.displayName = "";
		if (cursor != null) {
			try {
				contact.displayName = ContactUtils.getContactDisplayName(cursor);
				if(TextUtils.isEmpty(contact.displayName)) {
					contact.displayName = email;
					contact.email = email;					
					contact.setPhoneNumbersStr(email);
				} else {
					ContactUtils.extractNamesFromDisplayName(contact);
					contact.email = ContactUtils.getContactEmail(cursor);
					contact.setPhoneNumbersStr(contact.email);
					int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
		            contact.phoneType = cursor.getInt(typeIndex);										
				}
			} finally {
				cursor.close();
			}
		}		
	}

	// ------------- Email specific method ends here
	
	public Contact getDefaultNum(Context context, String contactLookup) {
		Contact rst = null;
		if (TextUtils.isEmpty(contactLookup)) {
			return null;
		}
		long contactId = ContactUtils.getContactIdByLookup(contactLookup);
		rst = getDefaultNum(context, contactId);
		return rst;
	}

	/*
	 * Gets the default number associated with this contact, verifies that it
	 * still belongs to the contact and caches it.
	 */
	public Contact getDefaultNum(Context context, long contactId) {
		Contact rst = null;
		if (contactId < 0) {
			return null;
		}
		// Reads the stored default for the contact; when its phone-number string is null or is an
		// email, the email field is what gets verified.
		rst = ContactUtils.getDefaultNum(context, contactId);
		if (rst != null) {
			String number = rst.getPhoneNumbersStr();
			if (number == null || ContactUtils.isEmail(number)) {
                number = rst.email;
            }
			// A default that no longer belongs to the contact is deleted and null is returned, so
			// only verified defaults reach cacheLookup.
			if (verifyValidDefault(context, contactId, rst.lookupKey, number, rst.phoneType)) {				
				Integer[] nums = ContactUtils.getContactPhoneEmailTypes(context, contactId);				
				// hasManyTypes is true only when the contact has more than one phone or email
				// type, for example a mobile and a work number.
				if (nums.length > 1) {
					rst.hasManyTypes = true;
				} else {
					rst.hasManyTypes = false;
				}
				
				// Custom and assistant types show a label, so an empty label is filled from the
				// provider before caching.
				if (rst.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
						|| rst.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
					if (TextUtils.isEmpty(rst.label)) {
						String label = ContactUtils.getPhoneLabel(context, contactId, rst.getPhoneNumbersStr());
						rst.label = label;
					}
				}
				cacheLookup.put(contactId, rst);
			} else {
				rst = null;
			}
		} 
        
		return rst;
	}

	/**
	 * For a sender starting with "Me:" the recipients are used instead, so the default is updated
	 * for the other party in either direction. Each address not starting with "Me:" is resolved
	 * through the message's participant lookup key, and only contacts with an id of 0 or more are
	 * updated.
	 */
	public void updateDefaultNum(IUMessage message) {		
		String[] sender = null;
		if (message == null || message.getSender() == null) {
			return;
		}		
		if (message.getSender().startsWith("Me:")) {			
			sender = message.getRecipientsAsArray();		
		} else {
			sender = new String[1];
			sender[0] = message.getSender();
		}		
		if (sender == null) {
			String classNm = getClass().getName();
			String methodNm  ="updateDefaultNum";
			Log.e("Recipient list is null class - "+classNm + " method - "+methodNm);		
			return;
		}		
		for (String str: sender) {			
		  if (!str.startsWith("Me:")) {
			String lookupKey = message.getParticipantLookupByAddress(str);
			if(!TextUtils.isEmpty(lookupKey)) {			
				Contact curContact = lookupContact(EncoreApplication.getContext(), lookupKey);				
				if (curContact != null) {
					if (curContact.contactId >= 0) {
						long contactId = curContact.contactId;						
						int messageType = 0;
						messageType = getMessageExchangeType(message.getMessageType());
						// Email addresses always use exchange type 3, whatever the message type.
						if( ContactUtils.isEmail( str)){
							messageType = 3;
						}
						updateDefaultNum(EncoreApplication.getContext(), contactId, str, messageType);
					}	
				} 
			}	
		  }	
		}
	}
	
	/**
	 * SMS, MMS and location messages map to 1; call log, video call and HQ data call map to 2;
	 * every other type maps to 3.
	 */
	public int getMessageExchangeType(int messageType) {
		int returnType = 3;
		switch(messageType) {
			case IUMessage.MESSAGE_TYPE_SMS:
			case IUMessage.MESSAGE_TYPE_MMS:
			case IUMessage.MESSAGE_TYPE_LOCATION:
				returnType = 1;
			break;
			case IUMessage.MESSAGE_TYPE_CALL_LOG:
			case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
			case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
				returnType = 2;
			break;
		}
	    return returnType;		
	}

	/**
	 * Stores the number as the contact's default for the given exchange type.
	 * */
	private void updateDefaultNum(Context context, long contactId, String phoneNumber, int exchangeType) {
		if (contactId < 0 ) {
			return;
		}
		ContactUtils.updateDefaultNum(context, contactId, phoneNumber, exchangeType);
	}
	

	public Contact lookupDefault(long contactId) {
		if (contactId < 0) {
			return null;
		}
		Contact contact = null;
		contact = cacheLookup.get(contactId);		
		return contact;
	}

	/**
	 * Unlike lookupDefault(long), this always queries and verifies through getDefaultNum and
	 * refreshes cacheLookup on success.
	 */
	public Contact lookupDefault(String contactLookup) {
		if (TextUtils.isEmpty(contactLookup)) {
			return null;
		}
		Contact contact = null;
		contact = getDefaultNum(EncoreApplication.getContext(), contactLookup);
		return contact;
	}

	/**
	 * Remove the contact from phone lookup and cache lookup possible here that
	 * same contact have many entries in phone lookup
	 **/
	public void clearContactIdCache(long contactId) {
		if (contactId >= 0) {
			Contact cachedContact = cacheLookup.get(contactId);
			if (cachedContact != null) {
				phoneLookup.remove(cachedContact.getPhoneNumbersStr());
			}
			cacheLookup.remove(contactId);	
		}		
	}

	public void clearPhoneCache(String cachedNumber) {
		if (cachedNumber != null) {
			phoneLookup.remove(cachedNumber);
		}
	}

	/**
	 * Verify whether the address still belongs to the contact,
	 * otherwise the stored default is removed.
	 * 
	 **/
	public boolean verifyValidDefault(Context context, long contactId, String lookup, String phoneNumber, int type) {
		boolean rst = true;		
		if (validateDefault(context, lookup, phoneNumber, type)) {
			rst = true;
		} else {
			ContactUtils.deleteDefaultNo(context, contactId);
			cacheLookup.remove(contactId);
			// remove contact from mContactIdList
			removeContactFromIdsList(contactId);
			rst = false;
		}
		return rst;
	}

	/**
	 * Verify whether the address belongs to the contact.
	 **/
	public boolean validateDefault(Context context, long contactId, String phoneNumber, int type) {
		return ContactUtils.isNumberBelongToContact(context, contactId, phoneNumber, type);
	}



	/**
	 * Resolves the lookup key to a contact id first, so a key that no longer resolves is checked
	 * against whatever id ContactUtils returns for it.
	 */
	public boolean validateDefault(Context context, String lookup, String phoneNumber, int type) {
		long contactId = ContactUtils.getContactIdByLookup(lookup);
		return ContactUtils.isNumberBelongToContact(context, contactId, phoneNumber, type);
	}

	/*
	 * Removes the contact id from the cached id list.
	 */
	private void removeContactFromIdsList(long contactId) {
		String idsArray[] = mContactIdList.split(", ");
		ArrayList<String> idsList = new ArrayList<String>(Arrays.asList(idsArray));
		idsList.remove(Integer.toString((int)contactId));
		mContactIdList = idsList.toString();
		mContactIdList = mContactIdList.replace("[", "");
		mContactIdList = mContactIdList.replace("]", "");	
	}
	
	/*
	* enables or disables resetCache()
	*/
	public void enableResetCache(boolean isAllowed) {
		isResetCacheAllowed = isAllowed;
	}
	
	/**
	 * Loads the list of contact ids that have a phone number or an email.
	 */
	public void initiateContactIdListCache(Context context) {
		mContactIdList = ContactUtils.getFromDataContactListsWithPhoneOrEmail(context);		
	}
	
	/**
	 * Loads the list lazily; if the provider returns an empty list, every call queries again.
	 */
	public String getContactIdListCache(Context context) {
		if(TextUtils.isEmpty(mContactIdList)){
			initiateContactIdListCache(context);
		}
		return mContactIdList;
	}
		
	public void resetContactIdListCache(Context context) {
		mContactIdList = "";
		initiateContactIdListCache(context);
	}

	/**
	 * Returns the original MSISDN of the undecorated, trimmed number.
	 * @param number
	 * @return
	 */
	public String getOriginalMSISDNNumberAfterUndercoratedAndTrim(String number){
		// Undecorates the number before trimming it, so surrounding whitespace left after
		// undecoration is removed before the MSISDN is built.
		String numFormatted = ContactUtils.getUndecoratedPhoneNumber(number).trim();
		MSISDN ms = new MSISDN(numFormatted);
		return ms.getOriginalMsisdn();
	}
	
	/**
	 * Returns an MSISDN built from the undecorated, trimmed number.
	 * @param number
	 * @return
	 */
	public MSISDN getMSISDNNumberAfterUndercoratedAndTrim(String number){
		String numFormatted = ContactUtils.getUndecoratedPhoneNumber(number).trim();
		return new MSISDN(numFormatted);
	}
	
	/**
	 * Gets the display name of the contact with the given lookup id.
	 */
	public static String getContactdisplayNameById(String lookupId) {
		String name = null;		
		Cursor phoneCursor = ContactUtils.getContactInfo(EncoreApplication.getContext(), lookupId);
		if (phoneCursor != null) {
			try {
				name = ContactUtils.getContactDisplayName(phoneCursor);
			} finally {
				phoneCursor.close();
			}
		}
		if (TextUtils.isEmpty(name)) {
			Log.e("ContactsManager", "getContactdisplayNameById lookup id "+ lookupId + " display name is empty");
		}
		return name;
	}
	
	public static String getContactLookupKeyByContactId(long contactId) {
		return ContactUtils.getContactLookupKeyByContactId(contactId);
	}

}
