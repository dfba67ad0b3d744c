/*
 * MMS message that carries a location name. The cursor constructor reads the name from the
 * location_name column after the MMS fields and throws IllegalArgumentException if that column is
 * missing; the no-argument constructor leaves it null.
 */
package com.att.uinbox.messagetypes;

import android.database.Cursor;

import com.att.ui.UInboxException;

public class UMessageLocation extends UMmsMessage {
	private String locationName;

	public UMessageLocation(Cursor msgCursor) throws IllegalArgumentException, UInboxException
	{
		super(msgCursor);
		setLocationName(msgCursor.getString(msgCursor.getColumnIndexOrThrow("location_name")));
	}
	public UMessageLocation() {
	}
	
	@Override
	public int getMessageType() {
		return IUMessage.MESSAGE_TYPE_LOCATION;
	}
	@Override
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	@Override
	protected IUMessage[] initateUMessageArray(String[] recipients) {
		// The array length matches the recipient count, and its slots start null.
		return new UMessageLocation[recipients.length];
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return new UMessageLocation();
	}
}
