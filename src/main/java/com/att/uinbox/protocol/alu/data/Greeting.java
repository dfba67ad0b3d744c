package com.att.uinbox.protocol.alu.data;

/**
 * One greeting the mailbox offers: its type, the names shown for it, whether the user may change
 * or record it, whether it is the one in use, the longest recording it takes, and the IMAP
 * metadata paths that select it and hold its recording.
 */
public abstract class Greeting {

	protected GreetingFactory.SUPPORTED_GREETING_TYPES originalType;
	protected String displayName;
	protected String description;
	protected String imapSelectionVariable;
	protected String imapRecordingVariable;

	private boolean changeable;
	private boolean selected;
	private boolean hasExistingRecording;
	private int maxRecordTimeInSeconds;

	public Greeting(Boolean changeable, Boolean selected, int maxRecordTimeInSeconds) {
		this.changeable = Boolean.TRUE.equals(changeable);
		this.selected = Boolean.TRUE.equals(selected);
		this.maxRecordTimeInSeconds = maxRecordTimeInSeconds;
	}

	public boolean isChangeable() {
		return changeable;
	}

	public boolean getIsSelected() {
		return selected;
	}

	public void setIsSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean hasExistingRecording() {
		return hasExistingRecording;
	}

	public void setHasExistingRecording(boolean hasExistingRecording) {
		this.hasExistingRecording = hasExistingRecording;
	}

	public String getDisplayName() {
		return displayName;
	}

	public GreetingFactory.SUPPORTED_GREETING_TYPES getOriginalType() {
		return originalType;
	}

	/**
	 * @return the longest recording in seconds
	 */
	public int getMaxAllowedRecordTime() {
		return maxRecordTimeInSeconds;
	}

	public String getImapRecordingVariable() {
		return imapRecordingVariable;
	}

	@Override
	public String toString() {
		return "Greeting [" + originalType + ", changeable=" + changeable + ", selected=" + selected
				+ ", recorded=" + hasExistingRecording + ", max=" + maxRecordTimeInSeconds + "]";
	}
}
