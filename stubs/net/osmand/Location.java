// Replacement for the OsmAnd library's Location, which no registry serves: a position fix with
// the members this app calls.
package net.osmand;

public class Location {

	private final String provider;
	private double latitude;
	private double longitude;

	public Location(String provider, double latitude, double longitude) {
		this.provider = provider;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "Location[" + provider + " " + latitude + "," + longitude + "]";
	}
}
