package com.att.mobile.android.sdkenhancements.provider.contacts;

/**
 * ADDRESS aliases Email.DATA, a generic data column. It holds an email address only on rows whose
 * MIME type is the email item type.
 */
public final class EmailExtraColumns {
	private EmailExtraColumns() {}

	/**
     * The email address.
     * There are three ways to query this value, depending on what you already
     * know about the email record. Querying with the
     * {@link android.provider.ContactsContract.Data#CONTENT_URI} URI can be used for any and all
     * email addresses. If you already know the ID of an email record, you can
     * query for it alone by using the
     * {@link android.provider.ContactsContract.CommonDataKinds.Email#CONTENT_LOOKUP_URI}
     * URI. If you are an email address that another contact has and want to
     * see all the contacts who have that address, you can query with this URI
     * as well.
     * <P>Type: TEXT</P>
     */
    public static final String ADDRESS = android.provider.ContactsContract.CommonDataKinds.Email.DATA;

}
