/*
 * A checked exception whose message names the folder path that could not be created.
 */
package com.telmerel.app.utils;

/**
 * Thrown when the folder for videos can't be created.
 */
public class DirNotCreatedException extends Exception {

	public DirNotCreatedException(String dir) {
		super("Can't create directory " + dir);
	}
}
