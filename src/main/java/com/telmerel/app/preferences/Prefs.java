/*
 * Static wrappers over the app's default SharedPreferences. Each getter reads one key with its own
 * default, and each setter writes that key with commit(), so the value is on disk when the call
 * returns. Nothing is cached, so every call sees the latest stored value. setCloudEnabled also
 * posts CloudEnabledEvent on the app's event bus.
 */
package com.telmerel.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telmerel.app.MyApplication;
import com.telmerel.app.utils.Utils;

/**
 * The app's settings and session, one SharedPreferences key per value.
 */
public class Prefs {

	/** Recording starts by itself above this speed, in km/h. */
	public static final int SPEED_AUTOSTART_VIDEO = 20;

	/**
	 * These strings are the stored key names, so renaming one loses the value saved under the old
	 * name.
	 */
	private static final String KEY_RECORD_SOUND = "record_sound";
	private static final String KEY_RECORD_GEO = "record_geo";
	private static final String KEY_SPEED_METRICS = "speed_metrics_kmh";
	private static final String KEY_AUTOSTART = "autostart";
	private static final String KEY_CAM_TUTORIAL = "cam_tutorial_finished";
	private static final String KEY_FRIENDS_TUTORIAL = "friends_tutorial_shown";
	private static final String KEY_NAVIGATOR_BETA = "navigator_beta_shown";
	private static final String KEY_CLOUD = "cloud_enabled";
	private static final String KEY_VIDEO_QUALITY = "video_quality";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_NEIGHBOURS = "neighbours_enabled";
	private static final String KEY_SOS = "sos_mode";
	private static final String KEY_BADGE = "current_badge";

	/**
	 * Each call fetches the default preferences for the context; no instance is kept in a field.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// checked.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean isMicRecording(Context context) {
		// The default is true, so sound is recorded until the user turns it off.
		// isLocationRecording uses the same default.
		return getBoolean(context, KEY_RECORD_SOUND, true);
	}

	public static void setMic(Context context, boolean on) {
		putBoolean(context, KEY_RECORD_SOUND, on);
	}

	public static boolean isLocationRecording(Context context) {
		return getBoolean(context, KEY_RECORD_GEO, true);
	}

	public static void setLocationRecord(Context context, boolean on) {
		putBoolean(context, KEY_RECORD_GEO, on);
	}

	/** True while the speed is shown in km/h. */
	public static boolean getSpeedMetricsMPH(Context context) {
		// The key is speed_metrics_kmh with a default of true, so a fresh install gets true.
		// setSpeedMetricsMPH writes the same key, with true meaning km/h.
		return getBoolean(context, KEY_SPEED_METRICS, true);
	}

	public static void setSpeedMetricsMPH(Context context, boolean kmh) {
		putBoolean(context, KEY_SPEED_METRICS, kmh);
	}

	public static boolean autostartEnabled(Context context) {
		return getBoolean(context, KEY_AUTOSTART, true);
	}

	public static boolean isCamTutorialFinished(Context context) {
		return getBoolean(context, KEY_CAM_TUTORIAL, false);
	}

	public static void camTutorialFinished(Context context) {
		putBoolean(context, KEY_CAM_TUTORIAL, true);
	}

	public static boolean isFriendsTutorShown(Context context) {
		return getBoolean(context, KEY_FRIENDS_TUTORIAL, false);
	}

	public static void setFriendsTutorIsShonw(Context context) {
		putBoolean(context, KEY_FRIENDS_TUTORIAL, true);
	}

	public static boolean isNavigatorBetaShowened(Context context) {
		return getBoolean(context, KEY_NAVIGATOR_BETA, false);
	}

	/**
	 * Shares its name with the getter and differs only by the boolean argument; passing false
	 * clears the flag again.
	 */
	public static void isNavigatorBetaShowened(Context context, boolean shown) {
		putBoolean(context, KEY_NAVIGATOR_BETA, shown);
	}

	public static boolean cloudEnabled(Context context) {
		return getBoolean(context, KEY_CLOUD, false);
	}

	public static void setCloudEnabled(Context context, boolean enabled) {
		putBoolean(context, KEY_CLOUD, enabled);
		// Posted after the commit, so a subscriber that reads cloudEnabled gets the new value.
		MyApplication.eventBus.post(new MyApplication.CloudEnabledEvent());
	}

	public static String getVideoQualityString(Context context) {
		// Returns "720p" when no quality has ever been stored.
		return prefs(context).getString(KEY_VIDEO_QUALITY, "720p");
	}

	public static boolean cloudAllowedForCurrentQuality(Context context) {
		// Cloud streaming is allowed unless Utils reports the stored quality string as unsupported
		// for it.
		return !Utils.isResolutionNotSupportedForCloudStreaming(getVideoQualityString(context));
	}

	public static void putToken(Context context, String token) {
		putString(context, KEY_TOKEN, token);
	}

	public static String getToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, null);
	}

	public static boolean isAuthorized(Context context) {
		// A missing (null) token and an empty token both count as logged out, so storing null or
		// "" through putToken logs the user out in this sense.
		return !TextUtils.isEmpty(getToken(context));
	}

	public static void putEmail(Context context, String email) {
		putString(context, KEY_EMAIL, email);
	}

	public static String getEmail(Context context) {
		return prefs(context).getString(KEY_EMAIL, null);
	}

	/** Null until a user name is stored. */
	public static String getUserName(Context context) {
		return prefs(context).getString(KEY_USER_NAME, null);
	}

	public static boolean isNeighboursEnabled(Context context) {
		return getBoolean(context, KEY_NEIGHBOURS, false);
	}

	public static void setNeighboursEnabled(Context context, boolean enabled) {
		putBoolean(context, KEY_NEIGHBOURS, enabled);
	}

	public static boolean isSosMode(Context context) {
		return getBoolean(context, KEY_SOS, false);
	}

	public static void setSosMode(Context context, boolean sos) {
		putBoolean(context, KEY_SOS, sos);
	}

	/** The badge shown to other users, a file name in the app's badges assets. */
	public static String getCurrentBadge(Context context) {
		// Returns car_telmerel.png until a badge is stored; this class has no setter for it.
		return prefs(context).getString(KEY_BADGE, "car_telmerel.png");
	}
}
