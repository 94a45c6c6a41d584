/*
 * Drives TelmeRelService, built by Robolectric's ServiceController, over a fake device with one
 * camera. Each test starts from setUp, which registers camera 0, builds an activity for its
 * surface holder, creates the service and gives it a proxy listener that logs every call in order.
 * Tests cover where recordings land and with what audio, the missing videos folder, the offline
 * flag set from connectivity broadcasts, frame pacing in FramesPackageManager, and a full
 * recording streamed to the stub server. tearDown destroys the service after each test.
 */
package com.telmerel.app.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.User;
import com.telmerel.app.data.apiresponses.PublicVideoResponse;
import com.telmerel.app.data.apiresponses.VideoGeopointsResponse;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.settings.StorageSettings;
import com.telmerel.app.utils.DirNotCreatedException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** TelmeRelService driven as the camera screen drives it, on Robolectric's devices. */
@RunWith(RobolectricTestRunner.class)
public class TelmeRelServiceTest {

	/** The listener's calls by name, and their arguments. */
	final List<String> calls = new ArrayList<>();
	/**
	 * Arguments from all listener calls are flattened into one list, so index 0 is the first
	 * argument of the first call.
	 */
	final List<Object> args = new ArrayList<>();
	Activity activity;
	SurfaceHolder holder;
	ServiceController<TelmeRelService> controller;
	TelmeRelService service;

