package com.att.encore.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Level meter of the greeting recorder: a row of dots, lit from the left as far as the last
 * amplitude value given (0 .. MAX_VALUE, the recorder's amplitude / 1024). While the refreshing
 * loop runs, the lit bar falls back slowly between values, so the meter moves smoothly. Recording
 * and playing use two colours; a deactivated meter shows every dot unlit.
 */
public class DotMeterView extends View {

	private static final String TAG = "DotMeterView";

	/** Highest meter value; 32767 / 1024 rounded up. */
	static final int MAX_VALUE = 32;
	private static final int DOTS_COUNT = 16;
	/** Dot diameter and gap in dp, scaled by the density. */
	private static final float DOT_SIZE_DP = 6f;
	private static final float DOT_GAP_DP = 3f;
	private static final long REFRESH_INTERVAL_MS = 50;
	/** Lit dots lost per refresh when no new value came. */
	private static final float FALL_PER_REFRESH = 0.5f;

	private static final int COLOR_RECORDING = Color.rgb(0xE0, 0x30, 0x30);
	private static final int COLOR_PLAYING = Color.rgb(0x00, 0x9F, 0xDB);
	private static final int COLOR_OFF = Color.rgb(0xC8, 0xC8, 0xC8);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private float mDensity;
	private boolean mActive;
	private boolean mRecordingColor = true;
	private boolean mLoopRunning;
	/** Dots lit now (fractional while falling). */
	private float mLitDots;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			if (!mLoopRunning) {
				return;
			}
			if (mLitDots > 0) {
				mLitDots = Math.max(0f, mLitDots - FALL_PER_REFRESH);
			}
			invalidate();
			mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
		}
	};

	public DotMeterView(Context context) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public DotMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public DotMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/** Sets the density the dot sizes are scaled by. */
	public void setDensity(float density) {
		mDensity = density;
		requestLayout();
		invalidate();
	}

	/** Shows an amplitude value; values past the range are clamped. */
	public void setMeterValue(int amplitude) {
		int value = Math.max(0, Math.min(MAX_VALUE, amplitude));
		float lit = (float) value * DOTS_COUNT / MAX_VALUE;
		// A louder value shows at once; a quieter one lets the bar fall back in the loop.
		if (lit > mLitDots || !mLoopRunning) {
			mLitDots = lit;
		}
		invalidate();
	}

	/** True: the recording colour; false: the playing colour. */
	public void setDotsColor(boolean active) {
		mRecordingColor = active;
		invalidate();
	}

	public void activate() {
		mActive = true;
		invalidate();
	}

	public void deactivate() {
		mActive = false;
		mLitDots = 0;
		invalidate();
	}

	/** Clears the meter for a new recording. */
	public void restart() {
		mLitDots = 0;
		invalidate();
	}

	public void startRefreshingLoop() {
		if (!mLoopRunning) {
			mLoopRunning = true;
			mHandler.postDelayed(mRefresh, REFRESH_INTERVAL_MS);
		}
	}

	public void killRefreshingLoop() {
		mLoopRunning = false;
		mHandler.removeCallbacks(mRefresh);
	}

	/** Number of dots drawn lit now. */
	int getLitDotsCount() {
		return mActive ? Math.round(mLitDots) : 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		killRefreshingLoop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dot = DOT_SIZE_DP * mDensity;
		float gap = DOT_GAP_DP * mDensity;
		int w = (int) Math.ceil(DOTS_COUNT * dot + (DOTS_COUNT - 1) * gap) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(dot) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		// The dots share the width; each takes two thirds of its cell.
		float cell = (float) width / DOTS_COUNT;
		float radius = Math.min(cell / 3f, height / 2f);
		float cy = getPaddingTop() + height / 2f;
		int lit = getLitDotsCount();
		int onColor = mRecordingColor ? COLOR_RECORDING : COLOR_PLAYING;
		for (int i = 0; i < DOTS_COUNT; i++) {
			mPaint.setColor(i < lit ? onColor : COLOR_OFF);
			canvas.drawCircle(getPaddingLeft() + cell * i + cell / 2f, cy, radius, mPaint);
		}
	}
}
