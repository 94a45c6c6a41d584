// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: keeps the activity on top.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

	private static Activity sTopActivity;

	public static void onCreate(Activity activity) {
		sTopActivity = activity;
	}

	public static void onResume(Activity activity) {
		sTopActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (sTopActivity == activity) sTopActivity = null;
	}

	/** The stand-in opens no login screen, so there is no result to take. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	static Activity getTopActivity() {
		return sTopActivity;
	}
}
