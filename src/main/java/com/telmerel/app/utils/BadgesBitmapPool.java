/*
 * Loads a badge image from the assets on the first request for its name and caches the result, a
 * null included. Later requests for the same name never touch the assets again.
 */
package com.telmerel.app.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Badge images from the app's assets (badges/&lt;name&gt;.png), decoded once and cached. A badge
 * without an image gives null, so ARView draws its default marker.
 */
public class BadgesBitmapPool {
	private static final String TAG = BadgesBitmapPool.class.getCanonicalName();
	private static final String BADGES_FOLDER = "badges/";

	private final AssetManager mAssets;
	private final Map<String, Bitmap> mBadges = new HashMap<>();

	public BadgesBitmapPool(AssetManager assets) {
		mAssets = assets;
	}

	/** The badge's image by its name without ".png", or null when the assets have none. */
	public Bitmap getBitmap(String name) {
		// containsKey rather than a null check on get, so a name cached with a null bitmap is not
		// opened and logged again on every call.
		if (!mBadges.containsKey(name)) {
			Bitmap bitmap = null;
			try (InputStream in = mAssets.open(BADGES_FOLDER + name + ".png")) {
				// decodeStream can also give null for a file it can't decode; that null is cached
				// like a missing file.
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.i(TAG, "no badge image for " + name);
			}
			// A failed open still stores null under the name, which is what makes the miss
			// permanent for this pool.
			mBadges.put(name, bitmap);
		}
		return mBadges.get(name);
	}
}
