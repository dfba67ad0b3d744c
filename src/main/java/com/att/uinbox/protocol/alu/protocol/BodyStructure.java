package com.att.uinbox.protocol.alu.protocol;

/**
 * One leaf part of a message's BODYSTRUCTURE: the part it is ("1", "2", "1.2"), its MIME type and
 * subtype and its transfer encoding in lower case, and its file name when the part names one.
 */
public class BodyStructure {

	private final String part;
	private final String type;
	private final String subtype;
	private final String encoding;
	private final String fileName;

	public BodyStructure(String part, String type, String subtype, String encoding, String fileName) {
		this.part = part;
		this.type = type;
		this.subtype = subtype;
		this.encoding = encoding;
		this.fileName = fileName;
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

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return "BodyStructure [part=" + part + ", " + type + "/" + subtype + ", encoding=" + encoding
				+ ", fileName=" + fileName + "]";
	}
}
