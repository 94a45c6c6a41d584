/*
 * Runs a background upload loop that drains frames queued in a shared FramesPackageManager and
 * sends them in batches of up to four, together with queued geo points, network states and the
 * video's info, through an Api call. The public methods feed the manager from capture code.
 * newVideoStarted must register a video before its frames are added, because the manager drops
 * frames that have no registered video info. The upload thread reads the static manager and the
 * static offline flag, and die ends the loop at its next check.
 */
package com.telmerel.app.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.JustResponse;
import com.telmerel.app.data.NetworkState;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.utils.OutOfMemoryOException;
import com.telmerel.app.utils.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class functions:
 * 1) Fetching frames from Queue
 * 2) Prepare frames to upload
 * 3) upload frames
 * 4) Interact with api to upload jpeg and orentation and gps
 */
public class FrameUploader {

    private static final String TAG = "FrameUploader";

    public static boolean DEBUG = false;

    private Api mApi;

    /**
     * Static so that the nested UploadThread, which has no outer instance, can reach it; each
     * FrameUploader constructor replaces it.
     */
    private static FramesPackageManager mFramesManager;

    private UploadThread mUploadThread;

    /**
     * Shared by every FrameUploader; while it is true the upload thread polls nothing and wakes
     * once a second.
     */
    private static AtomicBoolean offline = new AtomicBoolean(false);

    public FrameUploader(final Context context) {

        mApi = new Api(new AQuery(context));
        mFramesManager = new FramesPackageManager();
        // The manager is assigned before the thread starts, so the thread's first pass already
        // sees it set.
        mUploadThread = new UploadThread(context);
        mUploadThread.start();


    }

    public void addNetworkState(NetworkState networkState){
        mFramesManager.addNetworkState(networkState);
    }

    /**
     * Marking the video finished lets poll hand out a last batch smaller than four frames; the
     * server is told only when cloud upload is enabled and the user is authorized, and the empty
     * callback ignores the reply.
     */
    public void videoFinished(String videoGuid, Context context){
        mFramesManager.videoFinished(videoGuid);
        if (Prefs.cloudEnabled(context) && Prefs.isAuthorized(context)) {
            mApi.videoFinished(videoGuid, new AjaxCallback<JustResponse>() {
            });
        }
    }

    public void addGeoPoint (GeoPoint geoPoint){
        mFramesManager.addGeoPoint(geoPoint);
    }

    /**
     * The manager may still drop the frame silently because of its rate throttle, a full queue or
     * missing video info.
     */
    public void addFrameToSend(byte[] frame, long time, String guid) throws OutOfMemoryOException{
        mFramesManager.add(new Frame(frame, time, guid));
    }


    /**
     * The flag is read only at the top of the loop, so the thread stops after finishing its
     * current iteration, including any send or sleep in progress.
     */
    public void die(){
        mUploadThread.die = true;
        mUploadThread = null;
    }

    static class UploadThread extends Thread {


        private  Api mApi;

        public volatile boolean die = false;

        private static final int NETWORKS_TO_SEND = 4;
        private static final int GEOPOINTS_TO_SEND = 10;
        private static final int COUNT_TO_SEND = 4;

        /**
         * If video changed, we must remove all video data, such as speed, screen size, angle etc.
         */
        private String lastSentGuid = "";


        public UploadThread(Context context){
            mApi = new Api(new AQuery(context));
            mApi.async =false;
            setPriority(MAX_PRIORITY);
        }

        @Override
        public void run() {
            while (!die){
                // Any exception in an iteration is caught at the end of the loop body, so the
                // thread keeps running until die is set.
                try {
                    if (offline.get()){
                        debug("offline, uploader thread is sleeping");
                        sleep(1000);
                        continue;
                    }
                    boolean smthngChanged = false;
                    // The guid comes from the oldest queued frame and is empty when the queue is
                    // empty; a missing video info counts as not finished, so poll then waits for a
                    // full batch of four.
                    String guid = mFramesManager.getLastVideoGuid();
                    FramesPackageManager.VideoInfo info = mFramesManager.getVideoInfo(guid);
                    List<Frame> toSend = mFramesManager.poll(COUNT_TO_SEND, guid, info != null? info.isFinished():false);
                    if (DEBUG && toSend.size()>0) debug("Try to send frames " + toSend.size());
                    // On the first video lastSentGuid is still empty, so the guid is only
                    // recorded; on later switches the previous video's info is removed from the
                    // manager.
                    if (!TextUtils.isEmpty(guid) && !lastSentGuid.equals(guid)) {
                        // means we send frames from new guid
                        if (DEBUG) debug("video info removing " + lastSentGuid + " current guid " + guid);
                        // first, remove video info
                        if (!TextUtils.isEmpty(lastSentGuid)) {
                            mFramesManager.videoSent(lastSentGuid);
                        }
                        // second, replace guid to new guid
                        lastSentGuid = guid;
                    }
                    if (toSend!=null && !toSend.isEmpty()){
                        int countToSend = toSend.size();
                        double startUploadTime = Utils.getTimeStampDouble();
                        smthngChanged = true;
                        Frame lastFrame = toSend.get(toSend.size()-1);
                        boolean success = true;
                        try {
                            // Polled frames have already left the queue, and geo points are
                            // removed while being serialized, so a failed send does not put them
                            // back; networks are only read here.
                            mApi.saveFrameSocket(toSend, Utils.getTimeZone(), mFramesManager.getGeoPointsAsJson(
                                    GEOPOINTS_TO_SEND, lastFrame.getTimestamp()), mFramesManager.getNetworksAsJson(NETWORKS_TO_SEND), guid, info);
                        } catch (Exception e){
                            if (DEBUG){
                                Log.e("Uploader", "error while  upload frames ");
                                e.printStackTrace();
                            }
                            success=false;
                        }
                        if (success) {
                            // Networks are removed only after a successful send, with the same
                            // count that getNetworksAsJson read.
                            mFramesManager.pollNetworks(NETWORKS_TO_SEND);
                            // Only full batches update the rate: e.g. four frames sent in 0.5
                            // units of Utils.getTimeStampDouble give 8, which setUploadFps clamps
                            // and smooths into the frame throttle.
                            if (countToSend == COUNT_TO_SEND){
                                double currentUploadFps = mFramesManager.getUploadFps();
                                double sendTime = Utils.getTimeStampDouble() - startUploadTime;
                                mFramesManager.setUploadFps(toSend.size() / sendTime);
                                if (DEBUG) {
                                    debug("Sending time " + sendTime + "  calculated fps " + toSend.size() / sendTime);
                                }
                                if (DEBUG && currentUploadFps!=mFramesManager.getUploadFps()) {
                                    debug("Upload fps changed " + mFramesManager.getUploadFps());
                                    debug("Current state: Upload size: " + mFramesManager.getUploadQueueSize());
                                }
                            }
                        }
                    }
                    // Sleeping 50 ms when nothing was sent keeps the loop from spinning while the
                    // queue fills.
                    if (!smthngChanged){
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            debug("upload thread is dead");
        }
    }

    /**
     * Static, so it switches uploading off or on for every FrameUploader's thread at once.
     */
    public static void setOffline(boolean isOffline){
        FrameUploader.offline.set(isOffline);
    }

    public void newVideoStarted(String guid, int width, int height, int orientation) {
        mFramesManager.newVideoStarted(guid, width, height, orientation);
    }


    public static void debug(String message){
        if (DEBUG) Log.e(TAG, message);
    }
}
