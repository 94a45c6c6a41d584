/*
 * An IOException subtype that wraps its cause, so code catching IOException also catches it.
 */
package com.telmerel.app.utils;

import java.io.IOException;

/**
 * Thrown when there is no memory left to prepare a frame for upload.
 */
public class OutOfMemoryOException extends IOException {

	public OutOfMemoryOException(Throwable cause) {
		super(cause);
	}
}
