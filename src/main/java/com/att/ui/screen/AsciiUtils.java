package com.att.ui.screen;

import java.text.Normalizer;

/**
 * Folds letters outside ASCII to their ASCII form, for the alphabet index of the contacts.
 */
public final class AsciiUtils {

	/** Letters that are no ASCII letter with marks on it, and their ASCII spelling. */
	private static final String[][] LIGATURES = { { "\u00DF", "ss" }, { "\u00C6", "AE" }, { "\u00E6", "ae" },
			{ "\u0152", "OE" }, { "\u0153", "oe" }, { "\u00D8", "O" }, { "\u00F8", "o" }, { "\u0141", "L" },
			{ "\u0142", "l" }, { "\u0110", "D" }, { "\u0111", "d" }, { "\u00D0", "D" }, { "\u00F0", "d" },
			{ "\u00DE", "TH" }, { "\u00FE", "th" } };

	private AsciiUtils() {
	}

	/** "\u00C9mile" gives "Emile", "\u00DFe" gives "sse"; characters without an ASCII form stay. */
	public static String convertNonAscii(String s) {
		if (s == null) {
			return null;
		}
		String folded = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		for (String[] ligature : LIGATURES) {
			folded = folded.replace(ligature[0], ligature[1]);
		}
		return folded;
	}
}
