/*
 * Fills a FormattedNameCache from a message cursor. It first resolves the members of the first
 * row, meaning its recipients plus its sender, through ContactUtils and the phone lookup map,
 * skipping empty or already cached numbers. When that first row has exactly one recipient, it then
 * walks every row from there on and caches each row's first member that does not start with "Me:".
 * In that case the cursor is left past its last row.
 */
package com.att.appservices.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.att.appservices.interfaces.FormattedNameCache;
import com.att.appservices.interfaces.FormattedNameInMemoryLoader;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.Vector;

public class FormattedNameInMemoryLoaderImpl implements FormattedNameInMemoryLoader {

	/**
	 * The cursor must have recipients and sender columns, or getColumnIndexOrThrow throws. A null
	 * or empty cursor leaves the cache unchanged. Only the first row decides whether the loop over
	 * all rows runs.
	 */
	@Override
	public void loadFormattedNamesFromCursor(Context context, Cursor cursor, FormattedNameCache formmatedNameCache, String phoneLookupsMapStr) {
        if (cursor == null) {
            return;
        }

        if (!cursor.moveToFirst()) {
            return;
        }

        Vector<String> membersList = getMembersList(cursor);
        for (String phoneNumber : membersList) {
        	if(TextUtils.isEmpty(phoneNumber) || formmatedNameCache.containsKey(phoneNumber)) {
        		continue;
        	}
        	String lookup = IUMessage.getParticipantLookupByPhone(phoneLookupsMapStr, phoneNumber);
        	ContactUtils.FormattedSender fs = getFormattedSenderName(context, phoneNumber, lookup, formmatedNameCache);
        	formmatedNameCache.put(phoneNumber, fs);
        }
        
        // for a one-on-one conversation also cache the other party of every row
        if (isOneonOneConv(cursor)) {
        	do {
        		String otherMemberPhoneNumber = getOtherPartyMember(cursor);
            	if(!TextUtils.isEmpty(otherMemberPhoneNumber) && !formmatedNameCache.containsKey(otherMemberPhoneNumber)) {
            		String lookup = IUMessage.getParticipantLookupByPhone(phoneLookupsMapStr, otherMemberPhoneNumber);
            		ContactUtils.FormattedSender fs = getFormattedSenderName(context, otherMemberPhoneNumber, lookup, formmatedNameCache);
            		formmatedNameCache.put(otherMemberPhoneNumber, fs);
            	}
        	} while (cursor.moveToNext());
        }
	}
	
    /**
     * Looks at recipients first and the sender last. Returns the first member not prefixed "Me:",
     * ignoring case, or null when every member has that prefix.
     */
    private String getOtherPartyMember(Cursor cursor) {
		Vector<String> members = getMembersList(cursor);
		for (String s : members) {
			if (!s.toLowerCase().startsWith("Me:".toLowerCase())) {
				return s;
			}
		}
		return null;
	}

	private boolean isOneonOneConv(Cursor cursor){
		Vector<String> recipientList = getRecipientsList(cursor);
		return recipientList.size() == 1;
	}

	/**
	 * The sender can repeat a recipient, but the second occurrence is skipped because the first
	 * one is already cached by then.
	 */
	private Vector<String> getMembersList(Cursor cursor){
		Vector<String> membersList = getRecipientsList(cursor);
		String senderPhoneNumber = getSenderPhoneFromCursor(cursor);
		membersList.add(senderPhoneNumber);
		return membersList;
	}
	
	private Vector<String> getRecipientsList(Cursor cursor) {
		return Utils.getSplittedItemList(getRecipientsFromCursor(cursor), ",");
	}

	private String getRecipientsFromCursor(Cursor cursor){
		return cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
	}

	@SuppressLint("DefaultLocale")
	private String getSenderPhoneFromCursor(Cursor cursor) {
		// The sender is lowercased before its address is extracted, so cache keys taken from the
		// sender are lowercase.
		String senderAddress = cursor.getString(cursor.getColumnIndexOrThrow("sender")).toLowerCase();
		return ContactUtils.extractAddresFromEmailFormat(senderAddress);
	}
	
	/**
	 * The lookup string for this number, not the whole map, is passed on to
	 * ContactUtils.getFormattedName.
	 */
	private ContactUtils.FormattedSender getFormattedSenderName(Context context, String phoneNumber, String phoneLookupsMapStr, FormattedNameCache mSenderNameCache){
		return ContactUtils.getFormattedName(context, phoneLookupsMapStr, phoneNumber);
	}
}
