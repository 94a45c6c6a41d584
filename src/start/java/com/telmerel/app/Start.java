/*
 * Registers TelmeRelService's binder before Main is built, so the binding Main asks for during
 * setup succeeds. The surface callbacks fire only after setup, once the SurfaceView exists and the
 * app's callbacks are on its holder. The printout lists each visible view, indented by depth, with
 * its id name, text, image resource and disabled state, and then the latest toast text.
 */
package com.telmerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.app.activities.Main;
import com.telmerel.app.services.TelmeRelService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Robolectric is the app's host here, and this driver does Android's part alone:
 * it gives the device a camera, launches Main as Android does, binds TelmeRelService when the screen asks for it, gives
 * the camera view its surface, runs the main looper for a few seconds and prints what the
 * camera screen shows. The stub API server is started by the build (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// the device: one back camera
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TelmeRelService.class);
		// The service is created directly and onBind is called on it, so Main is handed this
		// instance's binder.
		IBinder binder = Robolectric.buildService(TelmeRelService.class, intent).create().get().onBind(intent);
		// From here on, a bindService with this intent connects to the given component and binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TelmeRelService.class), binder);

		// setup() takes the activity through create, start and resume and makes it visible.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SurfaceView camera = main.findViewById(R.id.camera_view);
		SurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
		// Only the callbacks the app added to the holder are called; each gets surfaceCreated
		// before surfaceChanged, the order Android uses.
		for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// The view's own size is passed.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, camera.getWidth(), camera.getHeight());
		}
		// 150 rounds of 20 ms give about three seconds of looper time.
		for (int i = 0; i < 150; i++) {
			// The real sleep gives other threads time to post their results before the looper is
			// idled.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		System.out.println("=== camera screen ===");
		print(main.getWindow().getDecorView(), "");
		System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view, String indent) {
		// INVISIBLE and GONE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Ids at or below 0x7f000000 are printed without a name.
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Only drawables with a positive source resource id get an image name.
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			if (res > 0) {
				line.append(" image=").append(view.getResources().getResourceEntryName(res));
			}
		}
		if (!view.isEnabled()) {
			line.append(" (disabled)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each level of children is indented two spaces more than its parent.
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
