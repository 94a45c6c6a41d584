package com.telmerel.app.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.androidquery.AQuery;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.ar.Neighbour;
import com.telmerel.app.data.ar.Neighbours;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.osmand.Location;
import net.osmand.util.MapUtils;

/**
 * On its own Looper thread, reports our position, receives neighbours and rebuilds arMarkers. The
 * next poll comes sooner the nearer the closest marker is.
 */
public class NeighboursLoader {
    private static final String TAG = NeighboursLoader.class.getCanonicalName();

    private static final int DEFAULT_UPDATE_DELAY_MILLIS = 5000;

    private final CORRoutingHelper mRoutingHelper;
    private final List<Marker> arMarkers;
    private boolean isRunning;
    private Thread mWorkingThread;
    private Handler mHandler;
    private final Context mContext;
    private Api mApi;
    private final String mEmail;
    private final String mUserName;
    private Map<String, Float> tempAngleStore = new HashMap<>();

    /** Loads neighbours into the AR markers of mRoutingHelper.
     */
    public NeighboursLoader(CORRoutingHelper routingHelper, Context context, String email, String userName) {
        log("NeighboursLoader()");
        mRoutingHelper = routingHelper;
        mContext = context;
        mEmail = email;
        // A null or empty user name falls back to the email.
        if(userName != null && !userName.equals("")){
            mUserName = userName;
        } else {
            mUserName = email;
        }
        arMarkers = routingHelper.getArMarkers();
        mApi = new Api(new AQuery(context));
        // Requests are synchronous and block the loader thread, so a 1.5 s connect timeout bounds
        // each attempt.
        mApi.setConnectTimeout(1_500);
        mApi.async = false;
    }

    private void updateNeighbours() {
            log("Loading started");
            long startTime = System.currentTimeMillis();
            List<Neighbour> neighbour_list = loadListFromNetwork();
            // Null means no location fix or a failed request; the next try comes after 5 s.
            if (neighbour_list == null) {
                log("Loading error");
                scheduleNextUpdate(DEFAULT_UPDATE_DELAY_MILLIS);
            } else {
                log("Loading finished; count: " + neighbour_list.size());
                Marker destination = null;

                // Angles are remembered by userId, so a returning neighbour keeps its previous
                // heading instead of restarting at 0. Only the destination marker survives the
                // clear.
                for (Marker marker : arMarkers) {
                    if ("destination".equals(marker.getType())) {
                        destination = marker;
                    }
                    tempAngleStore.put(marker.getUserId(), marker.getAngle());
                }
                arMarkers.clear();

                if (destination != null) {
                    arMarkers.add(destination);
                }

                for (Neighbour neighbour : neighbour_list) {
                    Marker searchMarker = Marker.createMarker(
                            "neighbour",
                            new MapUtils.Point(neighbour.getLatitude(), neighbour.getLongitude()),
                            neighbour.getBadge()
                    );
                    String userId = neighbour.getName();
                    searchMarker.setUserId(userId);

                    Float direction = tempAngleStore.get(userId);
                    if (direction != null) {
                        // This ignores the speed threshold, because the stored angle came from an
                        // earlier calculation, not a live GPS fix.
                        searchMarker.getAngleCalculator().setAngleUncompromisingly(direction);
                    }

                    arMarkers.add(searchMarker);
                }

                // Angles are recalculated and the copy sorted before its contents replace
                // arMarkers.
                ArrayList<Marker> tempMarkers = new ArrayList<>(arMarkers);
                mRoutingHelper.recalculateAnglesWithLastPosition(tempMarkers);
                Collections.sort(tempMarkers);
                arMarkers.clear();
                arMarkers.addAll(tempMarkers);
                tempMarkers.clear();

                long updateTime = System.currentTimeMillis() - startTime;
                log("update time: " + updateTime + " millis");

                int markersCount = arMarkers.size();
                if(markersCount == 0){
                    // With no markers, 5000 is passed as a distance, which maps to a 5000 ms
                    // delay.
                    final int defaultUpdateDelay = UpdateRateCalculator.getUpdateRateMillis(DEFAULT_UPDATE_DELAY_MILLIS);
                    scheduleNextUpdate(defaultUpdateDelay);
                } else {
                    // markers are sorted by descending distance, so the last one is the nearest
                    Marker nearestPOI = arMarkers.get(markersCount-1);
                    float distMeters = nearestPOI.getDistance();
                    // A nearer marker means faster polling; at 350 m the next update comes in 2000
                    // ms.
                    final int updateRateMillis = UpdateRateCalculator.getUpdateRateMillis(distMeters);
                    scheduleNextUpdate(updateRateMillis);
                }
            }
    }

