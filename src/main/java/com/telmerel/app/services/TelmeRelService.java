/*
 * Keeps the camera, the current recording and the GPS listener in fields shared by the bound
 * screen's calls and the Android callbacks. The screen calls startPreview with its surface, then
 * startRecorder and stopRecorder, while runOnBackground and stopBackground follow its pause and
 * resume. Preview frames and GPS fixes go to the FrameUploader only while isStreaming holds, and
 * each network change updates the uploader's offline flag. A non-null mVideoFile is what marks a
 * recording as running.
 */
package com.telmerel.app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.telmerel.app.camera.MyCamera;
import com.telmerel.app.camera.MyCamera.CameraInitException;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.NetworkState;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.settings.StorageSettings;
import com.telmerel.app.utils.DirNotCreatedException;
import com.telmerel.app.utils.OutOfMemoryOException;
import com.telmerel.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Owns the camera: shows its preview on the screen's surface, records videos into the videos
 * folder and follows GPS and the network. While a video is recorded with the cloud on and the
 * user logged in, its preview frames, GPS fixes and network states go to the FrameUploader. The
 * camera screen binds and drives it; a recording goes on while the screen is paused.
 */
public class TelmeRelService extends Service {

	private static final String TAG = "TelmeRelService";

	/**
	 * The binder just returns this service, so the bound screen calls its methods directly.
	 */
	private final IBinder mBinder = new TelmeRelServiceBinder();
	private ServiceEventListener mListener;
	private FrameUploader mUploader;
	private LocationManager mLocationManager;
	private Location mLastLocation;
	private MyCamera mCamera;
	private int mCameraId = 0;
	private SurfaceHolder mHolder;
	private boolean mBackground = false;
	/** The display's rotation in degrees, kept from the start of a recording. */
	private int mRotation = 0;
	/** The video being recorded, null while not recording. */
	private File mVideoFile;
	private String mVideoGuid;

	public class TelmeRelServiceBinder extends Binder {

		public TelmeRelService getService() {
			return TelmeRelService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUploader = new FrameUploader(this);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Registered for the whole life of the service and unregistered in onDestroy.
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// stopRecorder runs first because it still uses the camera and tells the uploader the
		// video is finished; only then is the camera released.
		stopRecorder();
		releaseCamera();
		mLocationManager.removeUpdates(mLocationListener);
		unregisterReceiver(mNetworkReceiver);
		mUploader.die();
		super.onDestroy();
	}

	/** The listener told about preview, recording and GPS; null for none. */
	public void setServiceLister(ServiceEventListener listener) {
		mListener = listener;
	}

	/**
	 * Shows camera cameraId's preview on holder, opening the camera when it is not open. A running
	 * recording goes on, its preview moved to holder.
	 */
	public void startPreview(SurfaceHolder holder, int cameraId) throws CameraInitException {
		if (mListener != null) mListener.onPreviewInit();
		// While recording, a request for another camera is ignored: the open camera keeps
		// recording and mCameraId does not change.
		if (mCamera != null && cameraId != mCameraId && !isRecording()) {
			releaseCamera();
		}
		if (mCamera == null) {
			mCamera = new MyCamera(cameraId, Prefs.getVideoQualityString(this));
			mCameraId = cameraId;
		}
		if (!isRecording()) {
			// During a recording the rotation stays the one the recording started with.
			setOrientation();
		}
		mHolder = holder;
		mCamera.startPreview(holder, mRotation, mPreviewCallback);
		if (mListener != null) mListener.onPreviewStarted(mCamera.getCamera());
	}

	/** The screen is paused: a recording goes on, else the camera is let go. */
	public void runOnBackground() {
		mBackground = true;
		// With a recording running, the camera stays open and frames keep reaching the uploader.
		if (!isRecording()) {
			releaseCamera();
		}
	}

	/** The screen is back; startPreview then gives it the preview. */
	public void stopBackground() {
		mBackground = false;
	}

	public boolean isBackground() {
		return mBackground;
	}

	/** True unless a recording runs and the display is turned otherwise than when it started. */
	public boolean checkRotation() {
		// For example, a recording started at 0 degrees with the display now at 90 gives false.
		// When not recording, the result is always true.
		return !isRecording() || getDisplayRotation() == mRotation;
	}

	/** Takes the display's rotation for the next preview and recording. */
	public void setOrientation() {
		mRotation = getDisplayRotation();
	}

