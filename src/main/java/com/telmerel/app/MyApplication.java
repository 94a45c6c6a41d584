/*
 * Holds the pieces every screen shares for the whole process: a Guava EventBus with the event
 * types nested below, the app context and version name set in onCreate, and routing and location
 * helpers built on first request. Screens post one of the nested event objects on eventBus and
 * subscribers pick it up by its type; the empty ones carry no data. getAppContext returns null
 * until onCreate has run.
 */
package com.telmerel.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.eventbus.EventBus;
import com.telmerel.app.route.COROsmAndLocationProvider;
import com.telmerel.app.route.CORRoutingHelper;
import com.telmerel.app.route.Marker;

import java.util.List;

public class MyApplication extends Application {

	/**
	 * One bus for the whole process; Guava calls each subscriber on the thread that posts.
	 */
	public static EventBus eventBus = new EventBus();

	public static String version;

	/**
	 * Set once recording was started by speed, so autostart fires at most once per process.
	 */
	public static boolean autostarted = false;

	private static Context sAppContext;

	private CORRoutingHelper mRoutingHelper;
	private COROsmAndLocationProvider mLocationProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		sAppContext = getApplicationContext();
		if (version == null) {
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// When the package manager cannot find this package, screens get "unknown" instead
				// of null.
				version = "unknown";
			}
		}
	}

	public static Context getAppContext() {
		return sAppContext;
	}

	/**
	 * Synchronized so that two threads asking at once get the same helper rather than two;
	 * getLocationProvider works the same way.
	 */
	public synchronized CORRoutingHelper getRoutingHelper() {
		if (mRoutingHelper == null) {
			mRoutingHelper = new CORRoutingHelper(this);
		}
		return mRoutingHelper;
	}

	public synchronized COROsmAndLocationProvider getLocationProvider() {
		if (mLocationProvider == null) {
			mLocationProvider = new COROsmAndLocationProvider(this);
		}
		return mLocationProvider;
	}

	public static class AccountChangedEvent {
	}

	public static class CloudEnabledEvent {
	}

	public static class RouteFinishedEvent {
	}

	public static class RouteFragmentClickedEvent {
	}

	public static class RouteCreatedEvent {
	}

	public static class FeatureAvailabilityUpdated {
	}

	public static class SosModeChanged {
	}

	public static class NeighboursSwitcherClicked {
		private final boolean newVal;

		public NeighboursSwitcherClicked(boolean newVal) {
			this.newVal = newVal;
		}

		public boolean getNewVal() {
			return newVal;
		}
	}

	public static class ARAngleEvent {
		private final List<Marker> markers;

		public ARAngleEvent(List<Marker> markers) {
			this.markers = markers;
		}

		public List<Marker> getMarkers() {
			return markers;
		}
	}
}
