/*
 * Holds one contact entry: its names, a phone number or email with type and label, and some flags.
 * Entries can be linked into a singly linked chain through next. copy walks such a chain and
 * builds a new chain of the same length, copying each node's fields; the MSISDN, hasPhoto and
 * lastTimeContacted are not copied.
 */
package com.att.ui.data;

import com.att.android.video.adapter.objects.MSISDN;

public class Contact {
	public long contactId;
	public String lookupKey;
	public String displayName;
	public String firstName;
	public String middleName;
	public String lastName;

	public String phoneNumber;
	public int phoneType;
	private MSISDN msisdn;
	
	public String email;
	public int exchangeType;

	public boolean hasPhoto;
	
	// line 1, line 2, etc. or SMS, fax, work, etc.
	public String label;
	
	public boolean hasManyTypes;
	
	// This is the last time the contact was contacted
	public String lastTimeContacted;

	public Contact next = null;
	
	public MSISDN getMSISDN() {
		return msisdn;
	}

	/**
	 * A new MSISDN is built from the string on every call; phoneNumber is left unchanged.
	 */
	public void setMSISDN(String phoneNumber) {
		msisdn = new MSISDN(phoneNumber);
	}

	public String getPhoneNumbersStr(){
		return phoneNumber;
    }
			
	public void setPhoneNumbersStr(String paramString) {
		// Null is rejected with a NullPointerException, so this setter never stores null, although
		// a direct write to the field still can.
		if (paramString == null) {
            throw new NullPointerException("The given phone numbers string is NULL");
        }
        phoneNumber = paramString;
	}
	
	/**
	 * For a chain A -> B, A is copied into the head, then a new node is appended for B. tmpCopy
	 * keeps the head while tmp advances. c must be non-null.
	 */
	public static Contact copy(Contact c) {
		Contact tmp = new Contact();
		Contact tmpCopy = tmp;
		copyFields(c, tmp);
		while (c.next != null) {
			tmp.next = new Contact();
			tmp = tmp.next;
			c = c.next;
			copyFields(c, tmp);
		}
		return tmpCopy;
	}
	
	private static void copyFields(Contact src, Contact dest) {
		dest.contactId = src.contactId;
		dest.lookupKey = src.lookupKey;
		dest.displayName = src.displayName;
		dest.firstName = src.firstName;
		dest.middleName = src.middleName;
		dest.lastName = src.lastName;
		dest.phoneType = src.phoneType;
		dest.exchangeType = src.exchangeType;
		dest.phoneNumber = src.phoneNumber;
		dest.email =src.email;
		dest.label =src.label;
		dest.hasManyTypes = src.hasManyTypes;
		// next is cleared so a copied node never points into the source chain; copy then links the
		// new nodes itself.
		dest.next = null;
	}

	@Override
	public String toString() {
		return "Contact : contactId " + contactId + 
				" lookup " + lookupKey + 
				" display name " + displayName + 
				" phoneType " + phoneType + 
				" phoneNumber " + phoneNumber + 
				" exchangeType " + exchangeType + 
				" hasManyTypes " + hasManyTypes + 
				" firstName " + firstName + 
				" middleName " + middleName +
				" lastName " + lastName;
	}
}
