/*
 * Buffers outgoing data for the uploader in bounded queues (up to 30 frames, 30 geo points and 5
 * network states) and keeps per-video info keyed by guid. add throttles incoming frames by
 * timeDelta, and setUploadFps, fed with the measured upload rate, recomputes that throttle so the
 * accepted frame rate follows upload speed. poll hands out batches from a single video, the JSON
 * getters serialize side data, and pollNetworks removes networks only after a send. When their
 * queue is full, frames, geo points and networks are dropped rather than waited on.
 */
package com.telmerel.app.services;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.NetworkState;
import com.telmerel.app.utils.OutOfMemoryOException;
import com.telmerel.app.utils.Statistics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FramesPackageManager {

    public boolean debug = false;


    private static final boolean DEBUG = false;

    /**
     * Starts at 10 fps, so timeDelta starts at 100 ms between accepted frames.
     */
    private double currentFps = 10.0;

    private double uploadFps = currentFps;

    private double timeDelta = 1000.0 / currentFps;

    private GeoPoint mLastKnownGeopoint = null;

    private ConcurrentHashMap<String, VideoInfo> videosInfo = new ConcurrentHashMap<String, VideoInfo>();

    private BlockingQueue<Frame> framesToUpload = new LinkedBlockingQueue<Frame>(30);

    private BlockingQueue<GeoPoint> geoPoints = new LinkedBlockingQueue<GeoPoint>(30);

    private BlockingQueue<NetworkState> networkStates = new LinkedBlockingQueue<NetworkState>(5);

    public FramesPackageManager(){

    }

    public void newVideoStarted(String guid, int width, int height, int orientation){
        videosInfo.put(guid, new VideoInfo(width,height, orientation));
    }

    public void videoSent(String guid){
        videosInfo.remove(guid);
    }

    public double getUploadFps() {
        return uploadFps;
    }

    public int getGeopointsSize(){
        return geoPoints.size();
    }

    public double getCurrentFps() {
        return currentFps;
    }

    public int getUploadQueueSize(){
        return framesToUpload.size();
    }

    /**
     * Starts at -1, so the first frame passes the throttle unless its timestamp is below timeDelta
     * - 1; it is updated only when a frame is actually queued.
     */
    private long lastReceivedFrameTime = -1;

    /**
     * Processes the frame and queues it for upload; the frame is dropped if it comes sooner than timeDelta
     * after the last queued frame, if its video info is missing or if the queue is full
     * @param frame
     * @throws com.telmerel.app.utils.OutOfMemoryOException
     */
    public void add(Frame frame) throws OutOfMemoryOException {
        // E.g. at 100 ms spacing, a frame 60 ms after the last queued one is dropped.
        if ((frame.getTimestamp() - lastReceivedFrameTime) < timeDelta) {
            // we drop frame,
            return;
        }
        if (framesToUpload.remainingCapacity()>0){
            VideoInfo info = videosInfo.get(frame.getVideoGuid());
            if (info == null){
                BugSenseHandler.sendException(new IOException("video info lost on processing"));
            }else {
                // Processing uses the registered width and height and runs before offer, which can
                // still fail if another thread filled the queue after the capacity check.
                frame.process(info.width,info.height);
                boolean added = framesToUpload.offer(frame);
                if (added) lastReceivedFrameTime = frame.getTimestamp();
                if (FrameUploader.DEBUG) Log.e("Uploader", "frame added to upload " + added);
            }
        } else {
            if (FrameUploader.DEBUG) Log.e("Uploader", "Frames queue is full with size " + framesToUpload.size() +
                    ", lost frame " + frame.toString());
        }
    }

    public void addGeoPoint(GeoPoint geoPoint){
        // Keeps at most one point per 1000 ms of point timestamps; the last-known point advances
        // even if the full queue refuses the point.
        if ((mLastKnownGeopoint==null) || geoPoint.getTimestamp()-mLastKnownGeopoint.getTimestamp()>= 1000L) {
            mLastKnownGeopoint = geoPoint;
            geoPoints.offer(geoPoint);
        }
    }

    public String getGeoPointsAsJson(int count, long idealTimeStamp){
        // Removes up to count points from the queue; returns an empty string when none are queued
        // or serialization fails, and removed points are not put back.
        if (!geoPoints.isEmpty()){
            ObjectMapper om = new ObjectMapper();
            ArrayList<GeoPoint> ps = new ArrayList<GeoPoint>();
            GeoPoint p;
            for (int i=0; i< count; i++){
                p = geoPoints.poll();
                if (p==null) break;
                ps.add(p);
            }
            String geoPoints = "";
            try {
                geoPoints = om.writeValueAsString(ps);
            } catch (IOException e) {
                return geoPoints;
            }
            return geoPoints;
        } else {
            return "";
        }
    }

    public void addNetworkState(NetworkState networkState){
        networkStates.offer(networkState);
    }

    public int getNetwroksCount(){
        return networkStates.size();
    }

    public String getNetworksAsJson(int count){
        // Reads the oldest count states without removing them; the caller must call pollNetworks
        // with the same count after a successful send, or the same states are sent again next
        // time.
        if (!networkStates.isEmpty()){
            // read from a copy, sent networks are removed later by pollNetworks
            Queue<NetworkState> fakeNetworkState = new LinkedList<NetworkState>(networkStates);
            ObjectMapper om = new ObjectMapper();
            ArrayList<NetworkState> ns = new ArrayList<NetworkState>();
            NetworkState n;
            for (int i=0; i< count; i++){
                n = fakeNetworkState.poll();
                if (n==null) break;
                ns.add(n);
            }
            String networks = "";
            try {
                networks = om.writeValueAsString(ns);
            } catch (IOException e) {
                return networks;
            }
            return networks;
        } else {
            return "";
        }
    }

    /**
     * After it we need to poll networks to remove sent networks
     * @param countToSend
     */
    public void pollNetworks(int countToSend) {
        for (int i=0; i< countToSend; i++){
            networkStates.poll();
        }
    }


    public void onLowMemory(){
        Statistics.uploaderEvent("low_memory");
        // E.g. 10 fps becomes 6.67, then 6. timeDelta is not recomputed here, so the add throttle
        // changes only at the next setUploadFps, which also overwrites currentFps.
        currentFps /=1.5;
        currentFps = (int) currentFps;
        System.gc();
    }

    public List<Frame> poll(int count, String guid, boolean videoFinished) {
        List<Frame> result = new ArrayList<Frame>();
        // Unless the video is finished, nothing is returned until at least count frames are
        // queued, so partial batches wait.
        if (!videoFinished && framesToUpload.size()<count){
            return result;
        }
        Frame f;
        while (result.size()<count){ // we need only count of frames, not time interval
            f = framesToUpload.peek();
            // Stops at the first frame of another video, so a batch never mixes guids and the next
            // video's frames stay queued.
            if (f==null || !guid.equals(f.getVideoGuid())) break;
            result.add(framesToUpload.poll());
        }
        return result;
    }

    public void setUploadFps(double upFps) {
        // ограничить fps
        if (upFps > 15) upFps = 15;
        else if (upFps <= 0) upFps = 0.1;
        // The clamped rate is blended as 0.4 old + 0.6 new: from 10 with a measured 5 it gives 7,
        // so timeDelta becomes about 143 ms.
        uploadFps = uploadFps * 0.4 + upFps * 0.6;
        currentFps = uploadFps;
        timeDelta = 1000.0 / currentFps;
    }

    public String getLastVideoGuid() {
        // The head of the queue is the oldest queued frame; the result is an empty string when
        // nothing is queued.
        Frame frame = framesToUpload.peek();
        return frame == null ?"" :frame.getVideoGuid();
    }

    public VideoInfo getVideoInfo(String guid) {
        return videosInfo.get(guid);
    }

    public void videoFinished(String videoGuid) {
        VideoInfo videoInfo = videosInfo.get(videoGuid);
        // it possible to call twice and to b null
        if (videoInfo!=null) videoInfo.setFinished(true);
    }

    /**
     * width and height feed Frame.process in add, and finished lets poll release a short final
     * batch.
     */
    public static class VideoInfo{
        int width, height, orientation;

        private boolean finished;

        public VideoInfo(int width, int height, int orientation) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getOrientation() {
            return orientation;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }

}
