package com.att.infra.utils;

/**
 * The encryption schemes of values the application receives, one constant per scheme.
 */
public enum Crypto {

	/** The voicemail (IMAP4) password sent in the voicemail data SMS, keyed by the user id. */
	IMAP4;

	private static final String TAG = "Crypto";

	/**
	 * @param encrypted the encrypted value
	 * @param key the key of the value
	 * @return the clear value, null when it cannot be decrypted
	 */
	public String decrypt(String encrypted, String key) {
		try {
			return com.att.utils.Crypto.decrypt(key, encrypted, null);
		} catch (Exception e) {
			LogWrapper.e(TAG, name() + " decrypt failed", e);
			return null;
		}
	}
}
