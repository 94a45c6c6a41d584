// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: a wall post that is answered at once.
package com.vk.sdk.api;

import android.util.Log;

import com.vk.sdk.VKSdk;

public class VKRequest {

	private static final String TAG = "VKRequest";
	/** VK's API code for a call without a valid session. */
	private static final int AUTHORIZATION_FAILED = 5;
	private final VKParameters params;

	VKRequest(VKParameters params) {
		this.params = params;
	}

	public void executeWithListener(VKRequestListener listener) {
		if (!VKSdk.isLoggedIn()) {
			VKError error = new VKError(AUTHORIZATION_FAILED, "not logged in");
			error.apiError = new VKError(AUTHORIZATION_FAILED, "User authorization failed");
			listener.onError(error);
			return;
		}
		String message = String.valueOf(params.get("message"));
		VKApi.WALL_POSTS.add(message);
		Log.i(TAG, "wall post: " + message);
		listener.onComplete(new VKResponse());
	}

	public static abstract class VKRequestListener {
		public abstract void onComplete(VKResponse response);

		public abstract void onError(VKError error);
	}
}
