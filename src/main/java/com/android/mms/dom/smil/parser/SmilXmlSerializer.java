/*
 * Walks the DOM tree of a SMIL document depth first, writing each element's tag, attributes and
 * children straight to a UTF-8 writer over the caller's stream. escape runs on every attribute and
 * text value before it is written.
 */
package com.android.mms.dom.smil.parser;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a SMIL document as UTF-8 XML text: elements with their attributes, empty elements
 * closed in place.
 */
public class SmilXmlSerializer {

	public static void serialize(SMILDocument smilDoc, OutputStream out) {
		try {
			// The writer is flushed but not closed, so the caller's stream stays open and stays
			// the caller's to close.
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			writeElement(writer, smilDoc.getDocumentElement());
			writer.flush();
		} catch (IOException e) {
			throw new IllegalStateException("SMIL not written", e);
		}
	}

	private static void writeElement(Writer writer, Element element) throws IOException {
		writer.write('<');
		writer.write(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			writer.write(' ');
			writer.write(attribute.getNodeName());
			writer.write("=\"");
			writer.write(escape(attribute.getNodeValue()));
			writer.write('"');
		}
		Node child = element.getFirstChild();
		if (child == null) {
			writer.write("/>");
			return;
		}
		writer.write('>');
		// Nodes other than elements and text, such as comments, are skipped and lost.
		for (; child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				writeElement(writer, (Element) child);
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				writer.write(escape(child.getNodeValue()));
			}
		}
		writer.write("</");
		writer.write(element.getTagName());
		writer.write('>');
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added after it are not escaped twice:
		// a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
