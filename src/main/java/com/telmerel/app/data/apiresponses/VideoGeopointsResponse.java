/*
 * Answer of getVideoGeopoints: the video's location points read into GeoPoint objects, or an
 * error.
 */
package com.telmerel.app.data.apiresponses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.errors.AuthError;

import java.util.List;

public class VideoGeopointsResponse extends ErrorContainer<AuthError> {

	@JsonProperty("points")
	private List<GeoPoint> points;

	public List<GeoPoint> getPoints() {
		return points;
	}
}
