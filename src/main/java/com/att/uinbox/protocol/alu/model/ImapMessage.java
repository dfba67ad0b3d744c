package com.att.uinbox.protocol.alu.model;

/**
 * One voicemail header as fetched from the IMAP server: its UID, its flags (\Seen and the TUI
 * skipped keyword), its date and the phone number of the caller.
 */
public class ImapMessage {

	private long uid;
	private boolean isRead;
	private boolean isTuiskipped;
	private long dateMillis;
	private String senderPhoneNumber;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isTuiskipped() {
		return isTuiskipped;
	}

	public void setTuiskipped(boolean isTuiskipped) {
		this.isTuiskipped = isTuiskipped;
	}

	public long getDateMillis() {
		return dateMillis;
	}

	public void setDateMillis(long dateMillis) {
		this.dateMillis = dateMillis;
	}

	public String getSenderPhoneNumber() {
		return senderPhoneNumber;
	}

	public void setSenderPhoneNumber(String senderPhoneNumber) {
		this.senderPhoneNumber = senderPhoneNumber;
	}

	/**
	 * The headers carry no transcription: it comes with the message bodies (FetchBodiesOperation).
	 */
	public String getTranscription() {
		return null;
	}

	@Override
	public String toString() {
		return "ImapMessage [uid=" + uid + ", isRead=" + isRead + ", isTuiskipped=" + isTuiskipped
				+ ", dateMillis=" + dateMillis + ", sender=" + senderPhoneNumber + "]";
	}
}
