package com.telmerel.app.data;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One location fix of a video, as it is sent to the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoPoint {

	@JsonProperty("latitude")
	private double latitude;
	@JsonProperty("longitude")
	private double longitude;
	@JsonProperty("altitude")
	private double altitude;
	@JsonProperty("speed")
	private float speed;
	@JsonProperty("bearing")
	private float bearing;
	@JsonProperty("accuracy")
	private float accuracy;
	/** Milliseconds since the epoch. */
	@JsonProperty("timestamp")
	private long timestamp;
	@JsonProperty("time_zone")
	private String timeZone;
	@JsonProperty("video_guid")
	private String videoGuid;
	@JsonProperty("orientation")
	private int orientation;

	GeoPoint() {
	}

	public GeoPoint(Location location, String timeZone, String videoGuid, int orientation) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		speed = location.getSpeed();
		bearing = location.getBearing();
		accuracy = location.getAccuracy();
		timestamp = location.getTime();
		this.timeZone = timeZone;
		this.videoGuid = videoGuid;
		this.orientation = orientation;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** Takes a UTC time as "yyyy-MM-dd HH:mm:ss". Not for Jackson, which reads "timestamp" in ms. */
	@JsonIgnore
	public void setTimestamp(String time) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		timestamp = format.parse(time).getTime();
	}

	public void setLongTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
