package com.att.uinbox.login;

import com.att.utils.Crypto;

/**
 * Encryption of the sign-in values kept in the settings, under a key made from a seed (the SIM's
 * subscriber id). The app's Crypto does the work.
 */
public class SimpleCrypto {

	private SimpleCrypto() {
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		return Crypto.encrypt(seed, cleartext, null);
	}
}
