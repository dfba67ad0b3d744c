package com.att.uinbox.protocol.alu.protocol;

/**
 * One leaf part of a message's BODYSTRUCTURE: the part it is ("1", "2", "1.2"), its MIME type and
 * subtype in lower case, its transfer encoding, its size in bytes, and its file name when the
 * part names one.
 */
public class BodyStructure {

	private final long uid;
	private final String part;
	private final String type;
	private final String subtype;
	private final String encoding;
	private final int size;
	private final String fileName;

	public BodyStructure(long uid, String part, String type, String subtype, String encoding,
			int size, String fileName) {
		this.uid = uid;
		this.part = part;
		this.type = type;
		this.subtype = subtype;
		this.encoding = encoding;
		this.size = size;
		this.fileName = fileName;
	}

	public long getUid() {
		return uid;
	}

	public String getPart() {
		return part;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getSize() {
		return size;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return "BodyStructure [uid=" + uid + ", part=" + part + ", " + type + "/" + subtype
				+ ", encoding=" + encoding + ", size=" + size + ", fileName=" + fileName + "]";
	}
}
