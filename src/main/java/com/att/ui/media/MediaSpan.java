package com.att.ui.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Display;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.Utils;

import java.io.File;
import java.io.InputStream;

/**
 * Base for media shown inline in text. Subclasses build the picture in createDrawable; results are
 * shared through a static cache keyed by getMapKey, so spans with equal keys draw the same
 * drawable.
 */
public abstract class MediaSpan extends ImageSpan implements IMediaSpan, IContentDescriptionSpan {

    private static final String TAG = "MediaSpan";

    public static final int PICTURE_MARGIN = 5;
    protected static final int PLAY_BTN_ID = R.drawable.blue_button_enabled;
    protected static final int PLAY_ICON_ID = R.drawable.icon_video_attachment_blue;
    protected static final int BACK_IMAGE_ID = R.drawable.insert_image_frame;

    public static final int MAX_PICTURE_COLLAPSED_WIDTH_DIP = 160;
    public static final int MAX_PICTURE_HEIGHT_DIP = 140;

    /**
     * Corner radius in dips for the rounded bitmaps, turned into pixels on each call.
     */
    private static final int ROUND_DIPS = 10;

    protected Activity context;
    protected Uri mediaUri;
    protected String title;
    protected String fileName;
    protected int margin;
    // maximum width of the picture, scaled to pixels in the constructor
    protected int maxPictureWidth = MAX_PICTURE_COLLAPSED_WIDTH_DIP;
    /**
     * Also in dips until the constructor scales it to pixels.
     */
    protected int maxPictureHeight = MAX_PICTURE_HEIGHT_DIP;
    protected long attachmentId;
    private String mContentDescription;

    // cache of created drawables, keyed by getMapKey(), so they are not
    // recreated on every draw
    private static LruCache<String, Drawable> hashMap = new LruCache<String, Drawable>(
            (int) (Runtime.getRuntime().maxMemory() / 1024) / 2) {
        // Capacity is half the max heap in KB, but every entry counts as 1800 whatever its real
        // size, so this caps the number of drawables: a 64 MB heap gives 32768 / 1800 = 18
        // entries.
        @Override
        protected int sizeOf(String key, Drawable value) {
            return 1800;
        }

    };

    public MediaSpan(Activity context, Uri mediaUri, int margin, String title, String fname, boolean isCollapsedView) {

        // The frame resource only seeds the superclass; getDrawable supplies what is actually
        // drawn.
        super(context, BACK_IMAGE_ID, ImageSpan.ALIGN_BOTTOM);
        this.context = context;
        this.mediaUri = mediaUri;
        this.margin = margin;
        // mediaUri must be non-null when fname is null; title in turn falls back to the file name.
        this.fileName = fname != null ? fname : mediaUri.getLastPathSegment();
        this.title = title != null ? title : fileName;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display d = context.getWindowManager().getDefaultDisplay();
        d.getMetrics(displaymetrics);
        // Compound assignment truncates to int: 160 dips at density 1.5 gives 240 px, at 2.625
        // gives 420. margin is scaled the same way, so all three are pixels from here on.
        maxPictureWidth *= displaymetrics.density;
        maxPictureHeight *= displaymetrics.density;
        this.margin *= displaymetrics.density;
    }

    /**
     * utility method to add a drawable to the cache
     * 
     * @param key
     * @param d
     */
    public static void addToMap(String key, Drawable d) {

        Log.i(TAG, "adding drawable = " + d);
        // A key already present is replaced.
        hashMap.put(key, d);
    }

    protected static void addBitmap(Bitmap b) {
    }

    public static Drawable getAtMap(String key) {

        return hashMap.get(key);
    }

    public static void releaseMap() {

        // Drops every cached drawable; getDrawable also does this on OutOfMemoryError.
        if (hashMap != null) hashMap.evictAll();
    }

    @Override
    public Uri getMediaUri() {

        return mediaUri;
    }

    @Override
    public String getFileName() {

        return fileName;
    }

    public static Uri getUriFromString(String uri) {

        Uri result;
        // Only a "content:" prefix is parsed as a URI; any other string is taken as a file path. A
        // null string throws.
        if (uri.startsWith("content:")) {
            result = Uri.parse(uri);
        } else {
            result = Uri.fromFile(new File(uri));
        }
        return result;
    }

    public String getUriString() {

        return Utils.getUriString(mediaUri);
    }

    public long getAttachmentId() {

        return attachmentId;
    }

    public void setAttachmentId(long id) {

        attachmentId = id;
    }

    /**
     * Process a bitmap and turn it into a rounded corner picture
     * 
     * @param bitmap
     * @param destW
     * @param destH
     * @return
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int destW, int destH) {
        // The source is stretched to destW x destH without keeping its aspect, so callers size it
        // first. A null bitmap yields just the white rounded shape.
        Bitmap output = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect src;
        if (bitmap == null) src = null;
        else src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Rect dst = new Rect(0, 0, destW, destH);
        final RectF rectF = new RectF(dst);
        float roundPx = convertDipsToPixels(EncoreApplication.getContext(), ROUND_DIPS);

        paint.setAntiAlias(true);
        // Clear to transparent so the area outside the rounded corners stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps bitmap pixels only where the white rounded rect was drawn, which cuts the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        if (src != null) canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }

    /**
     * Same result as getRoundedCornerBitmap with a null bitmap.
     */
    public static Bitmap createDefaultRoundedCornerBitmap(int destW, int destH) {
        Bitmap output = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect dst = new Rect(0, 0, destW, destH);
        final RectF rectF = new RectF(dst);
        float roundPx = convertDipsToPixels(EncoreApplication.getContext(), ROUND_DIPS);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return output;
    }

