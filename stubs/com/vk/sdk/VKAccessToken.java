// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: a token the stand-in grants.
package com.vk.sdk;

public class VKAccessToken {

	public final String accessToken;

	public VKAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
