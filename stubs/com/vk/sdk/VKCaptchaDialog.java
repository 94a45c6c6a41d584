// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: the stand-in asks no captcha, so it only logs.
package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private static final String TAG = "VKCaptchaDialog";
	private final VKError error;

	public VKCaptchaDialog(VKError error) {
		this.error = error;
	}

	public void show() {
		Log.w(TAG, "captcha asked: " + error.errorMessage);
	}
}
