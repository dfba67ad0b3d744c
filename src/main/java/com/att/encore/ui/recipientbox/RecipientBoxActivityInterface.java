package com.att.encore.ui.recipientbox;

/**
 * Callbacks from the recipient box to its hosting activity.
 */
public interface RecipientBoxActivityInterface
{
	public void redrawEditArea();

	public void notifyRecipientListModified();
	
	public void notifyStateChanged();
	
	/**
	 * Asks the host activity to open the contacts picker for the given entry.
	 */
	public void openContactsPicker(String completedEntry);
		
}
