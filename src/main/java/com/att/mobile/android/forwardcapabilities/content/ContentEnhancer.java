package com.att.mobile.android.forwardcapabilities.content;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.att.mobile.android.forwardcapabilities.ApplicationUtils;

@SuppressWarnings("javadoc")
public final class ContentEnhancer {

	public static final String IMAGE_PREFIX = "image/";
	public static final String VIDEO_PREFIX = "video/";
	public static final String AUDIO_PREFIX = "audio/";
	public static final String ALL_PREFIX = "*/";

	private static final String SAMSUNG_MANUFACTURER = "samsung";
	
	public enum MediaType { IMAGE, VIDEO, AUDIO, ALL }
	
	private ContentEnhancer() {
	}

	/**
	 * retrieves an intent to get content from external applications by media
	 * type
	 * 
	 * @param typeOfMedia
	 *            the media type required by the caller
	 * @return Intent object that can be used to start an external activity, to
	 *         get the desired type of content
	 */
	@SuppressLint("InlinedApi")
	public static Intent getIntentForExternalContent(MediaType typeOfMedia) {
		
		Intent intent;		
		// Both branches use ACTION_GET_CONTENT. Only KitKat and above limit results to openable
		// streams; older builds get the "mediaTypes" extra instead.
		if(ApplicationUtils.isKitKatAndAbove()) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			//for content providers that offer openable streams.
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		else
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.putExtra("mediaTypes", 7);
			
		}
		
		intent.setType(getMimetypeForMediaType(typeOfMedia));
		return intent;
	}


	private static String getMimetypeForMediaType(MediaType typeOfMedia) {
		String mimeType = null;
		
		// A null typeOfMedia throws NullPointerException at this switch, before any case runs.
		switch(typeOfMedia)
		{
		case IMAGE:
			mimeType = IMAGE_PREFIX+"*";
			break;
		case VIDEO:
			mimeType = VIDEO_PREFIX+"*";
			break;
		case AUDIO:
			mimeType = AUDIO_PREFIX+"*";
			break;
		case ALL:
			mimeType = ALL_PREFIX+"*";
			break;
		// Reached only by a MediaType constant that has no case here; without the throw, null
		// would be returned.
		default:
			throwException(typeOfMedia);
		}
		
		
		return mimeType;
	}


	private static void throwException(MediaType typeOfMedia) {
		
		if (typeOfMedia == null) {
			throw new NullPointerException("type of media cannot be null");
		}
		else {
			throw new UnsupportedMediaTypeException("unsupported type of media");	
		}
	}
	
	/**
	 * Unchecked, so callers of getIntentForExternalContent need not declare or catch it.
	 */
	static final class UnsupportedMediaTypeException extends RuntimeException {
		private static final long serialVersionUID = -4978618416766119372L;

		UnsupportedMediaTypeException(String message) {
			super(message);
		}
	}
}
