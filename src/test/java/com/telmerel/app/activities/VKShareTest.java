/*
 * Drives VKShare against the API server. Before each test the user logs in, the token is stored
 * and one frame is uploaded under a random guid, so the share has a video the server knows. One
 * test checks that the first share logs into VK and posts a link, and that a second share posts
 * the same link; the other checks that an unknown id posts nothing and shows an error toast.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.R;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.User;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.services.FramesPackageManager;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VKShareTest {

	private Activity context;
	/**
	 * A new random guid for each test instance, so every test shares a video uploaded under its
	 * own id.
	 */
	private final String guid = UUID.randomUUID().toString();

	/** The app's user is logged in and has uploaded a video to the server. */
	@Before
	public void uploadVideo() throws Exception {
		// WALL_POSTS is static, so it is cleared before each test; the size checks then count only
		// this test's posts.
		VKApi.WALL_POSTS.clear();
		// The activity is built but not created; it serves only as a Context and for string
		// lookups.
		context = Robolectric.buildActivity(Activity.class).get();
		Api api = new Api(new AQuery(context));
		// The test relies on login, its callback included, finishing before the next line, so the
		// token is stored before the upload.
		api.async = false;
		api.login("test1@test.ru", "123", false, null, new AjaxCallback<User>() {
			@Override
			public void callback(String url, User user, AjaxStatus status) {
				Prefs.putToken(context, user.getToken());
			}
		});
		// One 100-byte frame at 1400000000000 ms, with the test's guid as both frame and video id,
		// and 640x480 video info.
		api.saveFrameSocket(Collections.singletonList(new Frame(new byte[100], 1_400_000_000_000L, guid)), "UTC", "", "",
				guid, new FramesPackageManager.VideoInfo(640, 480, 0));
	}

	@Test
	public void firstShareLogsInAndPostsTheLinkSecondPostsFromOnCreate() throws Exception {
		// Only created, so the missing VK session can be checked before start and resume.
		ActivityController<VKShare> first = share(guid).create();
		assertFalse("no VK session yet", VKSdk.isLoggedIn());
		first.start().resume();
		// The VK login happens during start and resume.
		assertTrue("login gave a token", VKSdk.isLoggedIn());
		runUntilFinished(first.get());
		// The expected post is this prefix followed by digits.
		String prefix = context.getString(R.string.video_from_telmerel) + " " + context.getString(R.string.api_server_url) + "/videos/";
		assertEquals(1, VKApi.WALL_POSTS.size());
		assertTrue(VKApi.WALL_POSTS.get(0), VKApi.WALL_POSTS.get(0).matches(prefix + "\\d+"));
		assertEquals(context.getString(R.string.video_succesfully_posted), ShadowToast.getTextOfLatestToast());
		first.pause().stop().destroy();

		// Only created, never started; the session from the first share is still there, so the
		// post has to come from onCreate.
		VKShare second = share(guid).create().get();
		runUntilFinished(second);
		assertEquals(2, VKApi.WALL_POSTS.size());
		assertEquals(VKApi.WALL_POSTS.get(0), VKApi.WALL_POSTS.get(1));
	}

	@Test
	public void unknownVideoShowsErrorAndPostsNothing() throws Exception {
		// An id the server never got.
		VKShare activity = share("no-such-video").setup().get();
		runUntilFinished(activity);
		assertTrue(VKApi.WALL_POSTS.isEmpty());
		assertEquals(context.getString(R.string.error_while_posting), ShadowToast.getTextOfLatestToast());
	}

	private ActivityController<VKShare> share(String uuid) {
		return Robolectric.buildActivity(VKShare.class, new Intent(context, VKShare.class).putExtra(VKShare.EXTRA_UUID, uuid));
	}

	/** Idles the main looper, where the server's answer arrives, until the activity finishes. */
	private static void runUntilFinished(Activity activity) throws InterruptedException {
		// Up to 500 rounds of idling plus a 10 ms real sleep, about five seconds; a share that
		// never finishes fails the "finished" check.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("finished", activity.isFinishing());
	}
}
