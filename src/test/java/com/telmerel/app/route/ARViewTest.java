/*
 * Draws an ARView with two markers onto a 1280×720 canvas and records every bitmap index the pool
 * is asked for. A single request, for index 0, shows that exactly one marker was drawn.
 */
package com.telmerel.app.route;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telmerel.app.utils.BitmapPool;

import net.osmand.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

	/** Of a marker behind the camera and one 10 degrees right of ahead, only the second is drawn. */
	@Test
	public void drawsOnlyMarkersInsideTheViewAngle() {
		ARView view = new ARView(RuntimeEnvironment.getApplication());
		final List<Integer> used = new ArrayList<>();
		view.setBitmapPool(new BitmapPool() {
			@Override
			public Bitmap getBitmap(int i) {
				used.add(i);
				return super.getBitmap(i);
			}
		});
		Marker behind = marker(180, 50);
		Marker ahead = marker(10, 300);
		view.setMarkers(Arrays.asList(behind, ahead));

		view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));

		// Only the marker at 10 degrees asks for a bitmap, so the behind marker adds no entry.
		assertEquals(Arrays.asList(0), used);
	}

	private static Marker marker(float angle, float distance) {
		// Both markers sit at the same point; their angle and distance are set directly instead of
		// being worked out from a location fix.
		Marker marker = Marker.createMarker("neighbour", new MapUtils.Point(0, 0), null);
		marker.getAngleCalculator().setAngleUncompromisingly(angle);
		marker.setDistance(distance);
		return marker;
	}
}
