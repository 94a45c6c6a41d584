/*
 * Jackson fills the storage flags and sizes from the server answer and puts any error in the
 * inherited field; the getters only hand the values out.
 */
package com.telmerel.app.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.apiresponses.ErrorContainer;
import com.telmerel.app.data.errors.AuthError;

/**
 * The user's cloud storage.
 */
public class Storage extends ErrorContainer<AuthError> {

	/**
	 * Read straight from the server's "full" flag; nothing here derives it from percentage.
	 */
	@JsonProperty("full")
	private boolean full;
	@JsonProperty("cycle_recording")
	private boolean cycleRecording;
	/** Used share, 0..100. */
	@JsonProperty("percentage")
	private int percentage;
	/** In MB. */
	@JsonProperty("storage_total")
	private int storageTotal;

	public boolean isFull() {
		return full;
	}

	public boolean isCycleRecording() {
		return cycleRecording;
	}

	public int getPercentage() {
		return percentage;
	}

	public int getStorageTotal() {
		return storageTotal;
	}
}
