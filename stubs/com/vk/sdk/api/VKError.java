// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: an error with the API's code.
package com.vk.sdk.api;

public class VKError {

	public VKError apiError;
	public int errorCode;
	public String errorMessage;

	public VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
