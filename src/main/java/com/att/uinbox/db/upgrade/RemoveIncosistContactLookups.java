/*
 * Clears contact lookups that no longer agree with the contacts data. upgrade scans threads whose
 * participants_lookup is non-empty and checks each one through isPhoneLookupPairValid. It gathers
 * the ids that fail into a comma-terminated list. deleteInconsistLookups then turns that list into
 * an IN clause and blanks both threads.participants_lookup and thread_id_lookup.contact_lookup for
 * those ids. Only the cursor is closed in finally, so an exception from a query or update passes
 * to the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.att.ui.utils.ContactUtils;

/**
 * Remove inconsistent contact lookups
 */
public class RemoveIncosistContactLookups extends DBUpgrade {
    private static final String TAG = "RemoveIncosistContactLookups";

    private static final String EMPTY_STR = "";
    private static final String SQL_DELIM = ",";

    private static final String columns[] = {
            "_id",
            "participants_lookup",
    };

    private static final int INDEX_THREAD_ID = 0;
    private static final int INDEX_PARTICIPANTS_LOOKUPS = 1;

    /**
     * In SQL, != '' also excludes NULL, so every lookup string that reaches isPhoneLookupPairValid
     * is non-null.
     */
    private static final String where =
            new StringBuilder()
                    .append("participants_lookup")
                    .append("!=''")
                    .toString();

    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        StringBuilder ids = new StringBuilder();
        try {
            cursor = db.query("threads", columns, where, null, null, null, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String participants_lookups = cursor.getString(INDEX_PARTICIPANTS_LOOKUPS);
                if (!isPhoneLookupPairValid(context, participants_lookups)) {
                    int thread_id = cursor.getInt(INDEX_THREAD_ID);
                    Log.i(
                            TAG,
                            "wrong lookup found for thread "
                                    + thread_id + " : " + participants_lookups);

                    // Ids are gathered with a trailing comma, for example "3,7,", which
                    // deleteInconsistLookups rewrites later.
                    ids.append(thread_id).append(SQL_DELIM);
                }
            }
            // Runs once after the scan, even when no id was gathered, because the empty case is
            // handled inside.
            deleteInconsistLookups(db, ids);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deleteInconsistLookups(SQLiteDatabase db, StringBuilder threadIds) {
        if (threadIds.length() == 0) {
            Log.i(TAG, "All lookups is OK. Delete nothing.");
        } else {
            int len = threadIds.length();
            // Rewrites "3,7," in place into " IN (3,7)". The trailing comma becomes the closing
            // bracket and then the opener is prepended, so one suffix serves both updates below.
            threadIds.replace(len - 1, len, ")");
            threadIds.insert(0, " IN (");

            Log.i(TAG, "Remove lookups for threads ids " + threadIds.toString());

            // delete threads lookups
            ContentValues values = new ContentValues();
            values.put("participants_lookup", EMPTY_STR);
            int updated =
                    db.update(
                            "threads",
                            values,
                            "_id" + threadIds.toString(),
                            null);
            Log.i(TAG, "Updated " + updated + " rows in ThreadsTable.");

            // delete registry lookups
            values.clear();
            values.put("contact_lookup", EMPTY_STR);
            // The same id list is matched against thread_id here, so the registry rows of the
            // affected threads are blanked as well.
            updated =
                    db.update(
                            "thread_id_lookup",
                            values,
                            "thread_id" + threadIds.toString(),
                            null);
            Log.i(TAG, "Updated " + updated + " rows in ThreadIdsLookupTable.");
        }
    }

    private boolean isPhoneLookupPairValid(Context context, String phoneLookupPair) {

        boolean valid = true;
        final String DELIM = ", ";
        final String DELIM2 = " ";
        String[] pairs = phoneLookupPair.split(DELIM);
        // Only a single pair is checked. "A L" splits into address "A" and lookup "L". "A L, B M"
        // yields two pairs and counts as valid without any lookup, and a pair with no space also
        // stays valid.
        if (pairs != null && pairs.length <= 1) {
            String[] data = pairs[0].split(DELIM2);
            if (data.length > 1) {
                valid = isContactDataValidy(context, data[0], data[1]);
            }
        }
        return valid;
    }

    private boolean isContactDataValidy(Context context, String address, String lookup) {
        // Resolves the lookup key to a contact id, then asks whether the address belongs to that
        // contact.
        int id_by_lookup = ContactUtils.getContactIdByLookup(lookup);
        return ContactUtils.isNumberBelongToContact(context, id_by_lookup, address, -1);
    }
}
