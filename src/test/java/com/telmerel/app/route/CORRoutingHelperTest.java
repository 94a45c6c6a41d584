package com.telmerel.app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.telmerel.app.MyApplication;

import net.osmand.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CORRoutingHelperTest {
	private static final double LAT = 55.75;
	private static final double LON = 37.62;

	/**
	 * Following mode: a GPS fix gives a marker 0.009 degrees north its distance and angle, turning
	 * the camera east puts it at 270 degrees, and the AngleHandler posts the markers to the screen.
	 */
	@Test
	public void followingModeKeepsMarkersAsTheDeviceMovesAndTurns() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magnetometer);
		final List<MyApplication.ARAngleEvent> events = new ArrayList<>();
		Object screen = new Object() {
			@Subscribe
			public void onEvent(MyApplication.ARAngleEvent event) {
				events.add(event);
			}
		};
		MyApplication.eventBus.register(screen);

		CORRoutingHelper helper = app.getRoutingHelper();
		Marker marker = Marker.createMarker("neighbour", new MapUtils.Point(LAT + 0.009, LON), null);
		helper.getArMarkers().add(marker);
		helper.setFollowingMode(true);

		moveTo(app, LAT, LON);
		assertEquals(1000.8, marker.getDistance(), 1);
		assertEquals(0, marker.getAngle(), 0.1);

		// upright portrait, the camera looking east: gravity up the Y axis, the field north and down
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, -40, 0}).build());
		assertEquals(270, marker.getAngle(), 0.5);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
		assertFalse(events.isEmpty());
		assertEquals(helper.getArMarkers(), events.get(0).getMarkers());

		helper.setFollowingMode(false);
		moveTo(app, LAT + 0.0045, LON);
		assertEquals(1000.8, marker.getDistance(), 1);
		MyApplication.eventBus.unregister(screen);
	}

	private static void moveTo(Context context, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
