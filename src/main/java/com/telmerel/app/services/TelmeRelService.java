package com.telmerel.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: filled in by the recording-service work.
public class TelmeRelService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
