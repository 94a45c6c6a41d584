// Replacement for the OsmAnd library's MapUtils, which no registry serves: the map helpers this
// app calls.
package net.osmand.util;

public class MapUtils {

	/** A latitude and longitude in degrees. */
	public static class Point {
		private final double latitude;
		private final double longitude;

		public Point(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}

	/** Brings an angle in degrees into 0 (inclusive) to 360 (exclusive). */
	public static float unifyRotationTo360(float rotate) {
		while (rotate < 0) {
			rotate += 360;
		}
		while (rotate >= 360) {
			rotate -= 360;
		}
		return rotate;
	}
}
