package com.att.mobile.android.sdkenhancements.telephony;

/**
 * this class is a wrapper of
 * android.provider.Telephony.BaseMmsColumns columns
 * 
 */
public final class BaseMmsColumns {

	/**
	 * The box values 1 and 2 must match the provider's inbox and sent values. The column names
	 * come straight from Telephony.Mms.
	 */
	private BaseMmsColumns() {

	}

	/**
	 * this constant can be used in both MMS & SMS Message box representation
	 */
	public static final int MESSAGE_BOX_INBOX = 1;

	/**
	 * this constant can be used in both MMS & SMS Message box representation
	 */
	public static final int MESSAGE_BOX_SENT = 2;

	public static final String DATE = android.provider.Telephony.Mms.DATE;

	public static final String READ = android.provider.Telephony.Mms.READ;

	/**
	 * this constant can be used in both MMS & SMS
	 */
	public static final String MESSAGE_BOX = android.provider.Telephony.Mms.MESSAGE_BOX;

}
