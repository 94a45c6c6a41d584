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

	private static final double EARTH_RADIUS_METERS = 6371000;

	/** Great-circle (haversine) distance in meters between two points given in degrees. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Initial bearing in degrees (0 north, 90 east, 0..360) from the first point to the second. */
	public static float getBearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		return unifyRotationTo360((float) Math.toDegrees(Math.atan2(y, x)));
	}
}
