/*
 * Shares a video link to the user's VK wall. onCreate reads the video id from the intent and
 * initializes the VK SDK with sdkListener, and posts at once if a saved session wakes up. Without
 * a session, onResume starts login, and the listener calls post when a token arrives. post asks
 * the app's Api for the video's public URL and posts it to the wall with a localized prefix.
 * Success or any failure other than API error code 5 shows a toast and closes the activity, while
 * code 5 starts authorization again.
 */
package com.telmerel.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.R;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.apiresponses.PublicVideoResponse;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class VKShare extends FragmentActivity {
    /**
     * Intent extra key read in onCreate; if the extra is missing, uid stays null and is passed
     * unchanged to publicAccess.
     */
    public final static String EXTRA_UUID = "uuid";
    private String uid;
    /**
     * Scope used by every authorize call in this class; only wall access is asked for.
     */
    private static final String[] sMyScope = new String[] {
            "wall",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_login);

        Intent intent = getIntent();
        if(intent!=null){
            if(intent.hasExtra(EXTRA_UUID)){
                uid = intent.getStringExtra(EXTRA_UUID);
            }
        }

        VKUIHelper.onCreate(this);
        VKSdk.initialize(sdkListener, "4389667");
        // A restored session posts right away; otherwise posting waits for a token delivered to
        // sdkListener.
        if (VKSdk.wakeUpSession()) {
            post();
        }
    }

    private void showLogin(){
        VKSdk.authorize(sMyScope, true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        // Runs on every resume, so login is offered again whenever the activity returns without a
        // session.
        if(!VKSdk.isLoggedIn())
            showLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handed to the SDK first so it can take in a token; if there is still no
        // session afterwards, the activity closes instead of prompting again in onResume.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        if(!VKSdk.isLoggedIn())
            finish();
    }

    private void post(){
        Api api = new Api(new AQuery(VKShare.this));
        AjaxCallback ajaxCallback = new AjaxCallback<PublicVideoResponse>(){
            @Override
            public void callback(String url, PublicVideoResponse object, AjaxStatus status) {
                // A null response or an empty public URL counts as failure and ends the activity.
                if(object!=null && !TextUtils.isEmpty(object.getPublicUrl())) {
                    VKParameters params = new VKParameters();
                    // The message is the localized prefix, one space, then the URL, e.g. prefix
                    // plus " " plus the returned public link.
                    params.put("message", getString(R.string.video_from_telmerel) + " " + object.getPublicUrl());
                    VKRequest request = VKApi.wall().post(params);
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            Toast.makeText(VKShare.this, R.string.video_succesfully_posted, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        @Override
                        public void onError(VKError error) {
                            if(error.apiError!=null) {
                                int code = error.apiError.errorCode;
                                switch(code){
                                    // Code 5 triggers fresh authorization and leaves the activity
                                    // open; a new token reaches onReceiveNewToken, which calls
                                    // post again from the start.
                                    case 5:
                                        VKSdk.authorize(sMyScope);
                                        break;
                                    default:
                                        Toast.makeText(VKShare.this, R.string.error_while_posting, Toast.LENGTH_SHORT).show();
                                        finish();
                                        break;
                                }
                            } else {
                                Toast.makeText(VKShare.this, R.string.error_while_posting, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                } else {
                    Toast.makeText(VKShare.this, R.string.error_while_posting, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
        // The Ajax callback above runs when this request completes; the second argument is passed
        // as null.
        api.publicAccess(uid, null, ajaxCallback);
    }

    /**
     * Routes SDK auth events: each token event restarts post, and captcha and expiry are handled
     * without closing the activity.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // Only shows the SDK's message; the activity stays open behind the dialog.
            new AlertDialog.Builder(VKShare.this)
                    .setMessage(authorizationError.errorMessage)
                    .show();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            post();
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            post();
        }
    };

}
