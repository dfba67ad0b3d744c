package com.att.appservices.interfaces;

import android.database.Cursor;

import com.att.ui.data.RichAttachment;

/**
 * Loads the rich attachments of the messages of a thread and keeps them by message id.
 */
public interface RichAttachmentsInMemoryLoader {

	void loadRichAttachments(Cursor receivedMessagesCursor, RichAttachmentsDrawableCache cache, int maxMessagesToCache);

	RichAttachment[] getRichAttachment(long messageId);
}
