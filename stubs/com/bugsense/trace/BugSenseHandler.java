// Stand-in for the BugSense crash-reporting library, which no registry serves: it only logs.
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";

	public static void sendException(Exception e) {
		Log.e(TAG, "exception reported", e);
	}
}
