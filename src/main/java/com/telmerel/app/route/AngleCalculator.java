package com.telmerel.app.route;

import net.osmand.util.MapUtils;

public class AngleCalculator {

    /**
     * Below 22.5 km/h (6.25 m/s), GPS headings are ignored. NaN headings are always ignored.
     */
    private static final float MIN_SPEED_KM_H = 22.5f;
    private static final float MIN_SPEED_M_S = MIN_SPEED_KM_H / 3.6f;

    private float angle;

    public float getAngle() {
        return angle;
    }

    public void setAngleFromGPS(float angle, float currentSpeed) {
        if (currentSpeed > MIN_SPEED_M_S && !Float.isNaN(angle)) {
            this.angle = angle;
        }
    }

    /**
     * Yaw accumulates onto the current angle, which is then wrapped into 0–360.
     */
    public void changeAngleFromGyro(float yaw, float lastKnownSpeed) {
        this.angle += yaw;
        this.angle = MapUtils.unifyRotationTo360(this.angle);
    }

    public void setAngleUncompromisingly(float newAngle) {
        // Passes a speed above the threshold, so only the NaN check can reject newAngle.
        setAngleFromGPS(newAngle, MIN_SPEED_M_S + 1);
    }
}
