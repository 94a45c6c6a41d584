/*
 * Base of the server answers: Jackson puts the "error" object into error and skips unknown fields.
 */
package com.telmerel.app.data.apiresponses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.errors.AuthError;

/**
 * A server answer that may carry an error object instead of its data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorContainer<E> {

	@JsonProperty("error")
	private E error;

	public E getError() {
		return error;
	}

	/** The class the error object is read into. */
	@JsonIgnore
	public Class getErrorClass() {
		// Always AuthError.class, whatever E a subclass names.
		return AuthError.class;
	}
}
