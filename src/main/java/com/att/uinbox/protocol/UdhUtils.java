/*
 * Decodes a Base64 user data header and reads the fields of a multi-part SMS header from the
 * bytes. Each getter first calls verifyUdhArray and returns -1 when the layout does not fit.
 */
package com.att.uinbox.protocol;

import android.text.TextUtils;

import com.att.logger.Log;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class UdhUtils {
    private static final String TAG = "UdhUtils";

    public static byte[] parseUdhField(String udhBase64Encoded) {
        byte[] base64DecodedValue = null;
        if (!TextUtils.isEmpty(udhBase64Encoded)) {
            try {
                // Returns null for empty input or when the encoding is unsupported.
                base64DecodedValue = Base64.decodeBase64(udhBase64Encoded.getBytes("UTF8"));
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, e);
            }
        }
        return base64DecodedValue;
    }

    public static long getUdhSegmentNumber(byte[] udhValues) {
        long value = -1;
        if (verifyUdhArray(udhValues)) {
            // Example: {5,0,3,42,2,1} gives length 5, so the segment number is byte 5 = 1.
            int length = udhValues[0];
            value = udhValues[length];
        }
        return value;
    }

    public static long getUdhSmsReferenceId(byte[] udhValues) {
        long value = -1;
        if (verifyUdhArray(udhValues)) {
            int length = udhValues[0];
            value = 0;
            // Bytes from index 3 up to length-2 are combined most significant first; for
            // {5,0,3,42,2,1} only index 3 is read, giving 42.
            for (int i = 3; i < length - 1; i++) {
                value = value * 256 + udhValues[i];
            }
        }
        return value;
    }

    /**
     * @return true if array is valid, else false
     */
    public static boolean verifyUdhArray(byte[] udhValues) {
        boolean isValid = true;
        if (udhValues != null && udhValues.length > 0) {
            int length = udhValues[0];
            // Valid only when byte 0 is at least 2, equals the remaining byte count, byte 1 is 0
            // or 8, and the count byte at length-1 is above 1; null or empty input is invalid.
            if (length < 2 || length + 1 != udhValues.length || (udhValues[1] != 0 && 8 != udhValues[1]) || 1 >= udhValues[length - 1]) {
                    isValid = false;
            }
        } else {
            isValid = false;
        }
        return isValid;
    }

    public static long getUdhSegmentsCount(byte[] udhValues) {
        long value = -1;
        if (verifyUdhArray(udhValues)) {
            int length = udhValues[0];
            // For {5,0,3,42,2,1} the count is byte 4 = 2.
            value = udhValues[length - 1];
        }
        return value;
    }
}
