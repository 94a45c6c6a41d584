/*
 * Opens a camera and picks its preview size once, in the constructor, storing it in the static
 * video_width and video_height, which startRecorder uses as the recording size. Calls go
 * constructor, then startPreview, then startRecorder and stopRecorder as often as needed, and
 * release last, which also stops a running recorder. Rotation arguments are the display's rotation
 * in degrees.
 */
package com.telmerel.app.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One opened camera for the service: its preview on a surface and a MediaRecorder that records it
 * into a file.
 */
public class MyCamera {

	private static final String TAG = "MyCamera";

	/** The recording size of the camera opened last; its preview frames have this size too. */
	public static int video_width, video_height;

	/** Thrown when the camera can't be opened. */
	public static class CameraInitException extends Exception {

		public CameraInitException(Throwable cause) {
			super(cause);
		}
	}

	private final Camera mCamera;
	private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
	private MediaRecorder mRecorder;
	private FileOutputStream mOutput;

	public static boolean has2Cams() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Opens camera cameraId with the largest preview size no taller than the quality's lines
	 * ("720p"), the camera's default size when none is; videos are recorded at that size.
	 */
	public MyCamera(int cameraId, String quality) throws CameraInitException {
		try {
			mCamera = Camera.open(cameraId);
			Camera.getCameraInfo(cameraId, mInfo);
		} catch (RuntimeException e) {
			throw new CameraInitException(e);
		}
		// "720p" gives 720; a quality of any other shape throws NumberFormatException.
		int lines = Integer.parseInt(quality.replace("p", ""));
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size best = params.getPreviewSize();
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.height <= lines && (best.height > lines || size.height > best.height)) {
				best = size;
			}
		}
		params.setPreviewSize(best.width, best.height);
		mCamera.setParameters(params);
		video_width = best.width;
		video_height = best.height;
	}

	public Camera getCamera() {
		return mCamera;
	}

	/** Shows the preview on holder for a display turned by rotation degrees; frames go to callback. */
	public void startPreview(SurfaceHolder holder, int rotation, Camera.PreviewCallback callback) throws CameraInitException {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			throw new CameraInitException(e);
		}
		boolean front = mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Front cameras are mirrored, so their angle is added and then taken from 360. E.g. a back
		// camera at 90 with rotation 0 gives 90; a front camera at 270 with rotation 90 gives (360
		// - 0) % 360 = 0.
		mCamera.setDisplayOrientation(front ? (360 - (mInfo.orientation + rotation) % 360) % 360 : (mInfo.orientation - rotation + 360) % 360);
		mCamera.setPreviewCallback(callback);
		mCamera.startPreview();
	}

	/** Records the preview into file, with sound when withAudio, for a display turned by rotation degrees. */
	public void startRecorder(File file, boolean withAudio, int rotation, SurfaceHolder holder) throws IOException {
		boolean front = mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		mOutput = new FileOutputStream(file);
		mRecorder = new MediaRecorder();
		// MediaRecorder can take the camera only after unlock; stopRecorder locks it again.
		mCamera.unlock();
		mRecorder.setCamera(mCamera);
		if (withAudio) {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		// MediaRecorder wants the sources set before the output format, the encoders after it, and
		// prepare before start; any other order throws IllegalStateException.
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		if (withAudio) {
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}
		mRecorder.setVideoSize(video_width, video_height);
		// Unlike the display angle, the hint is not mirrored for a front camera: at 270 with
		// rotation 90 it is (270 + 90) % 360 = 0.
		mRecorder.setOrientationHint(front ? (mInfo.orientation + rotation) % 360 : (mInfo.orientation - rotation + 360) % 360);
		// The stream stays open during recording because the recorder writes through its
		// descriptor.
		mRecorder.setOutputFile(mOutput.getFD());
		mRecorder.setPreviewDisplay(holder.getSurface());
		mRecorder.prepare();
		mRecorder.start();
	}

	/** Stops and releases the recorder, if there is one, and takes the camera back. */
	public void stopRecorder() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop fails when no frame was recorded yet
			Log.e(TAG, "recorder stopped without data", e);
		}
		mRecorder.release();
		mRecorder = null;
		try {
			mOutput.close();
		} catch (IOException e) {
			Log.e(TAG, "video file not closed", e);
		}
		mCamera.lock();
	}

	public void release() {
		stopRecorder();
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
	}
}
