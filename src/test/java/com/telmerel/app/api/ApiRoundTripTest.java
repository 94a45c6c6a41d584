/*
 * Tests the Api against the API server, logging in before each test and storing the token, then
 * reads back what earlier calls left: a frame upload is refused once the token is cleared, and a
 * reported position shows up in another user's neighbour list but not in the reporter's own.
 */
package com.telmerel.app.api;

import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.User;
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
		// The tests rely on each call, its callback included, finishing before the next line, so
		// the token is stored before the tests run.
		api.async = false;
		api.login("test1@test.ru", "123", false, null, new AjaxCallback<User>() {
			@Override
			public void callback(String url, User user, AjaxStatus status) {
				Prefs.putToken(context, user.getToken());
			}
		});
	}

	@Test(expected = IOException.class)
	public void framesAreRefusedWithoutASession() throws Exception {
		// Clearing the stored token makes the upload go out without a session, which must end in
		// an IOException.
		Prefs.putToken(context, null);
		api.saveFrameSocket(Collections.singletonList(new Frame(new byte[100], 1000, "guid")), "UTC", "", "",
				"guid", new FramesPackageManager.VideoInfo(640, 480, 0));
	}

	@Test
	public void reportedPositionIsSeenByOthersOnly() {
		// A reports first; B's report then returns neighbours that hold A but not B.
		api.reportGeoPosition("a@test.ru", 55.1, 37.1, "A", "car_a");
		List<String> names = new ArrayList<>();
		for (Neighbour neighbour : api.reportGeoPosition("b@test.ru", 55.2, 37.2, "B", "car_b").getNeighbours()) {
			names.add(neighbour.getName());
		}
		assertTrue(names.contains("A"));
		assertFalse(names.contains("B"));

		Prefs.putToken(context, null);
		// Without a session reportGeoPosition gives null rather than throwing.
		assertNull("answer without a session", api.reportGeoPosition("b@test.ru", 55.2, 37.2, "B", "car_b"));
	}
}
