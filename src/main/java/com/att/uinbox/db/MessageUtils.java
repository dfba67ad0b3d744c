/*
 * Holds image compression quality settings and a splitter for backend ids.
 */
package com.att.uinbox.db;

public class MessageUtils {
    private final static String TAG = "MessageUtils";

    public final static int IMAGE_COMPRESSION_QUALITY = 95;
    public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;

    /**
     * Splits at the first digit: "ab12" gives ["ab", "12"] and "7x" gives ["", "7x"]; returns null
     * when there is no digit, including for an empty string.
     */
    public static String[] splitBackendID(String id) {
        StringBuffer idStringBuffer = new StringBuffer(id);
        int idLength = idStringBuffer.length();
        int position = -1;

        do {
            position++;
        } while (position < idStringBuffer.length() &&
                    !Character.isDigit(idStringBuffer.charAt(position)));

        return (position == idLength) ? null :
            new String[] {idStringBuffer.substring(0, position),
                idStringBuffer.substring(position, idLength) };
    }
}
