package com.telmerel.app.route;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telmerel.app.MyApplication;

import java.util.List;

/**
 * While enabled, posts an ARAngleEvent for the markers list every 50 ms, on the thread this
 * handler was created on.
 */
class AngleHandler extends Handler {
    private static final long DELAY_MILLIS = 50;
    private static final int UPDATE = 1;
    private static final String TAG = AngleHandler.class.getCanonicalName();

    private boolean isEnabled;
    private final List<Marker> markers;

    public AngleHandler(List<Marker> markers) {
        this.markers = markers;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE:
                // Rescheduling only while enabled ends the chain once disabled. Queued UPDATE
                // messages are also removed in setEnabled.
                if (isEnabled) {
                    sendAngleEvent();
                    scheduleNextUpdate();
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (isEnabled) {
            scheduleNextUpdate();
        } else {
            removeMessages(UPDATE);
        }
        Log.i(TAG, "enabled: " + isEnabled);
    }

    private void scheduleNextUpdate() {
        sendEmptyMessageDelayed(UPDATE, DELAY_MILLIS);
    }

    private void sendAngleEvent() {
        MyApplication.eventBus.post(new MyApplication.ARAngleEvent(markers));
    }

    /**
     * Posts one event at once, whether or not the handler is enabled.
     */
    public void fireEventImmediately() {
        sendAngleEvent();
    }
}
