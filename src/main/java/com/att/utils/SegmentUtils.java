package com.att.utils;

import android.text.TextUtils;

import com.att.logger.Log;
import com.att.uinbox.db.MessageUtils;
import com.att.uinbox.db.Segment;
import com.att.uinbox.protocol.UdhUtils;

/**
 * Util class to manage segment objects
 * 
 */
public class SegmentUtils {
    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = SegmentUtils.class.getName();

    public static final int LENGTH_TO_SEGMENT = 160;

    /**
     * Constructs the segment data for model store from passed UDH and messageID
     * 
     * @param udh
     *            udh field string
     * @param smsID
     *            message ID to set as backendID
     * @return constructed segment object or null if the UDH is empty or invalid
     */
    public static Segment getSegmentFromUdh(String udh, String smsID) {
        // Stays null unless the UDH is non-empty and passes verifyUdhArray, so callers must handle
        // a null segment.
        Segment result = null;
        if (!TextUtils.isEmpty(udh)) {
            Log.d(TAG, "getSegmentFromUdh: udh=" + udh + " backendId=" + smsID);

            final byte[] udhBytes = UdhUtils.parseUdhField(udh);
            // Segment number, count and reference id are only read from bytes that have passed
            // verification.
            if (UdhUtils.verifyUdhArray(udhBytes)) {
                Log.d(TAG, "getSegmentFromUdh: UDH is valid");

                final long udhSegmentNumber = UdhUtils.getUdhSegmentNumber(udhBytes);
                final long udhSegmentsCount = UdhUtils.getUdhSegmentsCount(udhBytes);
                final long udhSmsReferenceId = UdhUtils.getUdhSmsReferenceId(udhBytes);

                Log.d(TAG, "getSegmentFromUdh: udhSegmentNumber=" + udhSegmentNumber + " udhSegmentsCount="
                        + udhSegmentsCount + " udhSmsReferenceId=" + udhSmsReferenceId);

                String backendIDPrefix = null;
                // When smsID cannot be split, the segment keeps a null prefix and index 0.
                Long backendIDIndex = 0L;
                String[] splitBackendID = MessageUtils.splitBackendID(smsID);
                if (splitBackendID != null) {
                    backendIDPrefix = splitBackendID[0];
                    // Long.valueOf throws NumberFormatException if the second part is not a
                    // decimal long; nothing here catches it.
                    backendIDIndex = Long.valueOf(splitBackendID[1]);
                }

                result = new Segment();
                result.setBackendIDIndex(backendIDIndex);
                result.setBackendIDPrefix(backendIDPrefix);
                result.setSegmentNumber(udhSegmentNumber);
                result.setSmsReferenceId(udhSmsReferenceId);
                result.setTotalNumOfSegments(udhSegmentsCount);
            } else {
                Log.d(TAG, "getSegmentFromUdh: Invalid UDH");
            }
        }
        return result;
    }

}
