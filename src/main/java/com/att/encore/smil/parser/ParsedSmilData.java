package com.att.encore.smil.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What an MMS's SMIL part says: its slides in playing order, each with its duration and the media
 * it shows (text, image, audio, video, ...) by source name.
 */
public class ParsedSmilData {

	/** One media element of a slide: its tag (text, img, audio, video, ref) and source. */
	public static class SmilMedia {
		public final String tag;
		public final String src;
		public final String region;

		SmilMedia(String tag, String src, String region) {
			this.tag = tag;
			this.src = src;
			this.region = region;
		}
	}

	/** One &lt;par&gt; of the SMIL body. */
	public static class Slide {
		/** Duration in ms, or -1 when the SMIL gives none. */
		public long durationMs = -1;
		public final List<SmilMedia> media = new ArrayList<SmilMedia>();
	}

	private final List<Slide> mSlides = new ArrayList<Slide>();

	void addSlide(Slide slide) {
		mSlides.add(slide);
	}

	public List<Slide> getSlides() {
		return Collections.unmodifiableList(mSlides);
	}

	/**
	 * Position of a media source in playing order (slide by slide, element by element), or -1
	 * when the SMIL names no such source. Sources may be written as "cid:name" or a path; only
	 * the name is compared, ignoring case.
	 */
	public int getMediaOrder(String fileName) {
		if (fileName == null) {
			return -1;
		}
		String wanted = bareName(fileName);
		int index = 0;
		for (Slide slide : mSlides) {
			for (SmilMedia m : slide.media) {
				if (m.src != null && bareName(m.src).equalsIgnoreCase(wanted)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	private static String bareName(String src) {
		String s = src.trim();
		if (s.regionMatches(true, 0, "cid:", 0, 4)) {
			s = s.substring(4);
		}
		int slash = s.lastIndexOf('/');
		if (slash >= 0) {
			s = s.substring(slash + 1);
		}
		if (s.startsWith("<") && s.endsWith(">") && s.length() > 1) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}
}
