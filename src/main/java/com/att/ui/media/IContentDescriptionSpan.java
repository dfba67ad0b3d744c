package com.att.ui.media;

/**
 * Interface for custom spans that provide content descriptions for accessibility
 */
public interface IContentDescriptionSpan {

	/**
	 * Returns the content description
	 */
	String getContentDescription();
	
	/**
	 * Sets the content description
	 */
	void setContentDescription(String nm);
}
