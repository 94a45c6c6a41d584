/*
 * Launcher screen that adds the camera fragment on first start and tells it when the splash has
 * played. That happens after one second, or on the next main-loop turn after a recreate. The same
 * fragment, found by its tag, also gets back presses. A caching fragment is created on demand and
 * reused across recreations, and callers lock and release rotation through the two orientation
 * methods.
 */
package com.telmerel.app.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.telmerel.app.R;
import com.telmerel.app.fragments.CameraFragment;
import com.telmerel.app.utils.CachingFragment;

/**
 * The launcher activity: hosts the camera screen and shows a splash over it until the preview
 * starts.
 */
public class Main extends DirChoosListenerActivity implements CachingFragment.ICachingFragmentProvider {

	private static final String TAG_CAMERA_FRAGMENT = "camera_fragment";
	private static final String TAG_CACHING_FRAGMENT = "caching_fragment";
	private static final long SPLASH_DURATION = 1000;

	/**
	 * A main-looper handler, so splashPlayed runs on the UI thread, where fragment calls are
	 * allowed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private CachingFragment mCachingFragment;

	private final Runnable mSplashPlayed = new Runnable() {
		@Override
		public void run() {
			CameraFragment fragment = getCameraFragment();
			if (fragment != null) {
				fragment.splashPlayed();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new CameraFragment(), TAG_CAMERA_FRAGMENT)
					.commit();
			mHandler.postDelayed(mSplashPlayed, SPLASH_DURATION);
		} else {
			// Recreated (e.g. rotated): the splash has played already, the new fragment is told so.
			removeViewSplash();
			mHandler.post(mSplashPlayed);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending splashPlayed so it never runs against a destroyed activity.
		mHandler.removeCallbacks(mSplashPlayed);
		super.onDestroy();
	}

	private CameraFragment getCameraFragment() {
		return (CameraFragment) getSupportFragmentManager().findFragmentByTag(TAG_CAMERA_FRAGMENT);
	}

	@Override
	public CachingFragment getCachingFragment() {
		if (mCachingFragment == null) {
			FragmentManager fm = getSupportFragmentManager();
			// Looked up by tag first, so a fragment the manager restored after a recreate is
			// reused. Because commit is asynchronous, the cached field is what stops later calls
			// from adding a second fragment before the first one lands.
			mCachingFragment = (CachingFragment) fm.findFragmentByTag(TAG_CACHING_FRAGMENT);
			if (mCachingFragment == null) {
				mCachingFragment = new CachingFragment();
				fm.beginTransaction().add(mCachingFragment, TAG_CACHING_FRAGMENT).commit();
			}
		}
		return mCachingFragment;
	}

	/**
	 * Removes the splash; the camera screen calls it when the preview starts.
	 */
	public void removeViewSplash() {
		View splash = findViewById(R.id.splash);
		// The null check lets this run twice, once from the recreate path and once from the camera
		// screen, without failing.
		if (splash != null) {
			((ViewGroup) splash.getParent()).removeView(splash);
		}
	}

	/**
	 * Leaves the app.
	 */
	public void back() {
		finish();
	}

	public void enableScreenRotation() {
		// UNSPECIFIED hands the choice of orientation back to the system.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Locks the screen in its current orientation (while recording).
	 */
	public void disableScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	@Override
	public void onBackPressed() {
		CameraFragment fragment = getCameraFragment();
		if (fragment != null) {
			fragment.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
