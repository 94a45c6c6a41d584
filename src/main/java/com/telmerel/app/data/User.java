/*
 * Answer of login, register, getUser and delete: the session token and email, or an error in the
 * inherited field.
 */
package com.telmerel.app.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.apiresponses.ErrorContainer;
import com.telmerel.app.data.errors.AuthError;

public class User extends ErrorContainer<AuthError> {

	@JsonProperty("token")
	private String token;
	@JsonProperty("email")
	private String email;

	public String getToken() {
		return token;
	}

	public String getEmail() {
		return email;
	}
}
