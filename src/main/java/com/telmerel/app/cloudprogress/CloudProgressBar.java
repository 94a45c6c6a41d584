/*
 * Draws a ring whose colours and arc length come from four state setters. They all go through set,
 * which stores the values, updates the accessibility description and asks for a redraw; onDraw
 * only paints what set stored.
 */
package com.telmerel.app.cloudprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The cloud widget's ring: a green arc for the used percentage over a grey track, a blue quarter
 * while waiting for the server, a dark ring when the cloud is not available and a red ring when
 * the cloud storage is full.
 */
public class CloudProgressBar extends View {

	private static final int COLOR_TRACK = Color.rgb(0x9E, 0x9E, 0x9E);
	private static final int COLOR_PROGRESS = Color.rgb(0x4C, 0xAF, 0x50);
	private static final int COLOR_WAITING = Color.rgb(0x21, 0x96, 0xF3);
	private static final int COLOR_NOT_AVAILABLE = Color.rgb(0x42, 0x42, 0x42);
	private static final int COLOR_NO_SPACE = Color.rgb(0xF4, 0x43, 0x36);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mArcColor = COLOR_TRACK;
	private int mTrackColor = COLOR_TRACK;
	private float mSweep = 0;

	public CloudProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// Starts in the unknown state: a grey track, no arc and the description "?".
		setProgress(-1);
	}

	/**
	 * @param percent used cloud storage, 0-100; negative when unknown (only the track is drawn)
	 */
	public void setProgress(int percent) {
		// Percent is capped at 100 and scaled by 3.6 degrees, e.g. 45 gives 162 and 150 gives a
		// full 360.
		int clamped = Math.min(percent, 100);
		set(COLOR_TRACK, COLOR_PROGRESS, percent < 0 ? 0 : clamped * 3.6f,
				percent < 0 ? "?" : clamped + "%");
	}

	public void setWaiting() {
		set(COLOR_TRACK, COLOR_WAITING, 90, "...");
	}

	public void notAvaliable() {
		set(COLOR_NOT_AVAILABLE, COLOR_NOT_AVAILABLE, 0, "n/a");
	}

	public void noEnoughSpace() {
		set(COLOR_NO_SPACE, COLOR_NO_SPACE, 360, "full");
	}

	private void set(int trackColor, int arcColor, float sweep, String description) {
		mTrackColor = trackColor;
		mArcColor = arcColor;
		mSweep = sweep;
		// The state in words, for accessibility services.
		setContentDescription(description);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is an eighth of the shorter side and at least 2 px; an 80 by 80 view gets 10.
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 8f);
		mPaint.setStrokeWidth(stroke);
		// Insetting by half the stroke keeps the ring inside the view's bounds.
		mOval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		mPaint.setColor(mTrackColor);
		canvas.drawOval(mOval, mPaint);
		if (mSweep > 0) {
			mPaint.setColor(mArcColor);
			// -90 starts the arc at the top, and it sweeps clockwise.
			canvas.drawArc(mOval, -90, mSweep, false, mPaint);
		}
	}
}
