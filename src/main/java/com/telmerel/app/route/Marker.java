package com.telmerel.app.route;

import net.osmand.util.MapUtils;

/**
 * Ordered by descending distance, so the farthest marker comes first and the nearest last.
 */
public class Marker implements Comparable<Marker> {

    public static Marker createMarker(String type, MapUtils.Point point, String badge) {
        return new Marker(type, point, badge);
    }

    private final String mBadge;
    private MapUtils.Point point;
    private String type;
    private float distance;
    private AngleCalculator mAngleCalculator;
    private String userId;

    private Marker(String type, MapUtils.Point point, String badge) {
        this.type = type;
        this.point = point;
        mBadge = badge;
        // Each marker owns its own AngleCalculator, starting at angle 0.
        mAngleCalculator = new AngleCalculator();
    }

    public float getDistance() {
        return distance;
    }

    public float getAngle() {
        return mAngleCalculator.getAngle();
    }

    public String getType() {
        return type;
    }

    public AngleCalculator getAngleCalculator() {
        return mAngleCalculator;
    }

    public MapUtils.Point getPoint() {
        return point;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int compareTo(Marker another) {
        // For example, 300 against 100 gives −1. Equal distances give 0, and NaN compares as 0
        // with every value.
        return distance > another.distance ? -1 : distance < another.distance ? 1 : 0;
    }

    public String getBadge() {
        return mBadge;
    }
}
