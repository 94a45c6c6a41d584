package com.telmerel.app.route;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.telmerel.app.R;
import com.telmerel.app.utils.BadgesBitmapPool;
import com.telmerel.app.utils.BitmapPool;
import com.telmerel.app.utils.Utils;

import java.util.List;

public class ARView extends View {
    /**
     * Read once at class load; every dp-based size below scales by it.
     */
    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    public static final float TEXT_SIZE = 70 * DENSITY;

    private static final float START_SCALE = 1.0f;
    private static final float END_SCALE = 2f;
    /**
     * Scale and vertical offset both interpolate between 100 and 1500 distance units.
     */
    private static final float BEGIN_SCALE_DISTANCE = 1500;
    private static final float END_SCALE_DISTANCE = 100;
    private static final float BEGIN_OFFSET_DISTANCE = 1500;
    private static final float END_OFFSET_DISTANCE = 100;
    private static final float DEFAULT_MARKER_SIZE = 50 * DENSITY;
    public static final float ORIGIN_MARKER_WIDTH = 400 * DENSITY;
    public static final float ORIGIN_MARKER_HEIGHT = 400 * DENSITY;

    private static final String TAG = ARView.class.getCanonicalName();

    private int mDeviceViewAngle = 50;
    private List<Marker> mMarkers;
    private Bitmap mNeighbourBitmap;
    private Bitmap mDestBitmap;
    private BitmapPool mBitmapPool;

