package com.att.ui.media;

/**
 * Interface for custom spans that provide content descriptions for accessibility
 */
public interface IContentDescriptionSpan {

	/**
	 * Returns the content description
	 */
	String getContentDescription_2();
	
	/**
	 * Sets the content description
	 */
	void setContentDescription(String nm);
}
