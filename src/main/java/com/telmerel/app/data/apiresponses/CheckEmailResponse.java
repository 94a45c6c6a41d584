/*
 * Answer of testEmail: whether the server already knows the address, or an error.
 */
package com.telmerel.app.data.apiresponses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.errors.AuthError;

public class CheckEmailResponse extends ErrorContainer<AuthError> {

	@JsonProperty("exists")
	private boolean exists;

	public boolean isExists() {
		return exists;
	}
}
