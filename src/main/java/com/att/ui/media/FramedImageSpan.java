package com.att.ui.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.ThumbnailsPersister;
import com.att.logger.Log;
import com.att.ui.data.RichAttachment;
import com.att.ui.utils.Utils;

/**
 * Media span that shows an image inside a frame
 */
public class FramedImageSpan extends MediaSpan{
	 private static String TAG = "FramedImageSpan";

	 private RichAttachment mAttachment = null;
	 
	 /**
	  * @param context Activity displaying a span
	  * @param attachId The attachment id
	  * @param pictureUri Picture URI
	  * @param fname Filename
	  */
	 public FramedImageSpan(Activity context, long attachId, Uri pictureUri, String fname) {
		 // Sets attachmentId but no RichAttachment, so createDrawable always loads from the
		 // original URI.
		 super(context, pictureUri, 5, null, fname, false);
		 attachmentId = attachId;
	 }

    /**
     * @param context Activity displaying a span
     * @param pictureUri Picture URI
     * @param fname Filename
     * @param isCollapsedView If this view is collapsed or not
     * @param attachment Rich attachement
     */
    public FramedImageSpan(Activity context, Uri pictureUri, String fname, boolean isCollapsedView, RichAttachment attachment) {
        super(context, pictureUri, 5, null, fname, isCollapsedView);
        mAttachment = attachment;
    }

    /**
     * @param context Activity displaying a span
     * @param pictureUriString Picture URI string
     * @param fname Filename
     * @param isCollapsedView If this view is collapsed or not
     */
    public FramedImageSpan(Activity context, String pictureUriString, String fname, boolean isCollapsedView) {
        super(context, getUriFromString(pictureUriString), 5, null, fname, isCollapsedView);
    }

	/**
	 * Spans with the same URI string share one map entry.
	 */
	@Override
	protected String getMapKey() {
		return getUriString();
	}
	
	@Override
	protected Drawable createDrawable() {
		// Lookup order: drawable cached under the attachment's mediaUri, then stored thumbnail
		// data, then decoding the original URI.
		Drawable drawable = loadDrawableFromRichAttachment();
		if (drawable == null) {
		    drawable = createDrawableFromOriginalUri();
        }
        return drawable;
	}

    private Drawable loadDrawableFromRichAttachment() {
        Drawable drawable = null;
        if (mAttachment != null) {
			drawable = getAtMap(mAttachment.mediaUri);
			if (drawable != null) {
				Log.i(TAG, "returning existing drawable");
			} else if (mAttachment.hasThumbnailData()) {
                Log.i(TAG, "returning new drawable");
                drawable = mAttachment.getDrawable();
            }
		}
        return drawable;
    }
	
	@Override
	public int getDataSize() {
		return super.getDataSize();
	}

    /**
     * Creates a drawable by loading the specified image from its original URI
     * @return new drawable
     */
    private Drawable createDrawableFromOriginalUri() {
        Bitmap bmp = null;
        try {
            Log.i(TAG, "using original image");
            // Stays null if decoding throws. createDrawableFromBitmap then returns the bare frame.
            bmp = Utils.getBitmapFromUri(context, getUriString());
            // If we don't already have a thumbnail for this image attachment,
            // save this image as the thumbnail
            if (mAttachment != null && !mAttachment.hasThumbnailData() && mAttachment.isMimeTypeImage()) {
            	int id = mAttachment.id;
            	Log.i(TAG, "saving thumbnail for attachment " + id);
            	ThumbnailsPersister tm= EncoreApplication.getInstance().getAppService(ThumbnailsPersister.class);
            	tm.saveThumbnailForAttachment(id, bmp);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return createDrawableFromBitmap(bmp, margin, context);
    }

    /**
     * Creates a drawable from a bitmap, placing it inside a frame to disambiguate inline images from the text
     * @param bmp bitmap to use as content
     * @param margin margin to use around the image
     * @param context UI context
     * @return new drawable
     */
    public static Drawable createDrawableFromBitmap(Bitmap bmp, int margin, Context context) {
        // Lays the rounded image inside the frame. The frame has margin on left, top and right and
        // 2*margin below. Example: margin 10, scaled size 100x80 gives image bounds
        // (10,10)-(110,90) in a 120x110 frame.
        long time = System.currentTimeMillis();
        Log.i(TAG, "it took = " + (System.currentTimeMillis() - time) + " to create bitmap");
        Drawable backImage = context.getResources().getDrawable(R.drawable.insert_image_frame);
        
        // With a null bitmap the plain frame drawable is returned, and no bounds are set here.
        if (bmp != null) {
        	Drawable[] layers = new Drawable[2];
        	Point size = new Point(0,  0);
        	DisplayMetrics dm = context.getResources().getDisplayMetrics();
        	calculateSize(size, bmp.getWidth(), bmp.getHeight(), margin, dm);
        	int width = size.x;
        	int height = size.y;
        	int contentW = margin + width;
        	int contentH = margin + height;
        	Bitmap roundedBmp = getRoundedCornerBitmap(bmp, contentW, contentH);
        	addBitmap(roundedBmp);
        	layers[0] = new BitmapDrawable(null, roundedBmp);
        	layers[1] = backImage;
        	LayerDrawable ld = new LayerDrawable(layers);
        	ld.setBounds(0, 0, 2*margin+width, 3*margin+height);
        	layers[0].setBounds(margin, margin, contentW, contentH);
        	layers[1].setBounds(0, 0, 2*margin+width, 3*margin+height);
        	Log.i(TAG, "it took = " + (System.currentTimeMillis() - time) + " to create drawable (includes creating bitmap)");
        	backImage = ld;
        }
        return backImage;
    }

	@Override
	public Uri getBitmapUriForThumbnail() {
		return getMediaUri();
	}
}
