package com.telmerel.app.api;

import android.app.Activity;
import android.location.Location;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.User;
import com.telmerel.app.data.apiresponses.PublicVideoResponse;
import com.telmerel.app.data.apiresponses.VideoGeopointsResponse;
import com.telmerel.app.data.ar.Neighbour;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.services.FramesPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;

/** What one call leaves on the stub server, as the next call reads it. */
@RunWith(RobolectricTestRunner.class)
public class ApiRoundTripTest {

	private Activity context;
	private Api api;

	@Before
	public void logIn() {
		context = Robolectric.buildActivity(Activity.class).get();
		api = new Api(new AQuery(context));
		api.async = false;
		api.login("test1@test.ru", "123", false, null, new AjaxCallback<User>() {
			@Override
			public void callback(String url, User user, AjaxStatus status) {
				Prefs.putToken(context, user.getToken());
			}
		});
	}

	@Test
	public void uploadedGeopointsComeBackThroughThePublicLink() throws Exception {
		String guid = UUID.randomUUID().toString();
		FramesPackageManager manager = new FramesPackageManager();
		Location location = new Location("gps");
		location.setTime(1_400_000_000_000L);
		manager.addGeoPoint(new GeoPoint(location, "UTC", guid, 0));
		List<Frame> frames = Collections.singletonList(new Frame(new byte[100], location.getTime(), guid));
		FramesPackageManager.VideoInfo info = new FramesPackageManager.VideoInfo(640, 480, 0);
		api.saveFrameSocket(frames, "UTC", manager.getGeoPointsAsJson(10, location.getTime()), "", guid, info);

		final String[] link = new String[1];
		api.publicAccess(guid, null, new AjaxCallback<PublicVideoResponse>() {
			@Override
			public void callback(String url, PublicVideoResponse object, AjaxStatus status) {
				link[0] = object.getPublicUrl();
			}
		});
		api.getVideoGeopoints(Long.parseLong(link[0].replaceAll(".*/", "")), new AjaxCallback<VideoGeopointsResponse>() {
			@Override
			public void callback(String url, VideoGeopointsResponse object, AjaxStatus status) {
				assertEquals(1, object.getPoints().size());
				assertEquals(location.getTime(), object.getPoints().get(0).getTimestamp());
			}
		});
		api.publicAccess("no-such-video", null, new AjaxCallback<PublicVideoResponse>() {
			@Override
			public void callback(String url, PublicVideoResponse object, AjaxStatus status) {
				assertNotNull(object.getError());
				assertNull(object.getPublicUrl());
			}
		});

		Prefs.putToken(context, null);
		try {
			api.saveFrameSocket(frames, "UTC", "", "", guid, info);
			fail("frames saved without a session");
		} catch (IOException expected) {
		}
	}

	@Test
	public void reportedPositionIsSeenByOthersOnly() {
		api.reportGeoPosition("a@test.ru", 55.1, 37.1, "A", "car_a");
		List<String> names = new ArrayList<>();
		for (Neighbour neighbour : api.reportGeoPosition("b@test.ru", 55.2, 37.2, "B", "car_b").getNeighbours()) {
			names.add(neighbour.getName());
		}
		assertTrue(names.contains("A"));
		assertFalse(names.contains("B"));

		Prefs.putToken(context, null);
		assertNull("answer without a session", api.reportGeoPosition("b@test.ru", 55.2, 37.2, "B", "car_b"));
	}
}
