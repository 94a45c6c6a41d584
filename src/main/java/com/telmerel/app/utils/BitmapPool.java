/*
 * Keeps a list of ARGB_8888 bitmaps sized by ARView's marker constants. The list only grows, and
 * getBitmap grows it on demand.
 */
package com.telmerel.app.utils;

import android.graphics.Bitmap;

import com.telmerel.app.route.ARView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reusable ARView marker bitmaps (ORIGIN_MARKER_WIDTH x ORIGIN_MARKER_HEIGHT), kept across
 * redraws so drawing does not allocate a bitmap per marker.
 */
public class BitmapPool {

	private final List<Bitmap> mBitmaps = new ArrayList<>();

	/** Makes sure the pool holds at least n bitmaps. */
	public void needNBitmaps(int n) {
		while (mBitmaps.size() < n) {
			// Bitmaps are added at the end until the size reaches n; n at or below the current
			// size adds nothing.
			mBitmaps.add(Bitmap.createBitmap((int) ARView.ORIGIN_MARKER_WIDTH, (int) ARView.ORIGIN_MARKER_HEIGHT, Bitmap.Config.ARGB_8888));
		}
	}

	/** The i-th bitmap; the pool grows when the marker list grew since needNBitmaps. */
	public Bitmap getBitmap(int i) {
		// Makes index i exist first; e.g. i = 4 on a pool of 3 adds two bitmaps. A negative i adds
		// nothing and get throws.
		needNBitmaps(i + 1);
		return mBitmaps.get(i);
	}
}
