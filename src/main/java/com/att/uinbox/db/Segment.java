/*
 * Holds one part of a multi-part SMS. It pairs the part's backend identifier, a prefix plus a
 * numeric index, with the local message id, a shared reference id and the part's position within
 * the total count. Instances are built empty, from a message id and position, or from a cursor row
 * of the segments table, and are written back as ContentValues keyed by the SegmentsTable column
 * names. The value -1 marks a numeric field that is not yet known, and a null prefix marks a
 * missing backend id.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.att.ui.UInboxException;

/**
 * This object is used to maintain Segmented SMS details.
 */
public class Segment {

	/**
	 * Prefix and index are stored apart and are joined only by getBackendID.
	 */
	private String backendIDPrefix;
	private long backendIDIndex;
	private long smsReferenceId;
	private long messageId;
	private long segmentNumber;
	private long totalNumOfSegments;

	/**
	 * Every numeric field starts at -1 and the prefix at null, so getBackendID returns null until
	 * a prefix and a positive index are both set.
	 */
	public Segment() {
		backendIDPrefix = null;
		backendIDIndex = -1;
		smsReferenceId = -1;
		messageId = -1;
		segmentNumber = -1;
		totalNumOfSegments = -1;
	}

	/**
	 * Used for a locally created segment. The backend id and reference id stay unset, and the int
	 * position and total are widened to long.
	 */
	public Segment(long messageID, int index, int totalSegments) {
		backendIDIndex = -1;
		backendIDPrefix = null;
		smsReferenceId = -1;
		this.messageId = messageID;
		this.segmentNumber = index;
		this.totalNumOfSegments = totalSegments;
	}

	/**
	 * Reads each column by name, so column order in the cursor does not matter.
	 * getColumnIndexOrThrow raises IllegalArgumentException if the projection lacks any of the six
	 * columns.
	 */
	public Segment(Cursor cursor) throws IllegalArgumentException, UInboxException {
		int index;
		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_BACKEND_ID_PREFIX);
		this.setBackendIDPrefix(cursor.getString(index));

		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_BACKEND_ID_INDEX);
		this.setBackendIDIndex(cursor.getLong(index));

		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_SMS_REFERENCE_ID);
		this.setSmsReferenceId(cursor.getLong(index));

		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_MESSAGE_ID);
		this.setMessageId(cursor.getLong(index));

		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_SEGMENT_NUMBER);
		this.setSegmentNumber(cursor.getLong(index));

		index = cursor.getColumnIndexOrThrow(SegmentsTable.KEY_SEGMENT_COUNT);
		this.setTotalNumOfSegments(cursor.getLong(index));
	}

	public void setBackendIDPrefix(String backendIDPrefix) {
		this.backendIDPrefix = backendIDPrefix;
	}

	public String getBackendIDPrefix() {
		return this.backendIDPrefix;
	}

	public void setBackendIDIndex(long backendIDIndex) {
		this.backendIDIndex = backendIDIndex;
	}

	public long getBackendIDIndex() {
		return this.backendIDIndex;
	}

	public void setSmsReferenceId(long smsReferenceId) {
		this.smsReferenceId = smsReferenceId;
	}

	public long getSmsReferenceId() {
		return this.smsReferenceId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getMessageId() {
		return this.messageId;
	}

	public void setSegmentNumber(long segmentNumber) {
		this.segmentNumber = segmentNumber;
	}

	public long getSegmentNumber() {
		return this.segmentNumber;
	}

	public void setTotalNumOfSegments(long totalSegments) {
		this.totalNumOfSegments = totalSegments;
	}

	public long getTotalNumOfSegments() {
		return this.totalNumOfSegments;
	}

	public String getBackendID() {
		String backendID = null;
		// An index of 0 or -1 counts as unset. For example, prefix "A" with index 12 gives "A12",
		// but with index 0 it gives null.
		if ((this.backendIDPrefix != null) && (this.backendIDIndex > 0)) {
			backendID = this.backendIDPrefix + this.backendIDIndex;
		}
		return backendID;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(SegmentsTable.KEY_BACKEND_ID_PREFIX, this.getBackendIDPrefix());
		// Numbers are stored as decimal strings, so an unset field is written as "-1" rather than
		// SQL NULL. Only the prefix can be written as null.
		values.put(SegmentsTable.KEY_BACKEND_ID_INDEX, "" + this.getBackendIDIndex());
		values.put(SegmentsTable.KEY_SMS_REFERENCE_ID, "" + this.getSmsReferenceId());
		values.put(SegmentsTable.KEY_MESSAGE_ID, "" + this.getMessageId());
		values.put(SegmentsTable.KEY_SEGMENT_NUMBER, "" + this.getSegmentNumber());
		values.put(SegmentsTable.KEY_SEGMENT_COUNT, "" + this.getTotalNumOfSegments());
		return values;
	}

	/**
	 * Produces just two columns: the reference id is cleared to NULL and the message id is set.
	 * Every other column of the matched row is left unchanged.
	 */
	public ContentValues toContentValuesForUpdate() {
		ContentValues values = new ContentValues();
		values.put(SegmentsTable.KEY_SMS_REFERENCE_ID, (String) null);
		values.put(SegmentsTable.KEY_MESSAGE_ID, "" + this.getMessageId());
		return values;
	}

	/**
	 * Debug text only. Prefix and index are printed back to back, so an unset pair appears as
	 * "null-1".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Segment[");
		builder.append("BI:").append(this.backendIDPrefix).append(this.backendIDIndex);
		builder.append(",SMSRefId:").append(this.smsReferenceId);
		builder.append(", Index:").append(this.segmentNumber).append("/").append(this.totalNumOfSegments);
		builder.append(", MsgId:").append(this.messageId);
		return builder.toString();
	}

}
