/*
 * Pager adapter that makes one ZoomImageView per entry of the gallery list, decoding each file in
 * two passes: first the bounds, then the pixels, with a sample size chosen from the screen size.
 * destroyItem and destroyImagesList recycle the bitmaps of the pages they drop. Each ZoomImageView
 * keeps its own Matrix and zoom level. Pinch, double tap and drag gestures change the matrix
 * through zoomBy or a translation, keepInBounds clamps the result, and canScrollHorizontally
 * reports to the pager whether the picture can still be panned. fit runs again on every size
 * change and every new drawable, which resets any zoom.
 */
package com.att.ui.attachments_gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.att.logger.Log;

import java.util.ArrayList;

/**
 * Pages of the picture gallery: one full-screen picture per page, decoded from the attachment's
 * file at about the screen's size, which can be zoomed by pinching or double tapping and panned
 * while zoomed.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private static final String TAG = "FullScreenImageAdapter";

	private final Activity mActivity;
	private final ArrayList<ImageParamsForGallery> mImageParams;

	public FullScreenImageAdapter(Activity activity, ArrayList<ImageParamsForGallery> imageParams) {
		mActivity = activity;
		// A null list is treated as empty, so getCount returns 0.
		mImageParams = (imageParams != null) ? imageParams : new ArrayList<ImageParamsForGallery>();
	}

	@Override
	public int getCount() {
		return mImageParams.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ZoomImageView imageView = new ZoomImageView(mActivity);
		imageView.setBackgroundColor(0xFF000000);
		String path = mImageParams.get(position).getMediaUri();
		// Decoded each time the pager instantiates the page. A failed decode leaves a black page
		// without a picture.
		Bitmap bitmap = decodeForScreen(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			Log.w(TAG, "could not decode image " + path);
		}
		imageView.setContentDescription(mImageParams.get(position).getFileName());
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// The view is detached first, then its bitmap is recycled.
		if (view instanceof ImageView) {
			releaseImage((ImageView) view);
		}
	}

	/**
	 * Releases the pictures of every page the pager holds (on leaving the gallery): they are large
	 * and would otherwise live until the next garbage collection.
	 */
	public void destroyImagesList(CustomViewPager pager) {
		if (pager == null) {
			return;
		}
		for (int i = pager.getChildCount() - 1; i >= 0; i--) {
			View child = pager.getChildAt(i);
			if (child instanceof ImageView) {
				releaseImage((ImageView) child);
			}
		}
		// Every picture is released before all views are detached in one call.
		pager.removeAllViews();
	}

	private static void releaseImage(ImageView view) {
		Drawable drawable = view.getDrawable();
		// The drawable is cleared before recycling, so the view never draws a recycled bitmap.
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/** Decodes the file with a power-of-two sample size that keeps it at least screen size. */
	private Bitmap decodeForScreen(String path) {
		if (path == null) {
			return null;
		}
		// decodeFile takes a plain path, so a file URI prefix is stripped.
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The bounds pass fills only outWidth and outHeight and allocates no pixels. If it fails,
		// they are not positive and sampleSize returns 1.
		BitmapFactory.decodeFile(path, bounds);
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, dm.widthPixels, dm.heightPixels);
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Example: a 4000x3000 picture for a 1000x700 screen. Sample 2 gives 2000x1500 and sample 4
	 * gives 1000x750, both at least screen size, while sample 8 gives 500x375, which is smaller.
	 * So the result is 4.
	 */
	static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		while ((width / (sample * 2)) >= reqWidth && (height / (sample * 2)) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * ImageView that fits its picture to the page and can be zoomed (pinch, double tap) up to
	 * MAX_SCALE and panned inside its bounds.
	 */
	static class ZoomImageView extends ImageView {

		/**
		 * Zoom is clamped between 1 (fitted) and 4.
		 */
		private static final float MAX_SCALE = 4f;
		private static final float DOUBLE_TAP_SCALE = 2f;

		private final Matrix mMatrix = new Matrix();
		private final ScaleGestureDetector mScaleDetector;
		private final GestureDetector mGestureDetector;
		/** Zoom relative to the fitted picture; 1 = fitted. */
		private float mZoom = 1f;

		ZoomImageView(Context context) {
			super(context);
			setScaleType(ScaleType.MATRIX);
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scaling about the gesture's focus keeps the point between the fingers in
					// place.
					zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Toggles the zoom: any zoom above fitted goes back to 1, and fitted goes to
					// 2. For example, at mZoom 3 the factor passed is 1/3.
					float target = (mZoom > 1f) ? 1f : DOUBLE_TAP_SCALE;
					zoomBy(target / mZoom, e.getX(), e.getY());
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// At fitted size a drag is ignored and the picture stays put.
					if (mZoom > 1f) {
						mMatrix.postTranslate(-dx, -dy);
						keepInBounds();
						setImageMatrix(mMatrix);
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// fit needs the view's size, so it runs again whenever the size changes.
			fit();
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
			fit();
		}

		private void fit() {
			if (mMatrix == null) {
				// called from ImageView's constructor, before this class's fields exist
				return;
			}
			Drawable d = getDrawable();
			mZoom = 1f;
			mMatrix.reset();
			// With nothing to fit, the identity matrix is applied.
			if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
				setImageMatrix(mMatrix);
				return;
			}
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			// CENTER scales the whole picture into the view, keeping its aspect ratio, and centres
			// it. mZoom was reset to 1 above, so any earlier zoom is dropped.
			mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			setImageMatrix(mMatrix);
		}

		private void zoomBy(float factor, float fx, float fy) {
			// Example: at mZoom 3.5 a factor of 1.5 would give 5.25. That is clamped to 4, so the
			// applied factor becomes 4/3.5, about 1.14.
			float newZoom = Math.max(1f, Math.min(MAX_SCALE, mZoom * factor));
			factor = newZoom / mZoom;
			mZoom = newZoom;
			mMatrix.postScale(factor, factor, fx, fy);
			keepInBounds();
			setImageMatrix(mMatrix);
		}

		/** Keeps the picture over the view: centred while smaller, edge to edge while larger. */
		private void keepInBounds() {
			Drawable d = getDrawable();
			if (d == null) {
				return;
			}
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(r);
			float dx = 0;
			float dy = 0;
			// Example: in a 1000-wide view, a picture 800 wide with its left edge at 50 gets dx =
			// 100 - 50 = 50, which centres it. A wider picture has any gap at either edge closed
			// instead.
			if (r.width() <= getWidth()) {
				dx = (getWidth() - r.width()) / 2f - r.left;
			} else if (r.left > 0) {
				dx = -r.left;
			} else if (r.right < getWidth()) {
				dx = getWidth() - r.right;
			}
			if (r.height() <= getHeight()) {
				dy = (getHeight() - r.height()) / 2f - r.top;
			} else if (r.top > 0) {
				dy = -r.top;
			} else if (r.bottom < getHeight()) {
				dy = getHeight() - r.bottom;
			}
			mMatrix.postTranslate(dx, dy);
		}

		/** While zoomed, the pager must not page until the picture's edge is reached. */
		@Override
		public boolean canScrollHorizontally(int direction) {
			Drawable d = getDrawable();
			if (mZoom <= 1f || d == null) {
				return false;
			}
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(r);
			// A negative direction asks whether hidden picture remains on the left. The half-pixel
			// margin stops float rounding at an edge from blocking paging.
			return (direction < 0) ? r.left < -0.5f : r.right > getWidth() + 0.5f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Both detectors see every event. Returning true keeps the rest of the gesture's
			// events coming to this view.
			mScaleDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);
			return true;
		}
	}
}
