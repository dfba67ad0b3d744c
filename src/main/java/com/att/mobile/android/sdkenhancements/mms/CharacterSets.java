package com.att.mobile.android.sdkenhancements.mms;

import java.io.UnsupportedEncodingException;

/**
 * this class is a wrapper of
 * com.google.android.mms.pdu.CharacterSets class
 * 
 */
public class CharacterSets {

	/**
	 * {@value} - This is the MIBEnum value of the "Any" character set.
	 */
	public static final int ANY_CHARSET = 0x00;

	/**
	 * {@value} - This is the MIBEnum value of the UTF-8 character set.
	 */
	public static final int UTF_8 = 0x6A;

	/**
	 * ISO character set
	 * */
	public static final int ISO_8859_1 = 0x04;

	/**
	 * @param charset
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getMimeName(int charset) throws UnsupportedEncodingException {
		// Delegates to the platform MMS PDU class, which is where the UnsupportedEncodingException
		// comes from.
		return com.google.android.mms.pdu.CharacterSets.getMimeName(charset);
	}
}
