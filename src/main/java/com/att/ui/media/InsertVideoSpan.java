/*
 * Renders a video attachment as a framed thumbnail with a centered play button. A content URI gets
 * its thumbnail from the media store by row id; any other URI goes through a
 * MediaMetadataRetriever whose frame methods are looked up once, by reflection, in the static
 * block. Below SDK 9 the frame comes from setMode and captureFrame, and from SDK 9 on it comes
 * from getFrameAtTime. When no frame is obtained, a shared 195 by 260 default bitmap stands in,
 * and the result is a four-layer drawable sized from the image plus the span's margin.
 */
package com.att.ui.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.mobile.android.sdkenhancements.media.MediaMetadataRetrieverEnhancer;

import java.lang.reflect.Method;

/**
 * Drawable for a video attachment. Displays the first frame of a video together
 * with a play arrow image.
 */
public class InsertVideoSpan extends MediaSpan {
	private static final String TAG = "InsertVideoSpan";

	/**
	 * Shared resources
	 */
	private static Method setModeMethod_OLD;
	private static Method captureFrameMethod_OLD;
	private static Method getFrameAtTimeMethod_NEW;

	static {
		// Each lookup has its own try, so one missing method does not stop the other. A failed
		// lookup leaves its field null, and invoking it later throws inside createDrawable's try,
		// which then falls back to the default bitmap.
		try {
			setModeMethod_OLD = MediaMetadataRetrieverEnhancer
					.getMediaRetrieverClassObj().getMethod("setMode", int.class);
			captureFrameMethod_OLD = MediaMetadataRetrieverEnhancer
					.getMediaRetrieverClassObj().getMethod("captureFrame");
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			getFrameAtTimeMethod_NEW = MediaMetadataRetrieverEnhancer
					.getMediaRetrieverClassObj().getMethod("getFrameAtTime",
							long.class);
		} catch (Exception e) {
			Log.e(e);

		}
	};

	/**
	 * Built once at class load and shared by every span whose frame could not be read; its size
	 * matches the 195 by 260 fallback used in createDrawable.
	 */
	private static final Bitmap defaultBmp = createDefaultRoundedCornerBitmap(
			195, 260);

	/**
	 * Constructor, for Incoming messages
	 * 
	 * @param context
	 * @param mediaUri
	 * @param title
	 * @param fileName
	 */
	public InsertVideoSpan(Activity context, long attachmentId,
			Uri mediaUri, String title, String fileName) {
		this(context, mediaUri, title,
				fileName, false);
		this.attachmentId = attachmentId;
	}

	/**
	 * Constructor for an Outgoing Message
	 * 
	 * @param context
	 * @param mediaUri
	 *            - the current clip
	 * @param title
	 * @param fname
	 * @param isCollapsedView
	 */
	public InsertVideoSpan(Activity context, Uri mediaUri, String title,
			String fname, boolean isCollapsedView) {
		super(context, mediaUri, 5, title,
				fname, isCollapsedView);
	}

	@Override
	protected String getMapKey() {
		// Keyed by the full URI string, so two spans over the same clip share a key.
		return mediaUri.toString();
	}

