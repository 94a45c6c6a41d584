/*
 * Wraps each server endpoint in a method that builds a parameter map and passes it to call. call
 * sends the request asynchronously, or, when async is false, waits in fetch and then calls the
 * callback itself. request sets the server base plus path, the transformer and the timeout on
 * every callback. saveFrameSocket and reportGeoPosition always go through fetch and block the
 * calling thread. handleErrorWithToast lets callbacks turn a failed answer into a toast.
 */
package com.telmerel.app.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telmerel.app.R;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.JustResponse;
import com.telmerel.app.data.Storage;
import com.telmerel.app.data.User;
import com.telmerel.app.data.apiresponses.ChangePasswordResponse;
import com.telmerel.app.data.apiresponses.CheckEmailResponse;
import com.telmerel.app.data.apiresponses.PublicVideoResponse;
import com.telmerel.app.data.apiresponses.VideoGeopointsResponse;
import com.telmerel.app.data.ar.Neighbours;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.services.FramesPackageManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The app's server calls, over AQuery. Answers are JSON read by Jackson into the callback's type;
 * an error HTTP status gives no object. Each request carries the session token Prefs holds.
 */
public class Api {

	private static final String TAG = "Api";

	private static final String TOKEN_HEADER = "X-Auth-Token";

	/**
	 * Unknown fields in an answer are skipped instead of failing the whole parse.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Reads a JSON answer into the requested type; null when it doesn't parse. */
	private static final Transformer JSON = new Transformer() {
		@Override
		public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {
			try {
				return MAPPER.readValue(data, type);
			} catch (IOException e) {
				// Returning null hands the callback a null object, while its status still holds
				// the HTTP code.
				Log.e(TAG, "cannot parse the answer of " + url, e);
				return null;
			}
		}
	};

	/** False makes each call, callback included, finish before it returns. */
	public boolean async = true;

	private final AQuery mAq;
	private final Context mContext;
	private final String mServer;
	/**
	 * Zero or less leaves AQuery's own timeout in place.
	 */
	private int mTimeout;

	public Api(AQuery aq) {
		mAq = aq;
		mContext = aq.getContext();
		mServer = mContext.getString(R.string.api_server_url);
	}

	public void setConnectTimeout(int millis) {
		mTimeout = millis;
	}

	public void login(String email, String password, boolean remember, Object progress, AjaxCallback<User> cb) {
		call("/login", params("email", email, "password", password, "remember", remember), User.class, progress, cb);
	}

	public void register(String email, String password, String password2, Object progress, AjaxCallback<User> cb) {
		call("/register", params("email", email, "password", password, "password2", password2), User.class, progress, cb);
	}

	public void changePassword(String oldPassword, String newPassword, String newPassword2, Object progress, AjaxCallback<ChangePasswordResponse> cb) {
		call("/change_password", params("old_password", oldPassword, "new_password", newPassword, "new_password2", newPassword2),
				ChangePasswordResponse.class, progress, cb);
	}

	public void publicAccess(String uuid, Object progress, AjaxCallback<PublicVideoResponse> cb) {
		call("/public_access", params("guid", uuid), PublicVideoResponse.class, progress, cb);
	}

	public void ping(AjaxCallback<JustResponse> cb) {
		// null params make this a GET; delete and logout pass an empty map instead, which makes
		// them POSTs with no fields.
		call("/ping", null, JustResponse.class, null, cb);
	}

	/** Deletes the account. */
	public void delete(AjaxCallback<User> cb) {
		call("/delete", params(), User.class, null, cb);
	}

	public void testEmail(String email, AjaxCallback<CheckEmailResponse> cb) {
		call("/check_email?email=" + Uri.encode(email), null, CheckEmailResponse.class, null, cb);
	}

	public void getUser(AjaxCallback<User> cb) {
		call("/user", null, User.class, null, cb);
	}

	public void getStorage(AjaxCallback<Storage> cb) {
		call("/storage", null, Storage.class, null, cb);
	}

	public void getVideoGeopoints(long videoId, AjaxCallback<VideoGeopointsResponse> cb) {
		call("/video_geopoints?id=" + videoId, null, VideoGeopointsResponse.class, null, cb);
	}

	public void videoFinished(String guid, AjaxCallback<JustResponse> cb) {
		call("/video_finished", params("guid", guid), JustResponse.class, null, cb);
	}

	public void logout(AjaxCallback<JustResponse> cb) {
		call("/logout", params(), JustResponse.class, null, cb);
	}

