/*
 * A fragment that asks to be retained and keeps a string-keyed map of arbitrary objects, so an
 * activity can store objects in it and read them back after being recreated.
 */
package com.telmerel.app.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A view-less fragment kept across configuration changes; it holds objects that are costly to
 * rebuild (the ARView bitmap pools) under a key.
 */
public class CachingFragment extends Fragment {

	/**
	 * An activity that hands out its caching fragment.
	 */
	public interface ICachingFragmentProvider {
		CachingFragment getCachingFragment();
	}

	private final Map<String, Object> mCache = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance is what keeps mCache alive when the activity is recreated.
		setRetainInstance(true);
	}

	/**
	 * Gives null for a key never stored; callers cast the result themselves.
	 */
	public Object getCachedItem(String key) {
		return mCache.get(key);
	}

	public void putObjectToCache(String key, Object object) {
		// A second put under the same key replaces the first object.
		mCache.put(key, object);
	}
}
