// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: authorize grants a token at once and keeps it in the app's preferences.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VKSdk {

	private static final String PREFS = "vk_sdk";
	private static final String KEY_TOKEN = "access_token";
	private static VKSdkListener sListener;
	private static VKAccessToken sToken;

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
		sToken = null;
	}

	/** Restores the token granted before, if any; true when there is one. */
	public static boolean wakeUpSession() {
		String saved = prefs().getString(KEY_TOKEN, null);
		sToken = saved == null ? null : new VKAccessToken(saved);
		return sToken != null;
	}

	public static boolean isLoggedIn() {
		return sToken != null;
	}

	public static void authorize(String... scope) {
		authorize(scope, false, false);
	}

	/** Grants a new token, saves it and hands it to the listener. */
	public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
		sToken = new VKAccessToken(UUID.randomUUID().toString());
		prefs().edit().putString(KEY_TOKEN, sToken.accessToken).apply();
		if (sListener != null) sListener.onReceiveNewToken(sToken);
	}

	private static SharedPreferences prefs() {
		return VKUIHelper.getTopActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
