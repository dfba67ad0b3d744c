package com.att.uinbox.protocol.alu.model;

/**
 * A voicemail as stored on this side: its row id, server UID, message id in the messages table,
 * attachment file name and read state. It is the work item of the body download and of the
 * transcription requests.
 */
public class ImapMessageDo {

	private long id;
	private long uid;
	private long messageId;
	private String fileName;
	private boolean isRead;

	public void setId(long id) {
		this.id = id;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	@Override
	public String toString() {
		return "ImapMessageDo [id=" + id + ", uid=" + uid + ", messageId=" + messageId
				+ ", fileName=" + fileName + ", isRead=" + isRead + "]";
	}
}
