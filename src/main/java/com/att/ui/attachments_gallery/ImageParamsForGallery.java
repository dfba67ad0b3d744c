/*
 * Carries one gallery image's media URI, MIME type and file name as a Serializable value, so a
 * list of them can be passed through an Intent extra and read back by the gallery screen.
 */
package com.att.ui.attachments_gallery;

import java.io.Serializable;

public class ImageParamsForGallery implements Serializable  {

	private static final long serialVersionUID = -1545146712934536146L;

	private String mediaUri;
	private String mimeType;
	private String fileName;

	public ImageParamsForGallery(String _mediaUri, String _mimeType,
			String _fileName) {
		mediaUri = _mediaUri;
		mimeType = _mimeType;
		fileName = _fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMediaUri() {
		return mediaUri;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	// Overriding the equals method for arrayList of objects
	@Override
	public boolean equals(Object obj) {
		// Two entries are equal only when file name, MIME type and media URI all match; list
		// lookups such as contains and indexOf rely on this.
		ImageParamsForGallery imageParams = (ImageParamsForGallery) obj;
		return fileName.equals(imageParams.fileName)
				&& mimeType.equals(imageParams.mimeType)
				&& mediaUri.equals(imageParams.mediaUri);
	}
}
