package com.att.ui.data;

public class NumberSelectionInfo {
	/**
	 * The selected state flag of the field
	 */
	public boolean isSelected = false;
	
	/**
	 * The contact id or other numbers reference holder
	 */
	public long contactId;
	
	/**
	 * The phone number.
	 */
	public String number;
	
	/**
	 * The type of the address (work, mobile) or (business, personal) for e-mails
	 */
	public int addressType;
	
	/**
	 * The support class.Phone.TYPE_* or Email.TYPE_* (CUSTOM, WORK, OTHER etc.)
	 */
	public int numberType;
	
	/**
	 * The optional label for custom phone and email
	 */
	public String label;
	
	/**
	 * Adds contactId (cast to int), the hashes of number and label, and addressType. A
	 * null string adds 0.
	 */
	@Override
	public int hashCode () {
		return (int)contactId+ ((number == null) ? 0 : number.hashCode()) + addressType+ ((label == null) ? 0 : label.hashCode());
	}
	
	@Override
	public boolean equals (Object o) {
		// Matches on contactId, number, addressType and label only. numberType and isSelected are
		// not compared.
		if (o == null) return false;
		NumberSelectionInfo other = (NumberSelectionInfo) o;
		if (contactId == other.contactId && strEquals (number, other.number) && addressType == other.addressType && strEquals (label, other.label))
			return true;
		return false;
	}

	/**
	 * Two nulls are equal, and a null never equals a non-null string.
	 */
	private boolean strEquals (String s1, String s2) {
		return (s1 == null && s2 == null) ? true : (s1 != null && s2 != null) ? s1.equals (s2) : false;
	}
}