    protected static int convertDipsToPixels(Context context, int dips) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 10 dips at density 1.75 is 17.5, giving 18.
        return (int) ((dips * scale) + 0.5f);
    }

    @Override
    public Drawable getDrawable() {
        // look for drawable in hashmap first
        String key = getMapKey();
        Drawable framedPicture = getAtMap(key);
        if (null == framedPicture) {
            // Two tries: on OutOfMemoryError the whole cache is evicted and the thread pauses 250
            // ms before retrying. If both fail the result is null and nothing is cached.
            int nbAttempts = 2;
            while (nbAttempts > 0) {
                try {
                    framedPicture = createDrawable();
                    nbAttempts = 0;
                } catch (OutOfMemoryError e) {
                    nbAttempts--;
                    releaseMap();
                    try {
                        // wait needs the monitor of this; here it serves only as a timed pause.
                        synchronized (this) {
                            this.wait(250);
                        }
                    } catch (InterruptedException e1) {
                        Log.e(TAG, "getDrawable: wait failed", e1);
                    }
                }
            }
            if (null != framedPicture) addToMap(key, framedPicture);
        }
        return framedPicture;
    }

    /**
     * override of superclass method, which measures the drawable first: without one the span
     * takes no room, and draw draws nothing.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (getDrawable() == null) return 0;
        return super.getSize(paint, text, start, end, fm);
    }

    /**
     * override of superclass method. This is called by the Android graphic
     * framework to draw the ImageSpan
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, // distance
                                                                                    // from
                                                                                    // the
                                                                                    // left
            int top, // not used
            int y, // not used
            int bottom, Paint paint) {
        int transY;
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        canvas.save();
        // Shift so the drawable's bottom sits on the line bottom; baseline alignment lifts it
        // further by the font descent.
        transY = bottom - drawable.getBounds().bottom;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * utility method for size calculation in subclasses
     * 
     * @param sz point to receive the size of the picture
     * @param srcWidth width of the source picture
     * @param srcHeight height of the source picture
     */
    protected void calculateSize(Point sz, int srcWidth, int srcHeight) {
        // Fits the source inside the max size minus a margin on each side and keeps aspect by
        // applying the smaller scale to both sides. Sources within the limits are left as is.
        // Example at density 1.5 with a 7 px margin: limits 226 and 196; a 1000x500 source gives
        // xAspect 0.226 and yAspect 0.392, so the result is 226x113.
        float xAspect = 1, yAspect = 1;
        sz.x = srcWidth;
        sz.y = srcHeight;
        if (sz.x > maxPictureWidth - margin * 2) {
            sz.x = maxPictureWidth - margin * 2;
            xAspect = (float) sz.x / srcWidth;
        }
        if (sz.y > maxPictureHeight - margin * 2) {
            sz.y = maxPictureHeight - margin * 2;
            yAspect = (float) sz.y / srcHeight;
        }
        if (xAspect < yAspect) {
            sz.y = (int) (srcHeight * xAspect);
        } else if (yAspect < xAspect) {
            sz.x = (int) (srcWidth * yAspect);
        }
    }

    /**
     * utility method for size calculation in subclasses
     * 
     * @param sz point to receive the size of the picture
     * @param srcWidth width of the source picture
     * @param srcHeight height of the source picture
     * @param marginValue margin in pixels
     * @param displayMetrics
     */
    protected static void calculateSize(Point sz, int srcWidth, int srcHeight, int marginValue,
            DisplayMetrics displayMetrics) {
        // Same fit as the instance version, but the limits come from displayMetrics rather than
        // the scaled fields, and marginValue must already be in pixels.
        float xAspect = 1, yAspect = 1;
        sz.x = srcWidth;
        sz.y = srcHeight;
        int maxPictureWidth = (int) (MAX_PICTURE_COLLAPSED_WIDTH_DIP * displayMetrics.density);
        if (sz.x > maxPictureWidth - marginValue * 2) {
            sz.x = maxPictureWidth - marginValue * 2;
            xAspect = (float) sz.x / srcWidth;
        }
        int maxPictureHeight = (int) (MAX_PICTURE_HEIGHT_DIP * displayMetrics.density);
        if (sz.y > maxPictureHeight - marginValue * 2) {
            sz.y = maxPictureHeight - marginValue * 2;
            yAspect = (float) sz.y / srcHeight;
        }
        if (xAspect < yAspect) {
            sz.y = (int) (srcHeight * xAspect);
        } else if (yAspect < xAspect) {
            sz.x = (int) (srcWidth * yAspect);
        }
    }

    /**
     * Subclasses must override this method to provide the key for the drawable
     * 
     * @return the key for the drawable
     */
    protected abstract String getMapKey();

    /**
     * subclasses must implement this method to provide a drawable that will
     * display on the screen
     * 
     * @return
     */
    protected abstract Drawable createDrawable();

    public InputStream getInputStream() {

        String uriString = getUriString();
        return Utils.streamFromUri(context, uriString);
    }

    /**
     * The base span ignores the data; getDataSize and getBitmapUriForThumbnail likewise return
     * fixed defaults.
     */
    public void setCompressedImageData(byte[] data) {
    }

    public int getDataSize() {
        return 0;
    }

    public Uri getBitmapUriForThumbnail() {
        return null;
    }

    @Override
    public String getContentDescription_2() {
        return mContentDescription;
    }

    @Override
    public void setContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

}
