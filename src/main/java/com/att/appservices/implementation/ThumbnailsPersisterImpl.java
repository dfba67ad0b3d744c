/*
 * Stores JPEG-compressed thumbnails for attachments through MBox, doing the work on a shared
 * background pool so callers return at once. Both public entry points end in saveAttachment: one
 * passes a bitmap already in memory, the other first decodes the bitmap from a URI on the worker
 * thread. A null bitmap is skipped without writing anything.
 */
package com.att.appservices.implementation;

import android.graphics.Bitmap;
import android.net.Uri;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.interfaces.ThumbnailsPersister;
import com.att.logger.Log;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThumbnailsPersisterImpl implements ThumbnailsPersister {
    private static final String TAG = ThumbnailsPersisterImpl.class.getSimpleName();
    /**
     * A static cached pool shared by every instance reuses idle threads or starts new ones and
     * gives no order between tasks, so two saves for the same attachment id may finish in either
     * order.
     */
    private static Executor sPool = Executors.newCachedThreadPool();

    @Override
    public void saveThumbnailForAttachment(final long attachmentId, final Bitmap bitmap) {
        Log.i(TAG, "save attachment has been called for attachment id " + attachmentId);
        // This path checks nothing, so a null bitmap is still queued and is dropped later in
        // saveAttachment.
        sPool.execute(getRunnableForSavingAttachmentFromBitmap(attachmentId, bitmap));
    }

    private Runnable getRunnableForSavingAttachmentFromBitmap(final long attachmentId, final Bitmap bitmap) {
        return new Runnable() {
            @Override
            public void run() {
                saveAttachment(attachmentId, bitmap);
            }
        };
    }

    private void saveAttachment(final long attachmentId, final Bitmap bitmap) {
        if (bitmap != null) {
            Log.i(TAG, "bitmap size is = " + bitmap.getByteCount() + " bitmap width = " + bitmap.getWidth() + " bitmap height = " + bitmap.getHeight());
            final byte[] b = getRawBytesFromBitmap(bitmap);
            MBox.getInstance().updateAttachmentThumbnail(attachmentId, b);
        }
    }

    private byte[] getRawBytesFromBitmap(final Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Quality 20 on the 0 to 100 scale keeps stored thumbnails small at the cost of
            // detail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
            return stream.toByteArray();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
    }

    @Override
    public void saveThumbnailForAttachment(final long attachmentId, final Uri bitmapUri) {
        // Only this path checks its input: a null URI or a negative id is logged and nothing is
        // queued.
        if ((bitmapUri != null) && (attachmentId >= 0)) {
            Log.i(TAG, "save attachment has been called for attachment id " + attachmentId + " with URI " + bitmapUri);
            sPool.execute(getRunnableForSavingAttachmentFromUri(attachmentId, bitmapUri));
        } else {
            Log.w(TAG, "invalid " + attachmentId + " with URI " + bitmapUri);
        }
    }

    private Runnable getRunnableForSavingAttachmentFromUri(final long attachmentId, final Uri bitmapUri) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final String uri = Utils.getUriString(bitmapUri);
                    // An IOException while reading the URI is logged, and no thumbnail is written
                    // for that attachment.
                    final Bitmap bitmap = Utils.getBitmapFromUri(EncoreApplication.getContext(), uri);
                    saveAttachment(attachmentId, bitmap);
                } catch (IOException e) {
                    Log.e(TAG, e);
                }
            }
        };
    }
}
