/*
 * Stand-in (not part of the app): the SMS centre that delivers a text to the phone, as the sign-in
 * server's SMS code reaches it. It encodes the text as a 3GPP SMS-DELIVER PDU (GSM 7-bit), the
 * form in which the phone's SMS_RECEIVED / SMS_DELIVER broadcast carries it ("pdus", format
 * "3gpp"). Texts use the characters that the GSM default alphabet shares with ASCII.
 */
package com.att.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public final class SmsCentre {

	private SmsCentre() {
	}

	/** One SMS-DELIVER PDU from the given number carrying the text (at most 160 characters). */
	public static byte[] deliverPdu(String from, String text) {
		if (text.length() > 160) {
			throw new IllegalArgumentException("longer than one SMS: " + text.length());
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address: the phone's default
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.startsWith("+") ? from.substring(1) : from;
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		writeSwappedBcd(pdu, digits);
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit default alphabet
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		writeSwappedBcd(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
		pdu.write(text.length());
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int septet = septet(text.charAt(i));
			int bit = i * 7;
			packed[bit / 8] |= (byte) (septet << (bit % 8));
			if (bit % 8 > 1) {
				packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
			}
		}
		pdu.write(packed, 0, packed.length);
		return pdu.toByteArray();
	}

	private static int septet(char c) {
		if (c == '@') {
			return 0x00;
		} else if (c == '$') {
			return 0x02;
		} else if (c == '_') {
			return 0x11;
		} else if (c == '\n' || c == '\r' || (c >= 0x20 && c <= 0x5A && c != 0x24 && c != 0x40)
				|| (c >= 0x61 && c <= 0x7A)) {
			return c == '\r' ? 0x0D : c;
		}
		throw new IllegalArgumentException("not in the GSM default alphabet here: " + c);
	}

	private static void writeSwappedBcd(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
			out.write((high << 4) | low);
		}
	}
}
