/*
 * Static helpers with no state of their own: platform version checks, GPS and running-service
 * queries, ready-made toasts and an alert dialog built from app strings, time and time-zone text,
 * AR marker placement and distance text. Each reads the platform or its arguments on every call.
 */
package com.telmerel.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.telmerel.app.R;
import com.telmerel.app.fragments.AlertDialog;
import com.telmerel.app.services.TelmeRelService;

import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	public static boolean api11() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean api16() {
		return Build.VERSION.SDK_INT >= 16;
	}

	/** Android 4.0.x (API 14 and 15) alone. */
	public static boolean iceCream() {
		return Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15;
	}

	public static boolean hasGps(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getAllProviders lists providers whether enabled or not, so true means the device has
		// GPS, not that it is switched on. A null manager gives false.
		return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean isCurrentCountryRu() {
		// Reads the default locale's country code.
		return "RU".equalsIgnoreCase(Locale.getDefault().getCountry());
	}

	public static Toast getSpeedLimitToast(Context context, SpeedNotificator.OVERSPEED overspeed) {
		// Any value other than OVER_100, null included, picks the 80 text.
		int text = overspeed == SpeedNotificator.OVERSPEED.OVER_100 ? R.string.speed_over_100 : R.string.speed_over_80;
		return Toast.makeText(context, text, Toast.LENGTH_LONG);
	}

	public static Toast getVideoImportanceToast(Context context) {
		return Toast.makeText(context, R.string.video_marked_important, Toast.LENGTH_SHORT);
	}

	public static Toast getRecordStopToast(Context context) {
		return Toast.makeText(context, R.string.record_stopped, Toast.LENGTH_SHORT);
	}

	public static AlertDialog getCloudSyncErrorDialog(Context context) {
		AlertDialog dialog = new AlertDialog();
		dialog.setMessage(context.getString(R.string.cloud_sync_error));
		dialog.setOnOkClickListener(null);
		return dialog;
	}

	/** Cloud streaming takes frames of videos up to 720p. */
	public static boolean isResolutionNotSupportedForCloudStreaming(String quality) {
		// Only the exact string "1080p" is refused; any other value, null included, counts as
		// supported.
		return "1080p".equals(quality);
	}

	public static boolean CamServiceIsRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match is on TelmeRelService's
		// full class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TelmeRelService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void log(String text, Object caller) {
		// The debug line is tagged with the caller's simple class name; a null caller throws.
		Log.d(caller.getClass().getSimpleName(), text);
	}

	public static long getTimestampMillis() {
		return System.currentTimeMillis();
	}

	/** Seconds, with milliseconds as the fraction. */
	public static double getTimeStampDouble() {
		// Example: 1400000123456 ms gives 1400000123.456.
		return System.currentTimeMillis() / 1000.0;
	}

	/** The device's offset from UTC, as "UTC+4" or "UTC+5:30". */
	public static String getTimeZone() {
		// getOffset at the current moment includes daylight saving. Example: -12600000 ms is -210
		// minutes, giving "-" and 210 / 60 = 3.
		int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		String zone = String.format(Locale.US, "UTC%s%d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60);
		// -210 % 60 is -30, not 0, so ":30" is added from the absolute value, giving "UTC-3:30". A
		// zero offset gives "UTC+0".
		if (offsetMinutes % 60 != 0) {
			zone += String.format(Locale.US, ":%02d", Math.abs(offsetMinutes) % 60);
		}
		return zone;
	}

	/**
	 * The x on screen of a marker seen at angle degrees from the heading (0..360), in a view of
	 * viewAngle degrees spread over width pixels; infinity on the side where it is out of view.
	 */
	public static Double getARMargin(float angle, int viewAngle, int width) {
		// Maps 0..360 onto -180..180, so 350 degrees becomes -10, just left of the heading.
		float relative = angle > 180 ? angle - 360 : angle;
		// Float division, so a viewAngle of 45 gives 22.5, not 22.
		float half = viewAngle / 2f;
		if (relative > half) {
			return Double.POSITIVE_INFINITY;
		}
		if (relative < -half) {
			return Double.NEGATIVE_INFINITY;
		}
		// Example: viewAngle 60, width 1000, angle 15 gives 500 + 15 / 30 * 500 = 750; angle 350
		// gives 500 - 166.7 = 333.3. Exactly ±half lands on width or 0.
		return (double) (width / 2f + relative / half * width / 2f);
	}

	public static String getFormattedDistance(float meters, Context context) {
		if (meters < 1000) {
			// Under 1000 the meters are truncated, so 999.9 shows as 999; from 1000 the kilometres
			// go to distance_km as a float, so 1500 passes 1.5.
			return context.getString(R.string.distance_m, (int) meters);
		}
		return context.getString(R.string.distance_km, meters / 1000f);
	}
}
