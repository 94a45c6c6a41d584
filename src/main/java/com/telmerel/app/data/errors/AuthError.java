/*
 * Jackson fills these two fields from the server's JSON error object, and any other property in
 * that object is skipped instead of failing the parse.
 */
package com.telmerel.app.data.errors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error object the server answers with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthError {

	@JsonProperty("code")
	private int code;
	@JsonProperty("message")
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Only the message is printed, so an error without a message prints as null.
		return message;
	}
}
