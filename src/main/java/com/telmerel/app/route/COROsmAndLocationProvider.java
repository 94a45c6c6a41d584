/*
 * Turns orientation-sensor events into one azimuth per event and passes it to every registered
 * listener. registerOrUnregisterCompassListener picks the sensors, and onSensorChanged fills the
 * shared rotation matrix. getCameraAzimuth then remaps that matrix for the rotation set by
 * updateScreenOrientation and reads the azimuth. The matrices are reused across events, so no
 * arrays are allocated per event except the cloned readings.
 */
package com.telmerel.app.route;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import com.telmerel.app.MyApplication;

import net.osmand.util.MapUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's compass: the azimuth (degrees from north, 0..360) the rear camera looks at, from
 * the rotation-vector sensor, or from the accelerometer and magnetometer where there is none,
 * corrected for the screen rotation.
 */
public class COROsmAndLocationProvider implements SensorEventListener {
	private static final String TAG = COROsmAndLocationProvider.class.getCanonicalName();

	public interface OsmAndCompassListener {
		void updateCompassValue(float value);
	}

	private final SensorManager mSensorManager;
	/**
	 * Copy-on-write, so listeners can be added or removed while onSensorChanged iterates over
	 * them.
	 */
	private final List<OsmAndCompassListener> mCompassListeners = new CopyOnWriteArrayList<>();
	private int mScreenRotation = Surface.ROTATION_0;
	private boolean mSensorsRegistered;

	private float[] mGravity;
	private float[] mGeomagnetic;
	private final float[] mRotationMatrix = new float[9];
	private final float[] mRemappedMatrix = new float[9];
	private final float[] mOrientation = new float[3];

	public COROsmAndLocationProvider(MyApplication application) {
		mSensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Surface.ROTATION_* of the screen. */
	public void updateScreenOrientation(int rotation) {
		mScreenRotation = rotation;
	}

	public void addCompassListener(OsmAndCompassListener listener) {
		// Adding the same listener twice is ignored, so it receives each value once.
		if (!mCompassListeners.contains(listener)) {
			mCompassListeners.add(listener);
		}
	}

	public void removeCompassListener(OsmAndCompassListener listener) {
		mCompassListeners.remove(listener);
	}

	/** Starts or stops listening to the orientation sensors; repeated calls change nothing. */
	public synchronized void registerOrUnregisterCompassListener(boolean register) {
		// Without a SensorManager every call returns here, and the flag stays false.
		if (register == mSensorsRegistered || mSensorManager == null) {
			return;
		}
		if (register) {
			Sensor rotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (rotationVector != null) {
				mSensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
			} else {
				Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if (accelerometer == null || magnetometer == null) {
					Log.i(TAG, "no orientation sensors");
					// Returns before mSensorsRegistered is set, so a later register call tries
					// again instead of treating the compass as on.
					return;
				}
				mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
				mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			}
		} else {
			mSensorManager.unregisterListener(this);
			// The readings are dropped so that after a later register, the matrix is never built
			// from a stale reading paired with a fresh one.
			mGravity = null;
			mGeomagnetic = null;
		}
		mSensorsRegistered = register;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				// The values are cloned so the stored reading does not depend on the event's
				// array.
				mGravity = event.values.clone();
				if (!rotationFromGravityAndField()) {
					// No listener is told anything until both a gravity reading and a field
					// reading exist and getRotationMatrix succeeds.
					return;
				}
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mGeomagnetic = event.values.clone();
				if (!rotationFromGravityAndField()) {
					return;
				}
				break;
			default:
				// Other sensor types leave the matrix and the listeners untouched.
				return;
		}
		float azimuth = getCameraAzimuth();
		for (OsmAndCompassListener listener : mCompassListeners) {
			listener.updateCompassValue(azimuth);
		}
	}

	private boolean rotationFromGravityAndField() {
		// getRotationMatrix fills mRotationMatrix in place and returns false when it cannot
		// compute one. The inclination matrix is not wanted, hence the null.
		return mGravity != null && mGeomagnetic != null
				&& SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic);
	}

	/** The rear camera's direction: the device's -Z axis, its screen axes remapped by rotation. */
	private float getCameraAzimuth() {
		int axisX;
		int axisY;
		switch (mScreenRotation) {
			case Surface.ROTATION_90:
				axisX = SensorManager.AXIS_Z;
				axisY = SensorManager.AXIS_MINUS_X;
				break;
			case Surface.ROTATION_180:
				axisX = SensorManager.AXIS_MINUS_X;
				axisY = SensorManager.AXIS_MINUS_Z;
				break;
			case Surface.ROTATION_270:
				axisX = SensorManager.AXIS_MINUS_Z;
				axisY = SensorManager.AXIS_X;
				break;
			default:
				axisX = SensorManager.AXIS_X;
				axisY = SensorManager.AXIS_Z;
		}
		// Each rotation puts a different pair of device axes in as the new X and Y, so turning the
		// screen does not change which physical direction the azimuth describes.
		SensorManager.remapCoordinateSystem(mRotationMatrix, axisX, axisY, mRemappedMatrix);
		SensorManager.getOrientation(mRemappedMatrix, mOrientation);
		// getOrientation stores the azimuth in radians, -π..π, at index 0. For example, -π/2
		// becomes -90 degrees, then 270 in the 0..360 range.
		return MapUtils.unifyRotationTo360((float) Math.toDegrees(mOrientation[0]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
