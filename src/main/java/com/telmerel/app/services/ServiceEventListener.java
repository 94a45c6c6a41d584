/*
 * The callbacks TelmeRelService makes on its single listener: preview and recording progress, an
 * out-of-memory report while streaming, and GPS fixes or GPS loss.
 */
package com.telmerel.app.services;

import android.hardware.Camera;
import android.location.Location;

/**
 * What TelmeRelService tells the screen that drives it.
 */
public interface ServiceEventListener {

	void onPreviewInit();

	void onPreviewStarted(Camera camera);

	void onRecordInit();

	void onRecordStarted();

	void onRecordStoped();

	void onOutOfMemory();

	void onGeoPointChanged(Location location);

	void onGeoDisabled();
}
