/*
 * Stand-in for the vCard library's copy of android.util.Log (the library is not served by any
 * package registry): the members the app calls, written to the platform log.
 */
package a_vcard.android.util;

public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, msg, tr);
	}
}
