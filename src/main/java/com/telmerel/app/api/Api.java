package com.telmerel.app.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.JustResponse;
import com.telmerel.app.data.Storage;
import com.telmerel.app.data.User;
import com.telmerel.app.data.apiresponses.ChangePasswordResponse;
import com.telmerel.app.data.apiresponses.CheckEmailResponse;
import com.telmerel.app.data.apiresponses.PublicVideoResponse;
import com.telmerel.app.data.apiresponses.VideoGeopointsResponse;
import com.telmerel.app.data.ar.Neighbours;
import com.telmerel.app.services.FramesPackageManager;

import java.io.IOException;
import java.util.List;

// SKELETON: the signatures the callers use; filled in by the server-API work.
public class Api {

	public boolean async = true;

	public Api(AQuery aq) {
	}

	public void setConnectTimeout(int millis) {
	}

	public void login(String email, String password, boolean remember, Object progress, AjaxCallback<User> cb) {
	}

	public void register(String email, String password, String password2, Object progress, AjaxCallback<User> cb) {
	}

	public void changePassword(String oldPassword, String newPassword, String newPassword2, Object progress, AjaxCallback<ChangePasswordResponse> cb) {
	}

	public void publicAccess(String uuid, Object progress, AjaxCallback<PublicVideoResponse> cb) {
	}

	public void ping(AjaxCallback<JustResponse> cb) {
	}

	public void delete(AjaxCallback<User> cb) {
	}

	public void testEmail(String email, AjaxCallback<CheckEmailResponse> cb) {
	}

	public void getUser(AjaxCallback<User> cb) {
	}

	public void getStorage(AjaxCallback<Storage> cb) {
	}

	public void getVideoGeopoints(long videoId, AjaxCallback<VideoGeopointsResponse> cb) {
	}

	public void videoFinished(String guid, AjaxCallback<JustResponse> cb) {
	}

	public void logout(AjaxCallback<JustResponse> cb) {
	}

	public void saveFrameSocket(List<Frame> frames, String timeZone, String geoPointsJson, String networksJson,
			String guid, FramesPackageManager.VideoInfo videoInfo) throws IOException {
	}

	public Neighbours reportGeoPosition(String email, double latitude, double longitude, String userName, String badge) {
		return null;
	}

	public static boolean handleErrorWithToast(Context context, AjaxStatus status, Object error) {
		return false;
	}
}
