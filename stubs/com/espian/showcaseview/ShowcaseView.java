// Small replacement for the ShowcaseView library's overlay (com.espian.showcaseview, served by no registry), written from the app's callers.
package com.espian.showcaseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A dimmed overlay that rings its target view and shows a title, a message and an OK button.
 * It takes every touch, so the controls under it can't be used while it shows.
 */
public class ShowcaseView extends RelativeLayout {

	/**
	 * How a showcase looks and behaves.
	 */
	public static class ConfigOptions {
		/** a tap anywhere on the overlay hides it, as OK does */
		public boolean hideOnClickOutside;
		/** where the OK button sits in the overlay */
		public RelativeLayout.LayoutParams buttonLayoutParams;
	}

	private final View mTarget;
	private final float mScale;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] mTargetLocation = new int[2];
	private final int[] mOwnLocation = new int[2];

	ShowcaseView(Context context, ConfigOptions options, CharSequence title, CharSequence message,
			View target, float scale, OnClickListener onOk) {
		super(context);
		mTarget = target;
		mScale = scale;
		setWillNotDraw(false);
		setBackgroundColor(Color.argb(0xB3, 0, 0, 0));
		setClickable(true);
		if (options.hideOnClickOutside) {
			setOnClickListener(onOk);
		}
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setColor(Color.rgb(0xFF, 0xEB, 0x3B));
		mRingPaint.setStrokeWidth(dip(3));

		TextView titleView = new TextView(context);
		titleView.setId(android.R.id.title);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_VERTICAL);
		titleParams.leftMargin = titleParams.rightMargin = (int) dip(24);
		addView(titleView, titleParams);

		TextView messageView = new TextView(context);
		messageView.setId(android.R.id.message);
		messageView.setText(message);
		messageView.setTextColor(Color.WHITE);
		LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageParams.addRule(BELOW, android.R.id.title);
		messageParams.leftMargin = messageParams.rightMargin = (int) dip(24);
		addView(messageView, messageParams);

		Button ok = new Button(context);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(onOk);
		addView(ok, options.buttonLayoutParams);
	}

	private float dip(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Draws a ring around the target, its radius the target's larger side times the scale.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTarget == null || mTarget.getVisibility() != VISIBLE) {
			return;
		}
		mTarget.getLocationInWindow(mTargetLocation);
		getLocationInWindow(mOwnLocation);
		float cx = mTargetLocation[0] - mOwnLocation[0] + mTarget.getWidth() / 2f;
		float cy = mTargetLocation[1] - mOwnLocation[1] + mTarget.getHeight() / 2f;
		float radius = Math.max(mTarget.getWidth(), mTarget.getHeight()) * mScale;
		canvas.drawCircle(cx, cy, radius, mRingPaint);
	}
}
