/*
 * Tests the routing helper held by the application in following mode and in neighbours mode.
 * Location fixes enter through Robolectric's location manager and sensor readings through its
 * sensor manager, and advance moves the main looper's clock so posted work runs. The neighbours
 * loader runs on a looper thread of its own, so advanceLoader waits until that thread has
 * scheduled its next poll before moving the clock. awaitNeighbour then polls the shared markers
 * list in real time until the server's answer has been turned into a marker.
 */
package com.telmerel.app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.common.eventbus.Subscribe;
import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.User;
import com.telmerel.app.data.ar.Neighbour;
import com.telmerel.app.preferences.Prefs;

import net.osmand.util.MapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CORRoutingHelperTest {
	private static final double LAT = 40;
	private static final double LON = 10;
	/**
	 * One degree of latitude is about 111 km, so 0.0027 × 111,000 ≈ 300 m.
	 */
	private static final double D300 = 0.0027; // 300 m of latitude
	private static final String EMAIL = "test1@test.ru";
	private static final String OTHER = "route-neighbour@test.ru";

	private MyApplication app;
	private CORRoutingHelper helper;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		helper = app.getRoutingHelper();
	}

	/**
	 * Following mode: a fix gives a marker 1 km north its distance and angle 0, turning the camera
	 * east puts it at 270, and the AngleHandler posts the markers.
	 */
	@Test
	public void followingModeKeepsMarkersAsTheDeviceMovesAndTurns() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		final List<MyApplication.ARAngleEvent> events = new ArrayList<>();
		Object screen = new Object() {
			@Subscribe
			public void onEvent(MyApplication.ARAngleEvent event) {
				events.add(event);
			}
		};
		MyApplication.eventBus.register(screen);
		// 0.009 degrees north of the fix is about 1000 m, the distance checked after the first
		// fix.
		Marker marker = Marker.createMarker("neighbour", new MapUtils.Point(LAT + 0.009, LON), null);
		helper.getArMarkers().add(marker);
		helper.setFollowingMode(true);

		moveTo(LAT, LON);
		// 0.009 × about 111.2 km gives 1000.8 m; the 1 m tolerance absorbs the distance formula's
		// rounding.
		assertEquals(1000.8, marker.getDistance(), 1);
		assertEquals(0, marker.getAngle(), 0.1);
		// upright portrait, the camera looking east: gravity up the Y axis, the field north and down
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, -40, 0}).build());
		// Facing east, a marker due north sits a quarter turn to the left, so the expected angle
		// is 360 − 90 = 270.
		assertEquals(270, marker.getAngle(), 0.5);
		// 120 ms of main-looper time lets the posted marker update run before the event is read.
		advance(120);
		// Unregistered before asserting, so the shared bus is left without this subscriber even
		// when the assertion fails.
		MyApplication.eventBus.unregister(screen);
		// The posted event must carry the same markers the helper holds.
		assertEquals(helper.getArMarkers(), events.get(0).getMarkers());
	}

	/**
	 * Neighbours on: the loader reports our fix (SOS badge, set on the panel) and turns the others
	 * into markers sorted far to near; a neighbour 300 m away brings the next poll 2 s later.
	 * Neighbours off: the markers go and no poll brings them back.
	 */
	@Test
	public void neighboursModeReportsOurFixAndLoadsTheOthers() throws Exception {
		Api api = new Api(new AQuery(app));
		// With async off, the login callback runs inside the call, so the token is stored before
		// the next request is made.
		api.async = false;
		api.login(EMAIL, "123", false, null, new AjaxCallback<User>() {
			@Override
			public void callback(String url, User user, AjaxStatus status) {
				Prefs.putToken(app, user.getToken());
			}
		});
		// Places the other user 300 m north of our coming fix under the user id the markers are
		// searched for.
		api.reportGeoPosition(OTHER, LAT + D300, LON, "RouteNeighbour", "car_telmerel");
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new NeighboursSettingsFragment()).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Clicking the SOS switch on the panel is what should give our reported fix the car_sos
		// badge checked below.
		activity.findViewById(R.id.switchSos).performClick();

		helper.setFollowingMode(true);
		moveTo(LAT, LON);
		// The loader is initialised with our email, the mode is enabled, and only then is the
		// loader turned on.
		helper.initNeighboursLoader(EMAIL, null);
		helper.setNeighboursModeEnabled(true);
		helper.turnNeighbourLoaderOn();
		// A 5 s jump once the loader has scheduled its first poll makes that poll due.
		advanceLoader(5000);
		List<Marker> markers = helper.getArMarkers();
		awaitNeighbour(markers, 300);
		// Each marker must be at least as far as the one after it, so the list runs from far to
		// near.
		for (int i = 1; i < markers.size(); i++) {
			assertTrue(markers.get(i - 1).getDistance() >= markers.get(i).getDistance());
		}
		String ourBadge = null;
		// Reporting the other user again, now 600 m north, returns the neighbours the server
		// holds; the loop keeps the badge of the entry whose name is our email.
		for (Neighbour neighbour : api.reportGeoPosition(OTHER, LAT + 2 * D300, LON, "RouteNeighbour", "car_telmerel").getNeighbours()) {
			ourBadge = EMAIL.equals(neighbour.getName()) ? neighbour.getBadge() : ourBadge;
		}
		assertEquals("car_sos", ourBadge);

		// 1500 ms plus the 500 ms further on makes the 2 s gap; before it the marker must still
		// read 300 m, after it 600 m.
		advanceLoader(1500);
		Thread.sleep(500);
		awaitNeighbour(markers, 300);
		advance(500);
		awaitNeighbour(markers, 600);

		// Turning the mode and the loader off must empty the markers, and 5 s of clock time must
		// bring no poll that refills them.
		helper.setNeighboursModeEnabled(false);
		helper.turnNeighbourLoaderOff();
		advance(5000);
		Thread.sleep(500);
		assertTrue(markers.isEmpty());
		helper.turnNeighbourLoaderOn();
		helper.turnNeighbourLoaderOff(); // before the loader thread has its handler
		// If no loader looper has a poll scheduled, advanceLoader gives up after about 2 s without
		// moving the clock; the list must still be empty.
		advanceLoader(5000);
		Thread.sleep(500);
		assertTrue(markers.isEmpty());
	}

	private void moveTo(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// advance(0) runs the main-looper work already due, so the simulated fix reaches the
		// helper's listeners before the caller reads the markers.
		advance(0);
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits up to 2 s for the loader thread to schedule its next poll, then moves the clock on. */
	private static void advanceLoader(long millis) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// A looper other than the main one with a task set for a later time means the
				// loader has finished its round and queued its next poll.
				if (looper != Looper.getMainLooper() && shadowOf(looper).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()) {
					advance(millis);
					return;
				}
			}
			// 100 rounds of 20 ms is the 2 s limit; when no poll appears, the method returns
			// without advancing.
			Thread.sleep(20);
		}
	}

	/** Waits up to 5 s for the loader thread to put RouteNeighbour this far away. */
	private static void awaitNeighbour(List<Marker> markers, float meters) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			for (Marker marker : markers) {
				// A marker counts when its user id matches and its distance is within 2 m of the
				// expected value.
				if ("RouteNeighbour".equals(marker.getUserId()) && Math.abs(marker.getDistance() - meters) < 2) {
					return;
				}
			}
			Thread.sleep(100);
		}
		// 50 rounds of 100 ms give the 5 s limit; the message shows the expected distance and the
		// current markers.
		throw new AssertionError(meters + " m: " + markers);
	}
}