	@Before
	public void setUp() {
		// Clearing first leaves exactly one camera with id 0, the id passed to startPreview.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		activity = Robolectric.setupActivity(Activity.class);
		holder = new SurfaceView(activity).getHolder();
		controller = Robolectric.buildService(TelmeRelService.class).create();
		service = controller.get();
		service.setServiceLister((ServiceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ServiceEventListener.class}, (proxy, method, a) -> {
					calls.add(method.getName());
					args.addAll(Arrays.asList(a == null ? new Object[0] : a));
					return null;
				}));
	}

	@After
	public void tearDown() {
		controller.destroy(); // ends its upload thread
	}

	@Test
	public void recordsIntoTheVideosFolderWithSoundByTheMicSetting() throws Exception {
		service.startPreview(holder, 0);
		for (boolean mic : new boolean[] {true, false}) {
			// The mic setting is changed before each start, since the recorder's audio source is
			// expected to follow it.
			Prefs.setMic(service, mic);
			assertTrue(service.startRecorder(holder));
			// The recorder is reached by reflection through the service's mCamera field and then
			// that object's mRecorder field.
			ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(
					ReflectionHelpers.getField(service, "mCamera"), "mRecorder"));
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
			// With the mic off, the audio source is expected to stay 0.
			assertEquals(mic ? MediaRecorder.AudioSource.CAMCORDER : 0, recorder.getAudioSource());
			// Only the second recording, made with the mic off, is marked important, so only its
			// file should get the _important suffix.
			service.setCurrentVideoImportance(!mic);
			service.stopRecorder();
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		}
		// Entries 5 to 7 of the call log must be the first recording's init, start and stop, in
		// that order.
		assertEquals(Arrays.asList("onRecordInit", "onRecordStarted", "onRecordStoped"), calls.subList(5, 8));
		String[] videos = StorageSettings.getVideoDir(service).list();
		// Sorting by name length puts the longer _important file second.
		Arrays.sort(videos, (a, b) -> a.length() - b.length()); // the marked one is longer
		assertTrue(videos.length == 2 && videos[0].endsWith(".mp4") && videos[1].endsWith("_important.mp4"));
	}

	@Test(expected = DirNotCreatedException.class)
	public void noRecordingWithoutTheVideosFolder() throws Exception {
		// A plain file named videos takes the folder's place, so startRecorder cannot create the
		// directory and must throw.
		new File(service.getExternalFilesDir(null), "videos").createNewFile();
		service.startRecorder(holder);
	}

	@Test
	public void lostConnectivityTurnsTheUploaderOffline() {
		// FrameUploader keeps the offline state in a static AtomicBoolean, read here by
		// reflection.
		AtomicBoolean offline = ReflectionHelpers.getStaticField(FrameUploader.class, "offline");
		ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null network first makes the flag true; restoring the original network then makes it
		// false.
		for (NetworkInfo info : new NetworkInfo[] {null, network}) {
			shadowOf(connectivity).setActiveNetworkInfo(info);
			service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(info == null, offline.get());
		}
	}

	/** A frame sooner than 100 ms (the 10 fps start) after the last queued one is dropped; a poll leaves the next video's frames. */
	@Test
	public void tooSoonFrameIsDroppedAndPollKeepsToItsVideo() throws Exception {
		FramesPackageManager manager = new FramesPackageManager();
		manager.newVideoStarted("video", 2, 2, 0);
		manager.newVideoStarted("next", 2, 2, 0);
		// 1000 is queued, 1099 comes 99 ms later and is dropped, and 1100 is 100 ms after 1000 and
		// kept, leaving 2 frames.
		for (long time : new long[] {1000, 1099, 1100}) {
			manager.add(new Frame(new byte[6], time, "video"));
		}
		assertEquals(2, manager.getUploadQueueSize());
		manager.add(new Frame(new byte[6], 1200, "next"));
		// Polling for video returns only its two frames, and the frame from next is still there
		// for the following poll.
		assertEquals(2, manager.poll(7, "video", true).size());
		assertEquals(1, manager.poll(7, "next", true).size());
	}

	/** Recording, cloud on, logged in: frames and fixes reach the stub server for that video, and stopping finishes it. */
	@Test
	public void recordingStreamsToTheServer() throws Exception {
		Api api = new Api(new AQuery(service));
		api.async = false;
		// result can return the user because async is off, so the callback has run before login
		// returns.
		User user = result(cb -> api.login("test1@test.ru", "123", false, null, cb));
		Prefs.putToken(service, user.getToken());
		Prefs.setCloudEnabled(service, true);
		service.startPreview(holder, 0);
		// The first argument the listener received is the Camera opened by startPreview.
		ShadowCamera camera = shadowOf((Camera) args.get(0));
		service.turnGPSOn();
		service.startRecorder(holder);
		// The video's guid is read by reflection so the server can later be asked for this video's
		// public link.
		String guid = ReflectionHelpers.getField(service, "mVideoGuid");
		for (int i = 0; i < 8; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Fixes are one second apart on both the wall clock and the elapsed clock.
			fix.setTime(1000L * i);
			fix.setElapsedRealtimeNanos(1000_000_000L * i);
			simulate(fix);
			// 640 × 480 × 3 / 2 gives 460,800 bytes, 1.5 bytes per pixel of a 640×480 preview.
			camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
			Thread.sleep(250); // well over the frame gap the upload rate sets
		}
		service.stopRecorder();
		JsonNode video = null;
		// Up to 100 rounds of 100 ms, about 10 s, until the server reports the video finished with
		// at least 8 frames.
		for (int i = 0; i < 100 && (video == null || !video.get("finished").asBoolean() || video.get("frames").asInt() < 8); i++) {
			shadowOf(Looper.getMainLooper()).idle(); // the finish call's answer
			Thread.sleep(100);
			PublicVideoResponse link = result(cb -> api.publicAccess(guid, null, cb));
			// The public link is fetched and read as JSON to get the frame count, finished flag
			// and id.
			video = new ObjectMapper().readTree(new URL(link.getPublicUrl()));
		}
		assertEquals(8, video.get("frames").asInt());
		assertTrue(video.get("finished").asBoolean());
		long id = video.get("id").asLong();
		VideoGeopointsResponse points = result(cb -> api.getVideoGeopoints(id, cb));
		// One geopoint per simulated fix is expected, 8 in all.
		assertEquals(8, points.getPoints().size());
	}

	void simulate(Location fix) {
		shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Idling delivers the simulated fix to the service's listener before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The answer of a call made with async false. */
	@SuppressWarnings("unchecked")
	static <T> T result(Consumer<AjaxCallback<T>> call) {
		// A one-element array lets the anonymous callback store the answer; when the callback has
		// not yet run, accept returns and the method gives null.
		Object[] answer = new Object[1];
		call.accept(new AjaxCallback<T>() {
			@Override
			public void callback(String url, T object, AjaxStatus status) {
				answer[0] = object;
			}
		});
		return (T) answer[0];
	}
}
