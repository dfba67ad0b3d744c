/*
 * Stand-in for the vCard library's copy of android.text.TextUtils (the library is not served by any
 * package registry): only the member the app calls.
 */
package a_vcard.android.text;

public class TextUtils {

	/**
	 * True when the text is null or has no characters.
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
