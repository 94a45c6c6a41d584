/*
 * An immutable pair that Jackson writes as type and timestamp through the annotated fields; it has
 * no getters and no no-argument constructor.
 */
package com.telmerel.app.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of the network the device is on ("wifi", "mobile", "none") at a moment of a video.
 */
public class NetworkState {

	@JsonProperty("type")
	private final String type;
	@JsonProperty("timestamp")
	private final long timestamp;

	public NetworkState(String type, long timestamp) {
		this.type = type;
		this.timestamp = timestamp;
	}
}
