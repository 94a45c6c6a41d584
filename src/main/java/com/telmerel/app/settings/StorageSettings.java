/*
 * Finds or makes the videos folder under the app's external files and reports its usable space in
 * gigabytes; the space query goes through getVideoDir, so it also throws when the folder can't be
 * made.
 */
package com.telmerel.app.settings;

import android.content.Context;

import com.telmerel.app.utils.DirNotCreatedException;

import java.io.File;

/**
 * Where the videos are stored: the folder "videos" in the app's external files.
 */
public class StorageSettings {

	private static final double BYTES_IN_GB = 1024.0 * 1024 * 1024;

	/** The videos folder, made when it is missing. */
	public static File getVideoDir(Context context) throws DirNotCreatedException {
		File dir = new File(context.getExternalFilesDir(null), "videos");
		// mkdirs runs only when no directory exists yet, and the exception is thrown only when
		// that attempt reports failure.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new DirNotCreatedException(dir.getPath());
		}
		return dir;
	}

	/** Free space in GB in the videos folder. */
	public static double getSpaceToStoreVideo(Context context) throws DirNotCreatedException {
		// Example: 5368709120 usable bytes / 1073741824 gives 5.0.
		return getVideoDir(context).getUsableSpace() / BYTES_IN_GB;
	}
}
