/*
 * Builds a new helper on every call, always on the application context, so the helper holds no
 * Activity.
 */
package com.telmerel.app.db;

import android.content.Context;

/**
 * Hands out the app's database helper.
 */
public class DBHelperFactory {

	public static DBHelper GetHelper(Context context) {
		return new DBHelper(context.getApplicationContext());
	}
}
