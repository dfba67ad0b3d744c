package com.att.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the secrets the application stores or receives (the voicemail
 * password, the voicemail application's credentials). A value is encrypted with AES under a key
 * made from the seed; the result is the hex text of a random IV followed by the cipher text, so
 * it can be kept in the settings store or carried in a message parameter.
 */
public final class Crypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int KEY_LENGTH = 16;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Crypto() {
	}

	/**
	 * @param seed the secret the key is made from
	 * @param cleartext the text to encrypt
	 * @param secureRandomProvider the provider the key was once drawn with on some releases;
	 *        the key is now made from the seed alone, so a value encrypted with either argument
	 *        decrypts with either
	 * @return the encrypted text, in hex
	 */
	public static String encrypt(String seed, String cleartext, String secureRandomProvider) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return toHex(result);
	}

	/**
	 * @param seed the secret the key is made from
	 * @param encrypted a text made by {@link #encrypt}
	 * @param secureRandomProvider see {@link #encrypt}
	 * @return the clear text
	 * @throws Exception when the text is not one encrypted under that seed
	 */
	public static String decrypt(String seed, String encrypted, String secureRandomProvider) throws Exception {
		byte[] data = fromHex(encrypted);
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("encrypted text too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, IV_LENGTH));
		byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(clear, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, KEY_LENGTH), "AES");
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length hex text");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex text");
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
