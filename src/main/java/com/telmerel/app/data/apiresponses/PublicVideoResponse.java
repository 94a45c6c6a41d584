/*
 * Answer of publicAccess: the video's public URL, or an error in the inherited field.
 */
package com.telmerel.app.data.apiresponses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.errors.AuthError;

public class PublicVideoResponse extends ErrorContainer<AuthError> {

	@JsonProperty("public_url")
	private String publicUrl;

	public String getPublicUrl() {
		return publicUrl;
	}
}
