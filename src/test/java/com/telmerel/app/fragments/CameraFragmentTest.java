/*
 * Tests Main's camera screen end to end in Robolectric. Before each test there is one back camera
 * and a created TelmeRelService, whose binder the application returns for bindService. launch()
 * builds Main, fires the preview surface callbacks and runs 1.2 s of looper time; tearDown
 * destroys both. The helpers click views, press dialog buttons, read texts and drawable ids and
 * feed GPS fixes, each followed by looper time so the work they post runs. Prefs written before
 * launch set how the screen starts, for example with the tutorial skipped.
 */
package com.telmerel.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.activities.Main;
import com.telmerel.app.activities.VideosAndSettingsActivity;
import com.telmerel.app.camera.MyCamera;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.route.NeighboursSettingsFragment;
import com.telmerel.app.route.RouteActivity;
import com.telmerel.app.services.TelmeRelService;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's jobs from the launcher: Main as Android starts it, TelmeRelService bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<Main> controller;
	Main main;
	TelmeRelService service;

	@Before
	public void setUp() {
		// A static field, reset so the value a previous test left has no effect.
		MyApplication.autostarted = false;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Intent intent = new Intent(app, TelmeRelService.class);
		// The service is kept in a field so tests can ask it whether it is recording or in the
		// background.
		service = Robolectric.buildService(TelmeRelService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TelmeRelService.class), service.onBind(intent));
	}

	@After
	public void tearDown() {
		// Assumes every test has called launch; a null controller would throw here.
		controller.pause().stop().destroy();
		// The service is ended by calling onDestroy directly.
		service.onDestroy();
	}

	void launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		surface();
		// 1200 ms is twelve 100 ms steps of looper time.
		run(1200);
	}

	/** What Android does when the preview's surface is (re)made. */
	void surface() {
		SurfaceView camera = view(R.id.camera_view);
		SurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// A fixed 640x480 size, whatever the view's own size is.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
		}
	}

	void relaunch() {
		controller.pause().stop().destroy();
		launch();
	}

	void run(long millis) {
		// Advances the looper clock in 100 ms steps without sleeping; a value that isn't a
		// multiple rounds up, so 150 runs two steps, 200 ms.
		for (long i = 0; i < millis; i += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	<T extends View> T view(int id) {
		// The caller's variable type decides the cast, so a mismatch throws at the assignment; a
		// missing view gives null.
		return main.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		// 100 ms of looper time after the click, so whatever the handler posted runs before the
		// test reads the screen.
		run(100);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	int image(int id) {
		// The drawable's source resource id, used to compare button images with R.drawable values.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	int color(int res) {
		// Resolves a colour resource to the int compared with getCurrentTextColor.
		return app.getResources().getColor(res);
	}

	DialogFragment dialog(String tag) {
		// Null when no fragment has the tag, which makes press throw.
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * The fragment's dialog is a platform AlertDialog; the button is one of its BUTTON_ constants.
	 */
	void press(String tag, int button) {
		((android.app.AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
		run(100);
	}

	/**
	 * The speed is in m/s; 25 m/s times 3.6 is 90 km/h, and 35 gives 126.
	 */
	void fix(float speedMetersPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(speedMetersPerSecond);
		run(1000); // the service asks for a fix a second
		// The timestamp is set after the wait, so the fix carries the current elapsed time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the listeners registered on the LocationManager.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		run(100);
	}

	@Test
	public void opensWithThePreviewAndATickingClock() throws Exception {
		launch();
		// The splash view is absent from the hierarchy, not just hidden.
		assertNull(view(R.id.splash));
		assertEquals(View.GONE, view(R.id.waiting_screen).getVisibility());
		assertTrue(MyCamera.video_width > 0);
		// With one camera the switch button is gone.
		assertEquals(View.GONE, view(R.id.btn_camera_change).getVisibility());
		String time = text(R.id.camera_time);
		// A real sleep and looper time both pass, so the text changes whether the clock reads wall
		// time or the looper's clock.
		Thread.sleep(1000);
		run(1000);
		assertNotEquals(time, text(R.id.camera_time));
		// Holds the old screen's clock view so it can be read after the relaunch.
		TextView clock = view(R.id.camera_time);
		relaunch();
		time = clock.getText().toString();
		Thread.sleep(1000);
		run(1000);
		assertEquals(time, clock.getText().toString()); // the old screen's clock has stopped
	}

	@Test
	public void tutorialBlocksRecordingOnceThenRecordBlinksMarksAndStops() {
		launch();
		click(R.id.btn_camera_record);
		// The first tap on record opens the tutorial instead of recording.
		assertFalse(service.isRecording());
		int steps = 0;
		// Taps the OK button of each tutorial dialog until none is left, stopping at 20 so a
		// tutorial that never ends fails instead of hanging; exactly seven are expected.
		for (View ok; (ok = view(android.R.id.button1)) != null && steps < 20; steps++) {
			ok.performClick();
			run(100);
		}
		assertEquals(7, steps);

		click(R.id.btn_camera_record);
		assertTrue(service.isRecording());
		int image = image(R.id.btn_camera_record);
		run(1000);
		// After a second of looper time the record button shows another image, which is the
		// blinking.
		assertNotEquals(image, image(R.id.btn_camera_record));
		View preview = view(R.id.camera_view);
		// Two taps on the preview, at t and t + 100 ms, each 50 ms long, make a double tap that
		// marks the video.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			preview.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
			preview.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		assertEquals(app.getString(R.string.video_marked_important), ShadowToast.getTextOfLatestToast());
		click(R.id.btn_camera_record);
		assertFalse(service.isRecording());
		assertEquals(app.getString(R.string.record_stopped), ShadowToast.getTextOfLatestToast());

		relaunch();
		// After the relaunch no tutorial dialog appears, so it is shown only once.
		assertNull(view(android.R.id.button1));
	}

	@Test
	public void micAndGeoButtonsFlipTheirSettingAndSurviveARestart() {
		Prefs.camTutorialFinished(app);
		// Neighbours enabled, so the test can check that turning geo off turns them off as well.
		Prefs.setNeighboursEnabled(app, true);
		launch();
		click(R.id.btn_mic);
		click(R.id.btn_geo);
		// The single geo tap has cleared location recording and neighbours together; the mic tap
		// has cleared mic recording.
		assertFalse(Prefs.isMicRecording(app) || Prefs.isLocationRecording(app) || Prefs.isNeighboursEnabled(app));
		assertFalse(service.gpsAvaliable());
		assertEquals(View.INVISIBLE, view(R.id.speed_value).getVisibility());
		assertFalse(view(R.id.imageViewNeighbours).isEnabled());
		// The disabled neighbours button is at 0.7 alpha, within 0.01.
		assertEquals(0.7f, view(R.id.imageViewNeighbours).getAlpha(), 0.01);
		relaunch();
		// The off images after the relaunch show the settings were stored, not just shown.
		assertEquals(R.drawable.btn_mic_off, image(R.id.btn_mic));
		assertEquals(R.drawable.btn_geo_off, image(R.id.btn_geo));
	}

	@Test
	public void speedShowsInTheChosenUnitColouredAndStartsRecordingOnce() {
		Locale locale = Locale.getDefault();
		// Restored in finally, so later tests keep the original default locale.
		Locale.setDefault(new Locale("ru", "RU"));
		try {
			Prefs.camTutorialFinished(app);
			launch();
			// A dash stands in for the speed until the first fix.
			assertEquals("- km/h", text(R.id.speed_value));
			fix(25); // 90 km/h
			assertTrue(service.isRecording());
			assertTrue(ShadowToast.showedToast(app.getString(R.string.recorder_autostartded)));
			// 90 km/h is in the 80..99 band, so the latest toast is the 80 warning, coming after
			// the autostart toast.
			assertEquals(app.getString(R.string.speed_over_80), ShadowToast.getTextOfLatestToast());
			assertEquals("90 km/h", text(R.id.speed_value));
			assertEquals(color(R.color.speed_warning), ((TextView) view(R.id.speed_value)).getCurrentTextColor());
			click(R.id.speed_value);
			// Tapping the speed switches units: 90 / 1.609 is about 55.9, shown as 56.
			assertEquals("56 mph", text(R.id.speed_value));
			// A manual stop; the faster fix that follows must not start recording again.
			click(R.id.btn_camera_record);
			fix(35); // 126 km/h
			assertFalse(service.isRecording());
			// At 126, over 100, the text takes the alert colour.
			assertEquals(color(R.color.speed_alert), ((TextView) view(R.id.speed_value)).getCurrentTextColor());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void cloudWidgetLogsInThenShowsTheServersStorageAndToggles() throws Exception {
		Prefs.camTutorialFinished(app);
		launch();
		// Shows "Off" before any login.
		assertEquals("Off", text(R.id.cloud_value));
		click(R.id.cloud_progress);
		View login = dialog(LoginDialog.TAG).getDialog().getWindow().getDecorView();
		((TextView) login.findViewById(R.id.login_email)).setText("test1@test.ru");
		((TextView) login.findViewById(R.id.login_password)).setText("123");
		login.findViewById(R.id.login_button).performClick();
		// Polls up to 200 rounds, each a 20 ms real sleep plus 100 ms of looper time, while the
		// server's answer comes back; the server reports 20 GB.
		for (int i = 0; i < 200 && !"20 GB".equals(text(R.id.cloud_value)); i++) {
			Thread.sleep(20);
			run(100);
		}
		assertEquals("20 GB", text(R.id.cloud_value));
		assertTrue(Prefs.cloudEnabled(app));
		// A second tap turns the cloud off without asking to log in again.
		click(R.id.cloud_progress);
		assertEquals("Off", text(R.id.cloud_value));
	}

	@Test
	public void menuStopsRecordingWhichRestartsOnReturn() {
		Prefs.camTutorialFinished(app);
		launch();
		click(R.id.btn_camera_record);
		// Opening the menu stops recording and starts VideosAndSettingsActivity.
		click(R.id.main_menu);
		assertFalse(service.isRecording());
		assertEquals(VideosAndSettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Pause and stop without destroy put the service in the background.
		controller.pause().stop();
		assertTrue(service.isBackground());
		controller.start().resume();
		// A return brings a new preview surface, which recording needs in order to restart.
		surface();
		run(100);
		assertTrue(service.isRecording());
		assertFalse(service.isBackground());
	}

	@Test
	public void buttonsTappedBeforeTheServiceConnects() {
		Prefs.camTutorialFinished(app);
		// Binding this component fails, so the service never connects while the buttons are
		// tapped.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TelmeRelService.class));
		launch();
		click(R.id.btn_camera_record);
		click(R.id.btn_camera_change);
		click(R.id.btn_geo);
		click(R.id.main_menu);
		// The geo tap still clears the setting and the menu still starts an activity with no
		// service behind the screen.
		assertFalse(Prefs.isLocationRecording(app));
		assertNotNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void routeAndNeighboursButtonsShowTheirIntroOnce() {
		Prefs.camTutorialFinished(app);
		launch();
		click(R.id.imageViewRouteButton);
		// The first route tap shows the beta dialog, whose positive button opens RouteActivity;
		// the second tap opens it directly.
		press("dialog_navigator_in_beta_dealog", android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(RouteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(R.id.imageViewRouteButton);
		assertEquals(RouteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		click(R.id.imageViewNeighbours);
		// With no token stored, accepting the neighbours intro leads to the login dialog.
		press("friends_dialog", android.app.AlertDialog.BUTTON_POSITIVE);
		assertNotNull(dialog(LoginDialog.TAG));
	}

	@Test
	public void neighboursPanelSwitchesTheModeAndSos() {
		Prefs.camTutorialFinished(app);
		// The intro already shown and a token stored, so the first tap opens the panel directly.
		Prefs.setFriendsTutorIsShonw(app);
		Prefs.putToken(app, "token");
		launch();
		click(R.id.imageViewNeighbours);
		// The panel is a child fragment of the fragment tagged "camera_fragment".
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("camera_fragment")
				.getChildFragmentManager().findFragmentByTag(NeighboursSettingsFragment.TAG));
		click(R.id.switchNeighbours);
		// Turning neighbours on, then SOS, then neighbours off gives the place, SOS and disabled
		// icons in turn.
		assertEquals(R.drawable.ic_action_place, image(R.id.imageViewNeighbours));
		click(R.id.switchSos);
		assertEquals(R.drawable.ic_action_place_sos, image(R.id.imageViewNeighbours));
		click(R.id.switchNeighbours);
		assertEquals(R.drawable.ic_action_place_disabled, image(R.id.imageViewNeighbours));
	}

	@Test
	public void backWhileRecordingAsksAndNoStopsTheServiceAndLeaves() {
		Prefs.camTutorialFinished(app);
		launch();
		click(R.id.btn_camera_record);
		main.onBackPressed();
		run(100);
		// The negative button keeps recording and leaves the screen open.
		press("dialog_back_pressed", android.app.AlertDialog.BUTTON_NEGATIVE);
		assertTrue(service.isRecording() && !main.isFinishing());
		main.onBackPressed();
		run(100);
		// The neutral button stops recording, finishes the activity and stops the service, which
		// the application records as a stopped service.
		press("dialog_back_pressed", android.app.AlertDialog.BUTTON_NEUTRAL);
		assertFalse(service.isRecording());
		assertTrue(main.isFinishing());
		assertEquals(TelmeRelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void lightSensorSwitchesNightAndDay() {
		ShadowBuild.setManufacturer("samsung"); // a light limit of 40
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);
		Prefs.camTutorialFinished(app);
		launch();
		for (float lux : new float[] {10, 100}) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build());
			// Each reading gets 1.6 s of looper time before the colour is read.
			run(1600);
			// 10 lux is under the limit of 40 and gives the night colour; 100 gives white.
			int expected = lux < 40 ? R.color.speed_default_night : android.R.color.white;
			assertEquals(color(expected), ((TextView) view(R.id.speed_value)).getCurrentTextColor());
		}
	}

	@Test
	public void cameraButtonSwitchesBetweenTwoCameras() {
		// A second camera, so the switch button is shown and moves the preview to camera 1.
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		Prefs.camTutorialFinished(app);
		launch();
		click(R.id.btn_camera_change);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}
}