	@Override
	protected Drawable createDrawable() {

		Drawable[] layers = new Drawable[4];
		Bitmap firstFrame = null;
		String scheme = mediaUri.getScheme();
		Log.i(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

		// If the video is stored in local media retrieve the first frame
		if ("content".equalsIgnoreCase(scheme)) {

			// Get a thumbnail using the video media database
			ContentResolver cr = context.getContentResolver();
			String[] proj = { MediaStore.Video.Media._ID };
			Cursor c = cr.query(mediaUri, proj, null, null, null);
			// moveToFirst is false for an empty result, which leaves firstFrame null; the cursor
			// is closed in either case.
			if (c != null && c.moveToFirst()) {
				int id = c.getInt(0);

				firstFrame = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
			if (c != null) {
				c.close();
			}
		} else {
			MediaMetadataRetriever retriever = MediaMetadataRetrieverEnhancer
					.newInstance();
			// The SDK level picks which reflectively found methods are used. Any exception,
			// including a wrapped setDataSource failure, is logged and leaves firstFrame null, and
			// the retriever is released in every case.
			try {

				// Request a sample from the video file to be used as a
				// thumbnail.
				if (Build.VERSION.SDK_INT > 8) {
					// above SDK 8
					firstFrame = getFirstFrameFromRetrieverSDK_8_Plus(retriever);
				} else {
					// SDK 8 and below
					firstFrame = getFirstFrameFromRetrieverUnderOrEqualsSDK_8(retriever);
				}

			} catch (Exception ex) {
				Log.e(ex);
			} finally {
				if (retriever != null)
					try { retriever.release(); } catch (java.io.IOException e) { Log.e(e); }
			}
		}

		Drawable backImage = context.getResources().getDrawable(
				R.drawable.insert_image_frame);
		Drawable playImage = context.getResources().getDrawable(
				R.drawable.icon_video_attachment_blue);

		Drawable playBGImage = context.getResources().getDrawable(
				R.drawable.blue_button_enabled);

		Bitmap roundedBmp;
		int imageWidth;
		int imageHeight;

		if (null == firstFrame) {
			imageWidth = 195;
			imageHeight = 260;
			roundedBmp = defaultBmp;
		} else {
			Point size = new Point(0, 0);
			calculateSize(size, firstFrame.getWidth(), firstFrame.getHeight());

			imageWidth = size.x;
			imageHeight = size.y;
			roundedBmp = getRoundedCornerBitmap(firstFrame, imageWidth,
					imageHeight);
			// The source frame is recycled once the rounded copy has been built from it; only
			// roundedBmp is kept and passed to addBitmap.
			firstFrame.recycle();
		}

		addBitmap(roundedBmp);

		Drawable frameImage = new BitmapDrawable(null, roundedBmp);
		// LayerDrawable draws index 0 first, so the thumbnail sits at the bottom, the play
		// background and icon sit above it, and insert_image_frame is painted last, over
		// everything.
		layers[0] = frameImage;
		layers[1] = playBGImage;
		layers[2] = playImage;
		layers[3] = backImage;

		LayerDrawable ld = new LayerDrawable(layers);

		int playW = playImage.getIntrinsicWidth();
		int playH = playImage.getIntrinsicHeight();

		// If the image is smaller than the play icon in either direction, both dimensions switch
		// to the icon's so the frame can still hold it.
		if (imageWidth < playW || imageHeight < playH) {
			imageWidth = playW;
			imageHeight = playH;
		}

		// Example: a 195 by 260 image with margin 10 gives 215 by 290, with one margin on the
		// sides and top and two below. A 48 by 48 icon then spans 83 to 131 across and 121 to 169
		// down.
		int totalWidth = imageWidth + (margin * 2);
		int totalHeight = imageHeight + (margin * 3);

		ld.setBounds(0, 0, totalWidth, totalHeight);

		layers[3].setBounds(0, 0, totalWidth, totalHeight);
		layers[0].setBounds(margin, margin, margin + imageWidth, margin
				+ imageHeight);

		//play
		layers[2].setBounds((totalWidth - playW) / 2,
				(totalHeight - playH) / 2, (totalWidth + playW) / 2,
				(totalHeight + playH) / 2);

		//play background
		layers[1].setBounds((totalWidth - playW) / 2,
				(totalHeight - playH) / 2, (totalWidth + playW) / 2,
				(totalHeight + playH) / 2);

		return ld;
	}

	/**
	 * Create a Bitmap out of the media Retriver - used only for devices
	 * SDK_INT > 8
	 * 
	 * @param retriever
	 * @return
	 * @throws Exception
	 */
	private Bitmap getFirstFrameFromRetrieverSDK_8_Plus(
			MediaMetadataRetriever retriever) throws Exception {
		Bitmap firstFrame;
		Method getFrameAtTimeMethod = getFrameAtTimeMethod_NEW;
		try {
			retriever.setDataSource(context, mediaUri);
		} catch (Throwable t) {
			Log.e(TAG,
					"getFirstFrameFromRetrieverSDK_8_Plus Exception setDataSource ",
					t);
			throw new Exception("Exception getFirstFrameFromRetrieverSDK_8_Plus", t);
		}

		// A time of -1 lets the retriever return any frame it considers representative instead of
		// one at a fixed position.
		firstFrame = (Bitmap) getFrameAtTimeMethod.invoke(retriever, -1);
		return firstFrame;
	}

	/**
	 * Create a Bitmap out of the media Retriver - used only for devices
	 * SDK_INT <= 8
	 * 
	 * @param retriever
	 * @return
	 * @throws Exception
	 */
	private Bitmap getFirstFrameFromRetrieverUnderOrEqualsSDK_8(
			MediaMetadataRetriever retriever) throws Exception {
		Bitmap firstFrame;
		Method setModeMethod = setModeMethod_OLD;
		Method captureFrameMethod = captureFrameMethod_OLD;

		try {
			retriever.setDataSource(context, mediaUri);
		} catch (Throwable t) {
			Log.e(TAG,
					"getFirstFrameFromRetrieverUnderOrEqualsSDK_8 Exception setDataSource ",
					t);
			throw new Exception(
					"Exception getFirstFrameFromRetrieverUnderOrEqualsSDK_8", t);

		}
		setModeMethod.invoke(retriever, 2);
		firstFrame = (Bitmap) captureFrameMethod.invoke(retriever);

		// Rotate the image
		Matrix mtx = new Matrix();
		// Frames taller than wide are turned 90 degrees; createBitmap applies the matrix with
		// filtering, and an identity matrix leaves the frame unchanged.
		if (firstFrame.getHeight() > firstFrame.getWidth()) {
			mtx.postRotate(90);
		}

		Bitmap rotatedBMP = Bitmap.createBitmap(firstFrame, 0, 0,
				firstFrame.getWidth(), firstFrame.getHeight(), mtx, true);
		return rotatedBMP;
	}

}
