/*
 * Records usage events only as info-level log lines under the "Statistics" tag, with the event
 * text appended to a fixed prefix.
 */
package com.telmerel.app.utils;

import android.util.Log;

/**
 * The app's usage events, written to the log.
 */
public class Statistics {

	private static final String TAG = "Statistics";

	public static void onButtonClicked(String button) {
		Log.i(TAG, "button clicked: " + button);
	}

	public static void uploaderEvent(String event) {
		Log.i(TAG, "uploader event: " + event);
	}
}
