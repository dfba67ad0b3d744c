package com.att.uinbox.mms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Makes the pictures of an MMS small enough to be sent. The composer counts a picture at most
 * IMAGE_MAX_SIZE bytes towards the MMS limit (604160 bytes), so before sending, every JPEG picture
 * of the message that is bigger is scaled into 720x1280 and encoded again, with less quality or
 * fewer pixels until it fits, and written back over its file.
 */
public class MMSCompress {

	private static final String TAG = "MMSCompress";

	/** The most a picture may take in an MMS (SmsComposer.IMAGE_MAX_SIZE). */
	static final int IMAGE_MAX_SIZE = 120830;
	private static final int MAX_WIDTH = 720;
	private static final int MAX_HEIGHT = 1280;
	private static final int MIN_QUALITY = 30;

	public void compressMMS(long messageId) {
		ArrayList<AttachmentsTable.AttachmentInfo> attachments;
		try {
			attachments = MBox.getInstance().getAttachmentsInfoByMessageId(messageId);
		} catch (UInboxException e) {
			Log.e(TAG, "compressMMS() cannot read the attachments of message " + messageId, e);
			return;
		}
		for (AttachmentsTable.AttachmentInfo attachment : attachments) {
			if (!isJpeg(attachment.mimeType)) {
				continue;
			}
			File file = new File(attachment.mediaUri);
			long size = file.length();
			if (size <= IMAGE_MAX_SIZE) {
				continue;
			}
			byte[] compressed = compressImage(file.getPath(), IMAGE_MAX_SIZE);
			if (compressed == null || compressed.length >= size) {
				Log.w(TAG, "compressMMS() could not make " + file + " smaller");
				continue;
			}
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(compressed);
				} finally {
					out.close();
				}
				Log.i(TAG, "compressMMS() " + file + " " + size + " -> " + compressed.length + " bytes");
			} catch (IOException e) {
				Log.e(TAG, "compressMMS() cannot write " + file, e);
			}
		}
	}

	private static boolean isJpeg(String mimeType) {
		return "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType);
	}

	/**
	 * @return the picture as JPEG of at most maxBytes (or the smallest that could be made), null if
	 *         the file is not a picture
	 */
	static byte[] compressImage(String path, int maxBytes) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (bounds.outWidth / sampleSize > MAX_WIDTH || bounds.outHeight / sampleSize > MAX_HEIGHT) {
			sampleSize *= 2;
		}
		byte[] best = null;
		try {
			while (true) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap == null) {
					return best;
				}
				try {
					for (int quality = 90; quality >= MIN_QUALITY; quality -= 20) {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
						best = os.toByteArray();
						if (best.length <= maxBytes) {
							return best;
						}
					}
				} finally {
					bitmap.recycle();
				}
				if (bounds.outWidth / sampleSize <= 1 || bounds.outHeight / sampleSize <= 1) {
					return best;
				}
				sampleSize *= 2;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "compressImage() out of memory", e);
			return best;
		}
	}

	/**
	 * The size in bytes of a media: a content:// or file:// URI or a file path; 0 when it is not
	 * known.
	 */
	public static long getOriginalImageSize(String uri) {
		if (uri == null) {
			return 0;
		}
		if (uri.startsWith("content://")) {
			Context context = EncoreApplication.getContext();
			Uri contentUri = Uri.parse(uri);
			try {
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(contentUri, "r");
				if (pfd != null) {
					try {
						long size = pfd.getStatSize();
						if (size >= 0) {
							return size;
						}
					} finally {
						pfd.close();
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "getOriginalImageSize() cannot open " + uri + ": " + e);
			}
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(contentUri, new String[] { OpenableColumns.SIZE }, null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getLong(0);
				}
			} catch (Exception e) {
				Log.w(TAG, "getOriginalImageSize() cannot query " + uri + ": " + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return 0;
		}
		String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
		return path == null ? 0 : new File(path).length();
	}
}
