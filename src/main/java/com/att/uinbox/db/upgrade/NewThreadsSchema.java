/*
 * Upgrades the threads table to schema version 7. It adds a participants_lookup column seeded from
 * participants and a threadstatus column defaulting to 100. It creates the thread-id lookup table
 * with its indices and triggers, then rebuilds two message triggers that depend on it. It then
 * walks every thread row, splits its comma-separated recipients and sender into addresses, and
 * either resolves the thread as a group or reduces it to one address without the "Me:" prefix. It
 * rewrites participants and participants_lookup from contact lookup keys, and only single-address
 * threads also get a row in the lookup table.
 */
package com.att.uinbox.db.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.ContactResolver;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.db.ThreadIdsLookupTable;

@SuppressWarnings("nls")
class NewThreadsSchema extends DBUpgrade {
    private static final String TAG = NewThreadsSchema.class.getSimpleName();

    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        upgradeDBToVer7(db, context);
    }

    /**
     *  Editing Threads Table
     */
    private void upgradeDBToVer7(SQLiteDatabase db, Context context) {
        db.execSQL("ALTER TABLE threads ADD participants_lookup TEXT");

        // Seeding the new column here means any thread the loop below leaves untouched still has
        // participants_lookup equal to its participants.
        db.execSQL("UPDATE threads SET participants_lookup = participants");

        db.execSQL("ALTER TABLE threads ADD threadstatus INT(8) DEFAULT 100");

        db.execSQL(ThreadIdsLookupTable.DATABASE_CREATE);
        db.execSQL(ThreadIdsLookupTable.IX_THREAD_ID);
        db.execSQL(ThreadIdsLookupTable.IX_ADDRESS);
        db.execSQL(ThreadIdsLookupTable.DELETE_TRIGGER);
        db.execSQL(ThreadIdsLookupTable.UPDATE_TRIGGER);

        // recreate these triggers after the lookup table has been created
        db.execSQL("DROP TRIGGER IF EXISTS oldThreadDeleteOnThreadIDUpdate");
        db.execSQL(MessagesTable.OLD_THREAD_DELETE_ON_THREAD_ID_UPDATE_TRIGGER.toString());

        db.execSQL("DROP TRIGGER IF EXISTS threadDeleteOnMsgMarkAsDeleteTrigger");
        db.execSQL(MessagesTable.THREAD_DELETE_ON_MSG_MARK_AS_DELETE_TRIGGER.toString());

        Cursor threadsCur = db.query("threads", null, null, null, null, null, null);

        try {
            if (threadsCur != null) {
                if (threadsCur.moveToFirst()) {
                    ThreadIdsLookupTable lookupTable = new ThreadIdsLookupTable(db);
                    // One ContentValues is reused for every row and cleared after each update, so
                    // values from one thread never carry into the next.
                    ContentValues threadsTableUpdateValues = new ContentValues();
                    do {
                        int threadId = threadsCur.getInt(threadsCur.getColumnIndex("_id"));
                        String[] recipientsArray = getAddressFromCursorBy(threadsCur, "recipients");
                        String[] senderArray = getAddressFromCursorBy(threadsCur, "sender");

                        // A thread is a group when either column splits into more than one
                        // address; e.g. recipients "A,B" gives two entries and takes this branch.
                        if (isGroup(senderArray, recipientsArray)) {
                            String[] participantsArray =
                                    ContactResolver.resolveParticipants(recipientsArray, senderArray);
                            threadsTableUpdateValues.put("participants",
                                    ContactResolver.convertPartcipantsArrayToKey(participantsArray));
                            threadsTableUpdateValues.put("participants_lookup",
                                    getContactsLookupByAddresses(participantsArray, context));
                        }
                        else {
                            // Takes the first recipient unless it is missing or starts with "Me:",
                            // then falls back to the first sender if that one does not start with
                            // "Me:". For example, recipients "Me:X" with sender "B" yields "B",
                            // while both starting with "Me:" yields null and this row gets no
                            // update.
                            String address = null;
                            if(recipientsArray != null) {
                                address = recipientsArray[0];
                            }
                            if (address == null || isMe(address)) {
                                if(senderArray != null && !isMe(senderArray[0])) {
                                    address = senderArray[0];
                                } else {
                                    address = null;
                                }
                            }
                            if (!TextUtils.isEmpty(address)) {
                                String clookup = getContactLookup(address, context, false);
                                // A -1 result from create is treated as an already existing record
                                // and only logged, so the loop carries on with the thread update.
                                if (lookupTable.create(threadId, address, clookup) == -1L) {
                                    Log.i(TAG, "lookup record already exists for address - " + address);
                                }
                                threadsTableUpdateValues.put("participants_lookup", clookup);
                                threadsTableUpdateValues.put("participants", address);
                            }
                        }

                        // Size zero means the single-address path found no address, so the row
                        // keeps its seeded participants_lookup and is not written.
                        if (threadsTableUpdateValues.size() > 0) {
                            if (db.update("threads", threadsTableUpdateValues, "_id = ?",
                                    new String[]{String.valueOf(threadId)}) != 1) {
                                Log.e(TAG, "upgradeDBToVer7() - failed to update thread with id = " + threadId);
                            }
                            threadsTableUpdateValues.clear();
                        }
                    } while (threadsCur.moveToNext());
                }
            }
        } finally {
            if (threadsCur != null) {
                threadsCur.close();
            }
        }
    }

    /**
     * Joins one lookup key per participant with single spaces. Because convertToAddress is true,
     * an address with no contact contributes itself; e.g. ["A","B"] where only A has lookup L1
     * gives "L1 B". A null array yields an empty string.
     */
    private String getContactsLookupByAddresses(String[] participantsArray, Context context) {
        if (participantsArray == null) return "";

        StringBuilder builder = new StringBuilder();
        for (String address : participantsArray) {
            String clookup = getContactLookup(address, context, true);
            builder.append(clookup).append(' ');
        }

        return builder.toString().trim();
    }

    private boolean isGroup(String[] senderArray, String[] recipientsArray) {
        return ((senderArray != null && senderArray.length > 1)
                || (recipientsArray != null && recipientsArray.length > 1));
    }

    /**
     * Returns the lookup column of the first contact row found for the address. When no contact
     * matches, it returns the address itself if convertToAddress is set and an empty string
     * otherwise. The cursor is closed whenever it is non-null.
     */
    private String getContactLookup(String address, Context context, boolean convertToAddress) {
        String parentLookupId;
        Cursor contactCursor = ContactUtils.getContactCursor(context, address);
        try {
            if (contactCursor != null && contactCursor.moveToFirst()) {
                parentLookupId = contactCursor.getString(contactCursor
                        .getColumnIndex("lookup"));
            } else {
                parentLookupId = convertToAddress ? address : "";
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        return parentLookupId;
    }

    /**
     * Returns null for a null or empty column, otherwise the raw comma split with no trimming, so
     * "A, B" gives "A" and " B".
     */
    private String[] getAddressFromCursorBy(Cursor threadsCur, String columnName) {
        String addressFromColumn = threadsCur.getString(threadsCur.getColumnIndex(columnName));
        String[] addressesArray;

        if (TextUtils.isEmpty(addressFromColumn)) {
            addressesArray = null;
        } else {
            addressesArray = addressFromColumn.split(",");
        }
        return addressesArray;
    }
    /**
     * Only the "Me:" prefix is checked, case-sensitively; such addresses are never picked as a
     * single thread's participant.
     */
    private boolean isMe(String address) {
        return address.startsWith("Me:");
    }
}
