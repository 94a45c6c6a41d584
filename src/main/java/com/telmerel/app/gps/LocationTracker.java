package com.telmerel.app.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.telmerel.app.db.DBHelperFactory;
import com.telmerel.app.db.GeoPointDAO;

import java.sql.SQLException;

public abstract class LocationTracker {

    private Context mContext;

    private LocationManager mLocManager;
    private LocationListener mLocListener;

    public LocationTracker(Context context) {
        mContext = context;
    }

    public abstract String getCurrentFileName();

    public void startLocationListener() {
        if (mLocManager == null) mLocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocListener == null) mLocListener = new RecordLocationListener();
        // A minimum time and distance of 0 ask for every GPS fix the provider delivers.
        mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
        toggleGPS(true);
    }

    public void stopLocationListener() {
        // Returns without effect if start was never called.
        if (mLocManager == null || mLocListener == null) return;
        mLocManager.removeUpdates(mLocListener);
        toggleGPS(false);
    }

    /**
     * The broadcast carries no on/off value, so it is sent only when the current provider state
     * differs from the wanted one.
     */
    private void toggleGPS(boolean enable) {
        // LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list, so a substring check
        // finds "gps".
        boolean gpsEnabled = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");
        if (gpsEnabled != enable) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("3"));
            mContext.sendBroadcast(intent);
        }
    }

    private class RecordLocationListener implements LocationListener {

        private GeoPointDAO geoPointDAO;

        public RecordLocationListener() {
            // If the DAO can't be obtained, the trace is printed and geoPointDAO stays null.
            try {
                geoPointDAO = DBHelperFactory.GetHelper(mContext).getGeoPointDAO();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        public void onLocationChanged(Location location) {
        }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderDisabled(String provider) { }
    }
}
