/*
 * Walks a message cursor from its last row back to its first and, for each row with a positive
 * attachment count, fetches the rich attachments through MessageManager. It keeps them in a map
 * keyed by message id, so later loads skip messages already held. When a drawable cache is given,
 * drawables of newly loaded attachments are also put into it, up to a cap on new entries per call.
 * getRichAttachment then serves the stored arrays by message id.
 */
package com.att.appservices.implementation;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;

import com.att.appservices.interfaces.RichAttachmentsDrawableCache;
import com.att.appservices.interfaces.RichAttachmentsInMemoryLoader;
import com.att.ui.data.RichAttachment;
import com.att.ui.model.MessageManager;

import java.util.HashMap;

public class RichAttachmentsInMemoryLoaderImpl implements RichAttachmentsInMemoryLoader {

    /**
     * A message id is present only after MessageManager returned a non-null array for it, so a
     * null result is looked up again on the next load.
     */
    private final HashMap<Long, RichAttachment[]> mMap;
    /**
     * Counts attachments handed to the cache during the current load and is checked against
     * maxMessagesToCache, so the cap counts attachments, not messages. It also rises when an
     * attachment yields no drawable.
     */
    private int mCachedDrawableCount;

    public RichAttachmentsInMemoryLoaderImpl() {
        super();
        mMap = new HashMap<>();
    }

    @Override
    public void loadRichAttachments(final Cursor receivedMessagesCursor, final RichAttachmentsDrawableCache cache, final int maxMessagesToCache) {
        // A null or empty cursor leaves both the map and the counter untouched.
        if (receivedMessagesCursor != null && receivedMessagesCursor.moveToLast()) {
            resetLastCachedDrawablesCount();
            do {
                if (hasAttachments(receivedMessagesCursor)) {
                    final long msgid = getMessageIdFromCursor(receivedMessagesCursor);
                    // An already loaded message is skipped whole, including the cache step, so its
                    // drawables are not offered to the cache again here.
                    if (!isAlreadyLoaded(msgid)) {
                        final RichAttachment[] attachments = getRichAttachmentsByMessageId(msgid);
                        if (attachments != null) {
                            storeAttachmentsInMap(msgid, attachments);
                            if (cache != null) {
                                cacheAttachments(attachments, cache, maxMessagesToCache);
                            }
                        }
                    }
                }
            } while (receivedMessagesCursor.moveToPrevious());
        }
    }

    private void resetLastCachedDrawablesCount() {
        mCachedDrawableCount = 0;
    }

    private void storeAttachmentsInMap(final long msgId, final RichAttachment[] attachments) {
        mMap.put(msgId, attachments);
    }

    private RichAttachment[] getRichAttachmentsByMessageId(final long msgId) {
        return MessageManager.getMessageRichAttachments(msgId);
    }

    private boolean hasAttachments(final Cursor receivedMessagesCursor) {
        return (receivedMessagesCursor.getInt(receivedMessagesCursor.getColumnIndex("attchmentcount")) > 0);
    }

    private long getMessageIdFromCursor(final Cursor receivedMessagesCursor) {
        return receivedMessagesCursor.getLong(receivedMessagesCursor.getColumnIndex(BaseColumns._ID));
    }

    private void cacheAttachments(final RichAttachment[] attachments, final RichAttachmentsDrawableCache cache, final int maxMessagesToCache) {
        // With a cap of 5 and two messages holding 3 and 4 uncached attachments, the first adds 3,
        // the second adds 2, and later messages add none. Attachments already in the cache don't
        // count toward the cap.
        for (int i = 0; (i < attachments.length) && (mCachedDrawableCount < maxMessagesToCache); i++) {
            final RichAttachment richAttachment = attachments[i];
            if (!cache.containsValueForKey(richAttachment.mediaUri)) {
                handleUnCachedRichAttachmentDrawable(cache, richAttachment);
                mCachedDrawableCount++;
            }
        }
    }

    private void handleUnCachedRichAttachmentDrawable(final RichAttachmentsDrawableCache cache, final RichAttachment richAttachment) {
        final Drawable drawable = richAttachment.getDrawable();
        if (drawable != null) {
            cache.put(richAttachment.mediaUri, drawable);
        }
    }

    @Override
    public RichAttachment[] getRichAttachment(final long messageId) {
        return mMap.get(messageId);
    }

    private boolean isAlreadyLoaded(final long messageId) {
        return mMap.containsKey(messageId);
    }

}
