/*
 * One other user's name, position and badge, as Jackson reads it from a Neighbours answer; unknown
 * fields are ignored.
 */
package com.telmerel.app.data.ar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Neighbour {

	@JsonProperty("name")
	private String name;
	@JsonProperty("latitude")
	private double latitude;
	@JsonProperty("longitude")
	private double longitude;
	@JsonProperty("badge")
	private String badge;

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getBadge() {
		return badge;
	}

	@Override
	public String toString() {
		// For logs, e.g. name "x" at 52.5, 13.4 gives "x (52.5, 13.4)".
		return name + " (" + latitude + ", " + longitude + ")";
	}
}
