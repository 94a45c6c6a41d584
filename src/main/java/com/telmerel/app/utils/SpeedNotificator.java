/*
 * Turns a stream of speed samples into warnings, keeping the highest warning given in mShown and
 * calling back through whatever callbacks object is current.
 */
package com.telmerel.app.utils;

/**
 * Tells the driver once when the speed goes over 80 and once when it goes over 100 km/h. Both
 * warnings are armed again only after the speed has fallen to RESET_SPEED or below.
 */
public class SpeedNotificator {

	public enum OVERSPEED {
		OVER_80, OVER_100
	}

	public interface ISpeedNotificatorCallbacks {
		void show80Notification();

		void show100Notification();
	}

	private static final double SPEED_80 = 80;
	private static final double SPEED_100 = 100;
	/** 90% of 80 km/h. */
	private static final double RESET_SPEED = 72;

	private ISpeedNotificatorCallbacks mNotificator;

	/** The highest warning given since the last reset: null, OVER_80 or OVER_100. */
	private OVERSPEED mShown;

	public SpeedNotificator(ISpeedNotificatorCallbacks notificator) {
		mNotificator = notificator;
	}

	public void setNotificator(ISpeedNotificatorCallbacks notificator) {
		mNotificator = notificator;
	}

	public void checkSpeedAndShowNotification(double speed) {
		// The reset band is checked first. Speeds between 72 and 80 leave mShown as it is, so
		// hovering just under 80 neither warns nor re-arms.
		if (speed <= RESET_SPEED) {
			mShown = null;
		} else if (speed >= SPEED_100) {
			// Example: 90 shows the 80 warning; 110 then shows the 100 warning; 105 shows nothing;
			// 70 clears mShown.
			if (mShown != OVERSPEED.OVER_100) {
				mShown = OVERSPEED.OVER_100;
				mNotificator.show100Notification();
			}
		} else if (speed >= SPEED_80 && mShown == null) {
			mShown = OVERSPEED.OVER_80;
			mNotificator.show80Notification();
		}
	}
}
