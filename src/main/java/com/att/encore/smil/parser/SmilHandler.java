package com.att.encore.smil.parser;

import com.att.logger.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * SAX handler for the SMIL part of an MMS: collects the &lt;par&gt; slides of the body with their
 * durations and media elements into ParsedSmilData.
 */
public class SmilHandler extends DefaultHandler {

	private static final String TAG = "SmilHandler";

	private final ParsedSmilData mData = new ParsedSmilData();
	private ParsedSmilData.Slide mSlide;

	/**
	 * Parses the SMIL file at the given path (a "file://" uri is taken too). Returns null when the
	 * file can't be read or is not XML.
	 */
	public static ParsedSmilData parseSmil(String smilUri) {
		if (smilUri == null) {
			return null;
		}
		String path = smilUri.startsWith("file://") ? smilUri.substring("file://".length()) : smilUri;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return parse(in);
		} catch (Exception e) {
			Log.e(TAG, "parseSmil failed for " + smilUri, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.w(TAG, "close failed");
				}
			}
		}
	}

	static ParsedSmilData parse(InputStream in) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			// Bounds entity expansion where the platform parser supports it.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (Exception e) {
			Log.w(TAG, "secure processing not supported");
		}
		SAXParser parser = factory.newSAXParser();
		SmilHandler handler = new SmilHandler();
		parser.parse(in, handler);
		handler.endSlide();
		return handler.mData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String tag = localName(qName, localName);
		if ("par".equals(tag)) {
			endSlide();
			mSlide = new ParsedSmilData.Slide();
			mSlide.durationMs = parseDuration(attributes.getValue("dur"));
		} else if ("text".equals(tag) || "img".equals(tag) || "image".equals(tag) || "audio".equals(tag)
				|| "video".equals(tag) || "ref".equals(tag) || "animation".equals(tag)) {
			// Media outside any <par> form a slide of their own, as a plain <seq> would play them.
			boolean own = (mSlide == null);
			if (own) {
				mSlide = new ParsedSmilData.Slide();
			}
			mSlide.media.add(new ParsedSmilData.SmilMedia(tag, attributes.getValue("src"), attributes.getValue("region")));
			if (own) {
				endSlide();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("par".equals(localName(qName, localName))) {
			endSlide();
		}
	}

	private void endSlide() {
		if (mSlide != null) {
			mData.addSlide(mSlide);
			mSlide = null;
		}
	}

	private static String localName(String qName, String localName) {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		int colon = name.indexOf(':');
		return (colon >= 0 ? name.substring(colon + 1) : name).toLowerCase();
	}

	/** "5000ms", "5s", "5" (seconds) or "0:05"; -1 when absent or not understood. */
	static long parseDuration(String dur) {
		if (dur == null) {
			return -1;
		}
		String d = dur.trim().toLowerCase();
		try {
			if (d.endsWith("ms")) {
				return Math.round(Double.parseDouble(d.substring(0, d.length() - 2)));
			}
			if (d.endsWith("s")) {
				return Math.round(Double.parseDouble(d.substring(0, d.length() - 1)) * 1000);
			}
			if (d.indexOf(':') >= 0) {
				long total = 0;
				for (String part : d.split(":")) {
					total = total * 60 + Long.parseLong(part);
				}
				return total * 1000;
			}
			return Math.round(Double.parseDouble(d) * 1000);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