	private int getDisplayRotation() {
		// Surface.ROTATION_* constants run from 0 to 3, so ROTATION_270 (3) becomes 270 degrees.
		return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Starts recording a new video file in the videos folder, with sound when the mic setting is on.
	 * Returns true when the recording runs.
	 */
	public boolean startRecorder(SurfaceHolder holder) throws CameraInitException, DirNotCreatedException {
		if (isRecording()) {
			return true;
		}
		// The folder is resolved first, so a DirNotCreatedException leaves the camera untouched.
		File dir = StorageSettings.getVideoDir(this);
		if (mCamera == null) {
			// Opens the camera on the last used id when none is open, for example after
			// runOnBackground released it.
			startPreview(holder, mCameraId);
		}
		if (mListener != null) mListener.onRecordInit();
		String guid = UUID.randomUUID().toString();
		// The random GUID names both the file and the uploader's video, so each recording gets a
		// unique name.
		File file = new File(dir, guid + ".mp4");
		try {
			mCamera.startRecorder(file, Prefs.isMicRecording(this), mRotation, holder);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "recorder not started", e);
			// The half-started recorder is stopped and the file deleted, so the service stays not
			// recording; the listener gets onRecordStoped after onRecordInit.
			mCamera.stopRecorder();
			file.delete();
			if (mListener != null) mListener.onRecordStoped();
			return false;
		}
		mVideoFile = file;
		mVideoGuid = guid;
		mUploader.newVideoStarted(guid, MyCamera.video_width, MyCamera.video_height, mRotation);
		// Gives the new video its first network state at once, instead of waiting for a
		// connectivity change.
		updateNetworkState();
		if (mListener != null) mListener.onRecordStarted();
		return true;
	}

	public void stopRecorder() {
		if (!isRecording()) {
			return;
		}
		mCamera.stopRecorder();
		// The uploader learns the finished GUID before the fields are cleared.
		mUploader.videoFinished(mVideoGuid, this);
		mVideoFile = null;
		mVideoGuid = null;
		if (mListener != null) mListener.onRecordStoped();
	}

	public boolean isRecording() {
		return mVideoFile != null;
	}

	/** Marks the video being recorded: its file name then ends with "_important.mp4". */
	public void setCurrentVideoImportance(boolean important) {
		// Renames at most once and only while recording; a false argument leaves the name as it
		// is. If renameTo fails, the old file stays in use.
		if (important && isRecording() && !mVideoFile.getName().endsWith("_important.mp4")) {
			File marked = new File(mVideoFile.getParent(), mVideoGuid + "_important.mp4");
			if (mVideoFile.renameTo(marked)) {
				mVideoFile = marked;
			}
		}
	}

	/** Switches to the next camera, a running recording going on with it; returns the camera now in use. */
	public int toggleCamera() throws CameraInitException, DirNotCreatedException {
		boolean recording = isRecording();
		// A running recording is finished here, and a new one with a new file and GUID is started
		// on the next camera.
		stopRecorder();
		releaseCamera();
		// Cycles through the device's cameras: with two, id 1 becomes (1 + 1) % 2 = 0.
		startPreview(mHolder, (mCameraId + 1) % Camera.getNumberOfCameras());
		if (recording) {
			startRecorder(mHolder);
		}
		return mCameraId;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/** True while the frames, fixes and networks of the recording go to the cloud. */
	private boolean isStreaming() {
		// Checked on every frame and every fix, so turning the cloud off or logging out stops
		// sending without restarting the recording.
		return isRecording() && Prefs.cloudEnabled(this) && Prefs.isAuthorized(this);
	}

	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (isStreaming()) {
				try {
					mUploader.addFrameToSend(data, Utils.getTimestampMillis(), mVideoGuid);
				} catch (OutOfMemoryOException e) {
					// The frame is lost, and the listener is informed.
					if (mListener != null) mListener.onOutOfMemory();
				}
			}
		}
	};

	public void turnGPSOn() {
		// Asks for GPS fixes at most every 1000 ms with no distance filter; the listener below
		// keeps the last one.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
	}

	public void turnGPSOff() {
		mLocationManager.removeUpdates(mLocationListener);
		// Clearing the fix makes gpsAvaliable false until a new fix arrives.
		mLastLocation = null;
		if (mListener != null) mListener.onGeoDisabled();
	}

	/** True once a fix has come since GPS was turned on. */
	public boolean gpsAvaliable() {
		return mLastLocation != null;
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			mLastLocation = location;
			if (isStreaming()) {
				// While streaming, each fix becomes a GeoPoint tied to the current video's GUID
				// and the recording's rotation.
				mUploader.addGeoPoint(new GeoPoint(location, Utils.getTimeZone(), mVideoGuid, mRotation));
			}
			if (mListener != null) mListener.onGeoPointChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Losing the provider drops the last fix, just as turnGPSOff does.
			mLastLocation = null;
			if (mListener != null) mListener.onGeoDisabled();
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/** Tells the uploader whether the device is online and, while streaming, on which network. */
	private void updateNetworkState() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		// The offline flag is static on FrameUploader and is updated even when nothing is being
		// recorded.
		FrameUploader.setOffline(!online);
		if (isStreaming()) {
			// A connected Wi-Fi network gives "wifi", any other connected type gives "mobile", and
			// no active or connected network gives "none".
			String type = !online ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
			mUploader.addNetworkState(new NetworkState(type, Utils.getTimestampMillis()));
		}
	}

	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
		}
	};
}
