package com.android.mms.model;

import android.content.Context;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of a message, made from the media parts of its body: each slide shows at most one
 * image or video, one text and one audio; a part of a kind the current slide already holds opens
 * the next slide. Parts that are neither go with the slide as references (vCard, vCalendar).
 * A part without a content location gets its name as one, so the SMIL can refer to it.
 */
public class SlideshowModel {

	static final String TAG_IMAGE = "img";
	static final String TAG_VIDEO = "video";
	static final String TAG_AUDIO = "audio";
	static final String TAG_TEXT = "text";
	static final String TAG_REF = "ref";

	/** One media part of a slide: its SMIL element name and the part it refers to. */
	static class MediaModel {
		final String mTag;
		final String mSrc;

		MediaModel(String tag, String src) {
			mTag = tag;
			mSrc = src;
		}
	}

	static class SlideModel {
		final List<MediaModel> mMedia = new ArrayList<MediaModel>();

		boolean has(String... tags) {
			for (MediaModel media : mMedia) {
				for (String tag : tags) {
					if (media.mTag.equals(tag)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	final List<SlideModel> mSlides = new ArrayList<SlideModel>();

	private SlideshowModel() {
	}

	public static SlideshowModel createFromPduBody(Context context, PduBody pb) throws MmsException {
		SlideshowModel slideshow = new SlideshowModel();
		SlideModel slide = null;
		for (int i = 0; i < pb.getPartsNum(); i++) {
			PduPart part = pb.getPart(i);
			String type = part.getContentType() != null ? new String(part.getContentType()) : "";
			if (ContentType.APP_SMIL.equals(type)) {
				continue;
			}
			String tag;
			if (ContentType.isImageType(type)) {
				tag = TAG_IMAGE;
			} else if (ContentType.isVideoType(type)) {
				tag = TAG_VIDEO;
			} else if (ContentType.isAudioType(type)) {
				tag = TAG_AUDIO;
			} else if (ContentType.TEXT_PLAIN.equals(type) || ContentType.TEXT_HTML.equals(type)) {
				tag = TAG_TEXT;
			} else {
				tag = TAG_REF;
			}
			boolean taken = tag.equals(TAG_IMAGE) || tag.equals(TAG_VIDEO)
					? slide != null && slide.has(TAG_IMAGE, TAG_VIDEO)
					: slide != null && !tag.equals(TAG_REF) && slide.has(tag);
			if (slide == null || taken) {
				slide = new SlideModel();
				slideshow.mSlides.add(slide);
			}
			slide.mMedia.add(new MediaModel(tag, source(part, i)));
		}
		if (slideshow.mSlides.isEmpty()) {
			throw new MmsException("no media in the message body");
		}
		return slideshow;
	}

	/** The part's content location, set from its name (or file name, or index) when missing. */
	private static String source(PduPart part, int index) {
		byte[] location = part.getContentLocation();
		if (location == null) {
			location = part.getName() != null ? part.getName() : part.getFilename();
			if (location == null) {
				location = ("part" + index).getBytes();
			}
			part.setContentLocation(location);
		}
		return new String(location);
	}
}
