/*
 * Static helpers for contact and phone-number display. They resolve a number to a contact name or
 * id through the ContactsContract PhoneLookup filter, read a contact's photo by lookup key, and
 * turn placeholder addresses into display labels. They also format numbers for display and cache
 * the device's own line number. getContactColumn is the shared query path for name and id lookups,
 * and getContactPhotoCursor is shared by the two photo methods. When no contact matches, names
 * fall back to the formatted number and ids to -1.
 */
package com.att.uinbox.syncmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.model.ContactsManager;
import com.att.ui.utils.ContactUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class contains basic platform operations, which are used in different parts
 */
public class PlatformController {

    private static String TAG = "PlatformController";
    private final static String[] PROJECTION_DISPLAY_NAME = new String[]{ContactsContract.Data.DISPLAY_NAME};
    private final static String[] PROJECTION_ID = new String[]{ContactsContract.Data._ID};
    /**
     * Selects the Data rows of a contact that carry the photo MIME type, keyed by lookup key.
     */
    private static final String CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE = ContactsContract.Data.LOOKUP_KEY + " = ? and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            + "'";
    private static final String CONTACT_PHOTO_WHERE_CLAUSE = ContactsContract.CommonDataKinds.Photo.CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            + "'";

    /**
     * Blank or whitespace-only input gives an empty string; an unmatched number such as
     * "5551234567" comes back formatted as "(555) 123-4567".
     */
    public static String getContactNameByNumber(Context context, String phoneNumb) {

        String name;
        if (phoneNumb == null || phoneNumb.trim().length() == 0) {
            name = "";
        } else {
            name = getContactColumn(context, phoneNumb, PROJECTION_DISPLAY_NAME, 0);
            if (name == null) {
                name = formatPhoneNumberToString(phoneNumb);
            }
        }
        return name;
    }

    public static boolean isInContactList(Context context, String phoneNumb) {
        boolean result = false;
        if (phoneNumb != null) {
            String displayName = getContactColumn(context, phoneNumb, PROJECTION_DISPLAY_NAME, 0);
            // A contact counts as present only when the first matching row yields a non-null
            // display name; null input returns false.
            result = displayName != null;
        }
        return result;
    }

    /**
     * Null, empty, and values starting with "-", "withheld", "Pr:" or "Welcome to VVM" become
     * "Private Number". "insert-address-token" and anything starting with "undisclosed-recipient"
     * become "Me:", and everything else is returned unchanged.
     */
    public static String checkUnknownPrivateCaller(String listPhoneNum) {
        String result = listPhoneNum;
        if ((listPhoneNum == null) ||
                (listPhoneNum.startsWith("-") || TextUtils.isEmpty(listPhoneNum) || listPhoneNum.startsWith("withheld") || listPhoneNum.startsWith("Pr:") || listPhoneNum.startsWith
                        ("Welcome to VVM"))) {
            result = "Private Number";
        } else if (listPhoneNum.equals("insert-address-token") ||
                listPhoneNum.startsWith("undisclosed-recipient")) {
            result = "Me:";
        }
        return result;
    }

    /**
     * Group 2 is the area code, group 3 the next three digits and group 4 the last four. An
     * optional leading +1 and an optional extension such as "x 12" or "ext. 12" are accepted, but
     * the extension is not used in the output.
     */
    private static Pattern US_PHONE_REGEX = Pattern
            .compile("(\\+?1[\\s\\-]?)?\\(?([0-9]{3})\\)?[-. ]*([0-9]{3})[-. ]*([0-9]{4})(\\s*(x|ext)\\.?\\s*([0-9]+))?");