    private RectF rect = new RectF(0, 0, 0, 0);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(Color.WHITE);
        setTextSize(TEXT_SIZE);
    }};
    /**
     * Each marker is composed off-screen into a square 400dp bitmap, then scaled into rect. In
     * onDraw this is replaced by pool bitmaps.
     */
    private Bitmap markerBitmap = Bitmap.createBitmap((int) ORIGIN_MARKER_WIDTH, (int) ORIGIN_MARKER_HEIGHT, Bitmap.Config.ARGB_8888);
    private Canvas markerCanvas = new Canvas(markerBitmap);

    private RectF imgRect = new RectF(0, 0, 250 * DENSITY, 250 * DENSITY);
    private RectF bgRect = new RectF(0, 0, 0, 0);
    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(Color.argb(180, 0, 0, 0));
    }};

    private BadgesBitmapPool mBadgesBitmapPool;

    public ARView(Context context) {
        super(context);
        initBitmaps(context);
    }

    public ARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps(context);
    }

    public ARView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps(context);
    }

    private void initBitmaps(Context c) {
        mNeighbourBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.img_check_point);
        mDestBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_action_place_normal);
    }

    public void setMarkers(List<Marker> markers) {
        mMarkers = markers;
        invalidate();
    }

    public void setBitmapPool(BitmapPool bitmapPool) {
        mBitmapPool = bitmapPool;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // Clears the previous frame so markers that moved or vanished leave no trace.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (mMarkers == null) {
            return;
        }

        if (mBitmapPool == null) {
            Log.e(TAG, "there's no caching pool");
            return;
        }

        int size = mMarkers.size();
        float offset;
        Bitmap badge;
        int counter = 0;
        // The pool holds one bitmap per marker. The counter advances only for drawn markers, so
        // getBitmap(counter) stays below size.
        mBitmapPool.needNBitmaps(size);
        for (Marker marker : mMarkers) {
            Double position = Utils.getARMargin(marker.getAngle(), mDeviceViewAngle, width);
            // Markers outside the device view angle come back as infinity and are skipped.
            if (position == Double.POSITIVE_INFINITY || position == Double.NEGATIVE_INFINITY) {
                continue;
            }
            float distance = marker.getDistance();
            float scale = getScaleCoefficient(distance);
            offset = getOffset(distance, height);

            String distStr = Utils.getFormattedDistance(distance, getContext());
            float textWidth = textPaint.measureText(distStr);

            markerBitmap = mBitmapPool.getBitmap(counter++);
            markerCanvas.setBitmap(markerBitmap);
            markerBitmap.eraseColor(Color.TRANSPARENT);
            badge = getBitmap(marker);

            if ("destination".equals(marker.getType())) {
                // The destination is drawn 25% larger; a scale of 2 becomes 2.5.
                scale += scale * 0.25;
            }

            markerCanvas.drawBitmap(badge, null, imgRect, paint);

            // Centres rect on position, with width 50dp times scale (100dp at scale 2). With the
            // square origin ratio, the height equals the width, so before the offset the bottom
            // edge sits at mid-height.
            rect.left = position.intValue() - DEFAULT_MARKER_SIZE / 2 * scale;
            rect.top = height / 2 - DEFAULT_MARKER_SIZE * scale;
            rect.right = rect.left + DEFAULT_MARKER_SIZE * scale;
            rect.bottom = rect.top + DEFAULT_MARKER_SIZE * ORIGIN_MARKER_HEIGHT / ORIGIN_MARKER_WIDTH * scale;
            rect.offset(0, offset);

            // A dark pill with 20px padding under the 250dp badge area holds the distance text.
            bgRect.left = imgRect.width() / 2 - textWidth / 2 - 20;
            bgRect.right = imgRect.width() / 2 + textWidth / 2 + 20;
            bgRect.top = imgRect.height() + 20;
            bgRect.bottom = imgRect.height() + -textPaint.ascent() + textPaint.descent() + 20;
            markerCanvas.drawRoundRect(bgRect, 40, 40, bgPaint);

            // The baseline at height − ascent + 20 puts the text top 20px below the image, inside
            // bgRect.
            markerCanvas.drawText(distStr, imgRect.width() / 2 - textWidth / 2, imgRect.height() - textPaint.ascent() + 20, textPaint);
            canvas.drawBitmap(markerBitmap, null, rect, paint);
        }
    }

    /**
     * Falls back to the default neighbour icon for a null badge, "car_telmerel", or a pool miss.
     * Any other badge requires setBadgesBitmapPool to have been called first.
     */
    private Bitmap getBitmap(Marker marker) {
        if ("destination".equals(marker.getType())) {
            return mDestBitmap;
        }

        String badgeName = marker.getBadge();
        if (badgeName == null || badgeName.equals("car_telmerel")) {
            return mNeighbourBitmap;
        }

        Bitmap badge = mBadgesBitmapPool.getBitmap(badgeName);
        return badge != null ? badge : mNeighbourBitmap;
    }

    private float getOffset(float distance, int height) {
        float downOffset = height / 2f;
        float upOffset = height / 2.4f;

        // At 100 or less the marker sits at its base position. At 1500 or more it is lifted by
        // height/2 − height/2.4, so at height 1200 the offset is 500 − 600 = −100px.
        if (distance <= END_OFFSET_DISTANCE) {
            return 0;
        } else if (distance >= BEGIN_OFFSET_DISTANCE) {
            return upOffset - downOffset;
        } else {
            return 1 - (distance - END_OFFSET_DISTANCE) / (BEGIN_OFFSET_DISTANCE - END_OFFSET_DISTANCE) * (downOffset - upOffset);
        }
    }

    /**
     * A distance of 0 gives 1, under 100 gives 2, and from 1500 up gives 1. In between, the scale
     * falls linearly from 2 to 1; for example, 800 gives 2 − 700/1400 = 1.5.
     */
    private float getScaleCoefficient(float distance) {
        float scale = START_SCALE;
        if (distance == 0) {
            scale = START_SCALE;
        } else if (distance < END_SCALE_DISTANCE) {
            scale = END_SCALE;
        } else if (distance < BEGIN_SCALE_DISTANCE) {
            scale = END_SCALE - ((distance - END_SCALE_DISTANCE)) / (BEGIN_SCALE_DISTANCE - END_SCALE_DISTANCE);
        }
        return scale;
    }

    public void setBadgesBitmapPool(BadgesBitmapPool badgesBitmapPool) {
        mBadgesBitmapPool = badgesBitmapPool;
    }
}