    private Neighbours reportCurrentPosition() {
        Location location = mRoutingHelper.getLastFixedLocation();
        Neighbours neighbours = null;
        if (location == null) {
            log("current location is null, mocking...");
        } else {
            log("reporting current location: " + location);
            // SOS mode overrides the chosen badge. Otherwise ".png" is stripped, so "x.png"
            // becomes "x".
            String badge = Prefs.isSosMode(mContext) ? "car_sos" : Prefs.getCurrentBadge(mContext).replace(".png", "");
            neighbours = mApi.reportGeoPosition(mEmail, location.getLatitude(), location.getLongitude(), mUserName, badge);
            log("current location reported; neighbours: " + neighbours);
        }
        return neighbours;
    }

    private void log(String text) {
        Utils.log(text, this);
    }

    private List<Neighbour> loadListFromNetwork() {
        Neighbours existedNeighbours = reportCurrentPosition();
        return existedNeighbours == null || existedNeighbours.getNeighbours() == null ? null : existedNeighbours.getNeighbours();
    }

    /** posts an update message to the loader thread after the given delay */
    private void scheduleNextUpdate(int updateDelayMillis) {
        // mHandler exists only after Loader.run has created it, so this may only run on the loader
        // thread.
        mHandler.sendEmptyMessageDelayed(Loader.NeighboursHandler.WHAT_UPDATE, updateDelayMillis);
        log("Next update scheduled in " + updateDelayMillis + " millis");
    }

    /**
     * Start loading neighbours in separate thread after the default delay
     */
    public void startUpdates() {
        log("startUpdates()");
        // This guard stops a second loader thread from starting while one is marked running.
        if(!isRunning) {
            mWorkingThread = new Thread(new Loader());
            mWorkingThread.start();
            isRunning = true;
        }
    }

    public synchronized void cancelAllUpdates() {
        log("cancelAllUpdates()");
        // isRunning is cleared even when no thread is alive, so startUpdates can launch a fresh
        // one. A thread that has no handler yet is let go here and ends before it loops.
        if (mHandler != null && mWorkingThread != null && mWorkingThread.isAlive()) {
            mHandler.sendEmptyMessage(Loader.NeighboursHandler.WHAT_CANCEL);
        }
        mWorkingThread = null;
        isRunning = false;
    }

    public boolean isRunning(){
        return isRunning;
    }

    static class UpdateRateCalculator {
         /**
          * ≥1000 gives 5 s, ≥500 gives 3 s, ≥200 gives 2 s, and ≥100 gives 1 s. Exactly 0 gives
          * the 5 s default. Anything else, negatives included, gives 500 ms.
          */
         public static int getUpdateRateMillis(float nonConfidentialDistanceToNearestPoi_meters) {
            if(nonConfidentialDistanceToNearestPoi_meters >= 1_000) {
                return 5_000;
            } else if(nonConfidentialDistanceToNearestPoi_meters >= 500) {           // 500-1000m
                return 3_000;
            } else if(nonConfidentialDistanceToNearestPoi_meters >= 200) {           // 200-500m
                return 2_000;
            } else if(nonConfidentialDistanceToNearestPoi_meters >= 100) {           // 100-200m
                return 1_000;
            } else if(nonConfidentialDistanceToNearestPoi_meters == 0) {
                return DEFAULT_UPDATE_DELAY_MILLIS;
            } else {                                                    // 0-100m
                return 500;
            }
        }
    };

    class Loader implements Runnable {
        @Override
        public void run() {
            try {
                // prepare must come before the Handler is created so it binds to this thread.
                // loop() blocks until WHAT_CANCEL quits it.
                synchronized (NeighboursLoader.this) {
                    if (mWorkingThread != Thread.currentThread()) return;
                    Looper.prepare();
                    mHandler = new NeighboursHandler();
                }
                scheduleNextUpdate( DEFAULT_UPDATE_DELAY_MILLIS );
                Looper.loop();
            } catch (Exception e) {
                // Any exception ends the thread after it is logged.
                Log.i(TAG, "run error", e);
            }
        }

        class NeighboursHandler extends Handler {

            static final int WHAT_UPDATE = 1;
            static final int WHAT_CANCEL = 2;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_UPDATE:
                        updateNeighbours();
                        break;
                    case WHAT_CANCEL:
                        // Quitting drops pending updates and lets run() return, ending the thread.
                        Looper.myLooper().quit();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