	/**
	 * Sends the frames (multipart, one part per frame with its timestamp) of video guid, its size and
	 * orientation, and the geopoints and networks JSON. Blocks until the server answers.
	 */
	public void saveFrameSocket(List<Frame> frames, String timeZone, String geoPointsJson, String networksJson,
			String guid, FramesPackageManager.VideoInfo videoInfo) throws IOException {
		Map<String, Object> params = params("guid", guid, "time_zone", timeZone, "geopoints", geoPointsJson,
				"networks", networksJson, "width", videoInfo.getWidth(), "height", videoInfo.getHeight(),
				"orientation", videoInfo.getOrientation());
		// Numbering follows the list order, so for two frames the map holds timestamp0, frame0,
		// timestamp1, frame1 after the fixed fields, and the server pairs each frame with the
		// timestamp of the same index.
		for (int i = 0; i < frames.size(); i++) {
			params.put("timestamp" + i, frames.get(i).getTimestamp());
			params.put("frame" + i, frames.get(i).getData());
		}
		AjaxCallback<JustResponse> answer = fetch("/frames", params, JustResponse.class);
		JustResponse response = answer.getResult();
		// A missing answer and a server error both throw. The message carries the HTTP code in the
		// first case, e.g. "frames not saved: 500", and the error object in the second.
		if (response == null || response.getError() != null) {
			throw new IOException("frames not saved: " + (response == null ? answer.getStatus().getCode() : response.getError()));
		}
	}

	/** Stores this user's position and returns the other users' last positions; null on failure. */
	public Neighbours reportGeoPosition(String email, double latitude, double longitude, String userName, String badge) {
		Neighbours neighbours = fetch("/position", params("email", email, "latitude", latitude, "longitude", longitude,
				"name", userName, "badge", badge), Neighbours.class).getResult();
		// A missing answer and an error field both give null, so callers cannot tell them apart.
		return neighbours == null || neighbours.getError() != null ? null : neighbours;
	}

	/** True, with a toast of the error, when the call failed. */
	public static boolean handleErrorWithToast(Context context, AjaxStatus status, Object error) {
		// Success needs both no error object and HTTP 200; any other code, even 201, counts as a
		// failure.
		if (error == null && status.getCode() == 200) {
			return false;
		}
		// Prefers the server's error object, then AQuery's error text, then its status message.
		String message = error != null ? error.toString() : status.getError() != null ? status.getError() : status.getMessage();
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Takes name and value pairs in order. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last name, and a name that is not a String throws ClassCastException. A repeated name
	 * keeps its last value.
	 */
	private static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put((String) nameValues[i], nameValues[i + 1]);
		}
		return params;
	}

	/** GET when params is null, else POST. */
	private <T> AjaxCallback<T> request(AjaxCallback<T> cb, String path, Map<String, Object> params, Class<T> type) {
		cb.url(mServer + path).type(type).transformer(JSON);
		if (params != null) {
			cb.params(params);
		}
		String token = Prefs.getToken(mContext);
		// Without a stored token the request goes out without the header.
		if (token != null) {
			cb.header(TOKEN_HEADER, token);
		}
		if (mTimeout > 0) {
			cb.timeout(mTimeout);
		}
		return cb;
	}

	private <T> void call(String path, Map<String, Object> params, Class<T> type, Object progress, AjaxCallback<T> cb) {
		if (async) {
			// progress is handed to AQuery with the request, and the callback then runs on the
			// main thread, as AQuery does by default.
			mAq.ajax(request(cb, path, params, type).progress(progress));
		} else {
			AjaxCallback<T> answer = fetch(path, params, type);
			// The callback gets the url, result and status of the finished answer on the calling
			// thread, before call returns.
			cb.callback(answer.getUrl(), answer.getResult(), answer.getStatus());
		}
	}

	/**
	 * Runs the request on AQuery's worker and waits for it, on any thread (AQuery's own sync refuses
	 * the main thread).
	 */
	private <T> AjaxCallback<T> fetch(String path, Map<String, Object> params, Class<T> type) {
		final CountDownLatch done = new CountDownLatch(1);
		AjaxCallback<T> answer = new AjaxCallback<T>() {
			@Override
			public void callback(String url, T object, AjaxStatus status) {
				// Only releases the waiting thread; fetch returns this object, and callers read
				// getResult and getStatus from it.
				done.countDown();
			}
		};
		// uiCallback(false) makes AQuery call back on its own worker thread. If the callback were
		// posted to the main thread, it could never run while the main thread sits in await below.
		request(answer, path, params, type).uiCallback(false).async(mContext);
		try {
			done.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the answer then comes back before the request finished,
			// so getResult is null.
			Thread.currentThread().interrupt();
		}
		return answer;
	}
}