    public static String formatPhoneNumberToString(final String number) {
        String ret = "";
        String value = number;
        if (!TextUtils.isEmpty(value)) {
            if (ContactUtils.isEmail(value) || ContactUtils.isWebMessages(value)) {
                ret = value;
            } else {
                // matches() must cover the whole string, so "+1 (555) 123-4567" gives "(555)
                // 123-4567", and "555.123.4567 ext 89" also gives "(555) 123-4567" with the
                // extension dropped.
                Matcher matcher = US_PHONE_REGEX.matcher(value);
                if (matcher.matches()) {
                    String areaCode = matcher.group(2);
                    String prefix = matcher.group(3);
                    String postfix = matcher.group(4);
                    if (areaCode == null) areaCode = ""; else areaCode = "(" + areaCode + ")";
                    if (prefix == null) prefix = "";
                    if (postfix == null) postfix = "";

                    ret = areaCode + " " + prefix + "-" + postfix;
                } else {
                    if (value.charAt(0) == '*') {
                        ret = value;
                    } else {
                        // Digits alone decide the format: 1 to 3 digits are returned as they are,
                        // "12345" becomes "123-45", and "12345678" becomes "(123) 456-78". With no
                        // digits or more than 10 the input is returned unchanged, so "abc" stays
                        // "abc".
                        String numbers = value.replaceAll("[^\\d]", "");
                        switch (numbers.length()) {
                            case 1:
                            case 2:
                            case 3:
                                ret = numbers;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                ret = numbers.substring(0, 3) + "-" + numbers.substring(3);
                                break;
                            case 8:
                            case 9:
                            case 10:
                                ret = "(" + numbers.substring(0, 3) + ") " + numbers.substring(3, 6) + "-" + numbers.substring(6);
                                break;
                            default:
                                ret = value;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /** Method looks up the contact id for a number in Device contacts, first through
     *  ContactsManager and then through PlatformController.getContactColumn().
     *  Returns -1 if no id is found.
     **/
    public static long getContactId(final String uniqueId) {
        long id = -1;
        if (uniqueId != null) {
            Context context = EncoreApplication.getContext();
            Contact contact = ContactsManager.getInstance().lookupContactByRawString(context, uniqueId);
            if (contact != null) {
                id = contact.contactId;
            } else {
                // PhoneLookup returns _ID as a string; a value that does not parse makes the
                // method return -1 at once.
                final String idStr = getContactColumn(context, uniqueId, PROJECTION_ID, 0);
                try {
                    if (idStr != null) {
                        id = Long.parseLong(idStr);
                    }
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return id;
    }

    /**
     * Returns the named column from the first PhoneLookup row for the number. It returns null for
     * a null or empty number, for no match, or for a read error, which is logged. A null or empty
     * projection, or an index outside it, throws before any query.
     */
    private static String getContactColumn(
            Context context, String phoneNumber, String[] projection, int columnIndex) {
        String value = null;
        if (projection == null || projection.length == 0) {
            throw new IllegalArgumentException("null or empty projection");
        }

        if (columnIndex < 0 || columnIndex >= projection.length) {
            throw new IndexOutOfBoundsException("Column " + columnIndex + " is out of range");
        }

        if (phoneNumber != null && phoneNumber.length() != 0) {
            // The number is URI-encoded and appended as a path segment, so characters such as '+'
            // or '#' reach the provider intact.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex(
                            projection[columnIndex]));
                }
            } catch (Exception e) {
                Log.e(TAG, "getContactColumn", e);
            } finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return value;
    }

    public static boolean isContactHasPhoto(ContentResolver resolver, String lookup) {
        boolean containPhoto = false;
        Cursor phoneCursor = null;
        try {
            phoneCursor = getContactPhotoCursor(resolver, lookup);

            if (phoneCursor != null && phoneCursor.moveToFirst()) {

                // Only the first photo row is checked; the result is true when its PHOTO column is
                // not null.
                containPhoto = !phoneCursor.isNull(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }

        }
        return containPhoto;
    }

    /**
     * Open the photo of the given contact.
     *
     * @return An InputStream of photo, or NULL if there is none.
     */
    public static InputStream openContactPhotoByContact(ContentResolver resolver, String lookup) {

        InputStream contactIcon = null;
        Cursor photoCursor = null;
        try {
            // The key is passed through ContactUtils.refreshLookup before the query, which
            // isContactHasPhoto does not do.
            lookup = ContactUtils.refreshLookup(lookup);

            photoCursor = getContactPhotoCursor(resolver, lookup);

            if (photoCursor != null && photoCursor.moveToFirst()) {
                byte[] photoBlob = null;
                // Walks the photo rows until one has a non-null blob or the cursor ends, so an
                // empty first row does not hide a later photo.
                do {
                    photoBlob = photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                } while (photoCursor.moveToNext() && photoBlob == null);

                if (photoBlob != null) {
                    contactIcon = new ByteArrayInputStream(photoBlob);
                }
            }

        } finally {
            if (photoCursor != null)
                photoCursor.close();
        }

        return contactIcon;
    }

    /**
     * Returns null for a null or empty lookup key, which both callers treat as no photo.
     */
    private static Cursor getContactPhotoCursor(ContentResolver resolver, String lookup) {
        Cursor phoneCursor = null;
        if (!TextUtils.isEmpty(lookup)) {
            // Query the photo rows of the contact
            phoneCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE, new String[]{String.valueOf(lookup)}, null);
        }

        return phoneCursor;
    }

    private static String sLocalNumber;

    /**
     * Reads the line number on first call and caches it; a null result is not cached, so
     * TelephonyManager is asked again on the next call.
     */
    public static String getLocalNumber() {
        if (null == sLocalNumber) {
            Context context = EncoreApplication.getContext();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            sLocalNumber = telephonyManager.getLine1Number();
        }
        return sLocalNumber;
    }
}
