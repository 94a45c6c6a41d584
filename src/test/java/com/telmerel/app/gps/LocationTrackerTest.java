/*
 * Checks that starting the tracker registers exactly one GPS listener with Robolectric's location
 * manager and that stopping removes it, while watching the broadcasts the application sends. The
 * anonymous subclass gives getCurrentFileName a fixed value so the tracker can be built without a
 * recording in progress.
 */
package com.telmerel.app.gps;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

	@Test
	public void startRequestsGpsUpdatesAndStopRemovesThem() {
		Context context = RuntimeEnvironment.getApplication();
		LocationTracker tracker = new LocationTracker(context) {
			@Override
			public String getCurrentFileName() {
				return "video.mp4";
			}
		};
		ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

		// This list is taken once, before the calls, and read after them, so the assertions depend
		// on it showing broadcasts sent later.
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();

		// GPS is on, so starting sends no toggle and stopping sends one to the settings widget.
		tracker.startLocationListener();
		assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(0, broadcasts.size());

		tracker.stopLocationListener();
		assertEquals(0, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Only the first broadcast is checked; it must be addressed to a component in the settings
		// package.
		assertEquals("com.android.settings", broadcasts.get(0).getComponent().getPackageName());
	}
}
