/*
 * Keeps one list of AR markers that several callers share. The NeighboursLoader rebuilds the list,
 * and in following mode the location and compass listeners rewrite each marker's distance and
 * angle from the latest fix and heading. The AngleHandler is given the same list and pushes it to
 * the screen while it is enabled. The loader is recreated only when the user changes, and the turn
 * methods start and stop it.
 */
package com.telmerel.app.route;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.telmerel.app.MyApplication;
import com.telmerel.app.preferences.Prefs;

import net.osmand.Location;
import net.osmand.util.MapUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the AR markers and keeps them up to date: the neighbours loader fills them, following mode
 * (GPS fixes, the compass and the AngleHandler) keeps their distance and angle as the device moves
 * and turns. No route engine is part of the app, so there is never a calculated route.
 */
public class CORRoutingHelper {
	private static final String TAG = CORRoutingHelper.class.getCanonicalName();
	/**
	 * The minimum time between GPS fixes asked of LocationManager; the distance filter is 0.
	 */
	private static final long LOCATION_INTERVAL_MILLIS = 1000;

	private final MyApplication mApplication;
	/** Rebuilt on the loader thread while ARView draws it, so a copy-on-write list. */
	private final List<Marker> mArMarkers = new CopyOnWriteArrayList<>();
	private NeighboursLoader mNeighboursLoader;
	private String mLoaderEmail;
	private String mLoaderUserName;

	private AngleHandler mAngleHandler;
	private boolean mFollowing;
	/**
	 * Written by the location listener and read by the compass callback and getLastFixedLocation,
	 * which need not run on the same thread, hence volatile.
	 */
	private volatile Location mLastFixedLocation;
	/** The camera's azimuth from the compass, degrees from north. */
	private volatile float mHeading;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			// Only the provider, latitude and longitude are kept; the fix's altitude, speed and
			// bearing are dropped.
			mLastFixedLocation = new Location(location.getProvider(), location.getLatitude(), location.getLongitude());
			recalculateAnglesWithLastPosition(mArMarkers);
		}
	};

	private final COROsmAndLocationProvider.OsmAndCompassListener mCompassListener = new COROsmAndLocationProvider.OsmAndCompassListener() {
		@Override
		public void updateCompassValue(float value) {
			mHeading = value;
			recalculateAnglesWithLastPosition(mArMarkers);
		}
	};

	public CORRoutingHelper(MyApplication application) {
		mApplication = application;
	}

	public List<Marker> getArMarkers() {
		return mArMarkers;
	}

	/** Makes the loader for this user; a loader for another user is replaced, keeping it running if it ran. */
	public synchronized void initNeighboursLoader(String email, String userName) {
		// Objects.equals treats two null emails or two null names as equal, so repeated calls for
		// the same user keep the current loader.
		if (mNeighboursLoader != null && Objects.equals(email, mLoaderEmail) && Objects.equals(userName, mLoaderUserName)) {
			return;
		}
		boolean wasRunning = false;
		if (mNeighboursLoader != null) {
			// The old loader's running state is read first so the new loader can be started to
			// match; then the old one is cancelled.
			wasRunning = mNeighboursLoader.isRunning();
			mNeighboursLoader.cancelAllUpdates();
		}
		mNeighboursLoader = new NeighboursLoader(this, mApplication, email, userName);
		mLoaderEmail = email;
		mLoaderUserName = userName;
		if (wasRunning) {
			mNeighboursLoader.startUpdates();
		}
	}

	public synchronized void turnNeighbourLoaderOn() {
		if (mNeighboursLoader != null) {
			mNeighboursLoader.startUpdates();
		}
	}

	public synchronized void turnNeighbourLoaderOff() {
		if (mNeighboursLoader != null) {
			mNeighboursLoader.cancelAllUpdates();
		}
	}

	/** Stores the mode; switching it off also drops the neighbours' markers. */
	public void setNeighboursModeEnabled(boolean enabled) {
		Prefs.setNeighboursEnabled(mApplication, enabled);
		if (!enabled) {
			// The loader is not stopped here; that takes turnNeighbourLoaderOff.
			clearMarkersExceptDestination();
		}
	}

	public boolean isNeighboursModeEnabled() {
		return Prefs.isNeighboursEnabled(mApplication);
	}

	/**
	 * Following mode: GPS fixes and compass values recalculate the markers, and the AngleHandler
	 * posts them to the screen every 50 ms. Called on the main thread.
	 */
	public void setFollowingMode(boolean on) {
		LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
		COROsmAndLocationProvider locationProvider = mApplication.getLocationProvider();
		if (on) {
			try {
				// Fixes arrive on the main looper whatever thread calls this. Requesting again
				// with the same listener replaces the earlier request instead of adding a second
				// one.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MILLIS, 0,
						mLocationListener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// no GPS provider or no location permission: markers then keep their last values
				Log.i(TAG, "no location updates", e);
			}
			// addCompassListener ignores duplicates, and registering is a no-op when the sensors
			// are already on, so repeated calls with on=true add nothing.
			locationProvider.addCompassListener(mCompassListener);
			locationProvider.registerOrUnregisterCompassListener(true);
		} else {
			locationManager.removeUpdates(mLocationListener);
			locationProvider.removeCompassListener(mCompassListener);
			locationProvider.registerOrUnregisterCompassListener(false);
		}
		// The AngleHandler is touched only when the mode actually changes; it is made once and
		// then reused.
		if (on != mFollowing) {
			if (mAngleHandler == null) {
				mAngleHandler = new AngleHandler(mArMarkers);
			}
			mAngleHandler.setEnabled(on);
			if (!on) {
				// one last event, so the screen shows the markers as they are left
				mAngleHandler.fireEventImmediately();
			}
			mFollowing = on;
		}
	}

	/** Removes every marker but the route's destination. */
	public void clearMarkersExceptDestination() {
		// The literal is compared first, so a marker with a null type is removed without a
		// NullPointerException.
		mArMarkers.removeIf(marker -> !"destination".equals(marker.getType()));
	}

	/**
	 * Sets each marker's distance in meters from the last fix and its angle (0..360) relative to
	 * the heading: 0 straight ahead, clockwise. Without a fix the markers stay as they are.
	 */
	public void recalculateAnglesWithLastPosition(List<Marker> markers) {
		// The volatile fields are read once into locals, so every marker in one pass uses the same
		// fix and heading.
		Location location = mLastFixedLocation;
		if (location == null) {
			return;
		}
		float heading = mHeading;
		for (Marker marker : markers) {
			MapUtils.Point point = marker.getPoint();
			marker.setDistance((float) MapUtils.getDistance(location.getLatitude(), location.getLongitude(),
					point.getLatitude(), point.getLongitude()));
			float bearing = MapUtils.getBearing(location.getLatitude(), location.getLongitude(),
					point.getLatitude(), point.getLongitude());
			// For example, a bearing of 30 and a heading of 350 give -320, which comes out as 40:
			// 40 degrees clockwise of straight ahead.
			marker.getAngleCalculator().setAngleUncompromisingly(MapUtils.unifyRotationTo360(bearing - heading));
		}
	}

	/** The last GPS fix of following mode, null before the first one. */
	public Location getLastFixedLocation() {
		return mLastFixedLocation;
	}

	/** No route engine is part of the app: there is no calculated route. */
	public boolean isRouteCalculated() {
		return false;
	}

	/** The next turn of the calculated route; null, as there is none. */
	public CORRouteCalculationResult.NextDirectionInfo getNextRouteDirectionInfo(CORRouteCalculationResult.NextDirectionInfo info, boolean toSpeak) {
		// Both arguments are ignored.
		return null;
	}
}
