/*
 * Robolectric tests that drive a FramesPackageManager through its public calls: frames, geopoints
 * and network states are added, and then sizes, JSON output, polls and the upload rate are
 * checked. Most tests get their manager from getFilledPackageManager, which starts a video under a
 * random id and adds frames with evenly spaced timestamps. JSON results are counted by parsing
 * them back with Jackson in getJsonEntrysCount. setUp builds a fresh activity and Api before each
 * test, and emulate sends polled frames through that Api.
 */
package com.telmerel.app.services;

import android.location.Location;

import com.androidquery.AQuery;
import com.telmerel.app.MyApplication;
import com.telmerel.app.activities.Main;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.Frame;
import com.telmerel.app.data.GeoPoint;
import com.telmerel.app.data.NetworkState;
import com.telmerel.app.utils.OutOfMemoryOException;
import com.telmerel.app.utils.Utils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramesPackageManagerTest {

    private boolean waitUploadResponse = false;

    /**
     * Wraps an AQuery over the test activity. setUp replaces it before every test, and emulate
     * uploads through it.
     */
    private Api mApi;

    @Before
    public void setUp() {
        // A static field, so this value stays set for the rest of the test run, not just this
        // test.
        MyApplication.version = "test";
        // Robolectric's get() returns the activity instance without running onCreate or any other
        // lifecycle step.
        Main acitivity = Robolectric.buildActivity(Main.class).get();
        mApi = new Api(new AQuery(acitivity));
    }

    @Test
    public void addTest() {
        int frameCount = 100;
        int delta = 30;
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, delta, frameCount);
        int packagesCount = (int) Math.ceil((float) frameCount / 33);
    }

    @Test
    public void addGeopointTest() throws ParseException {
        // Only frames are added here, so the geopoint store of the new manager starts empty.
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, 100, 100);
        Assert.assertTrue("Must be no geopoints", framesPackageManager.getGeopointsSize() == 0);
        for (int i =0; i < 100; i ++) {
            // A Location built from a provider name alone, so every point starts from the same
            // empty fix.
            GeoPoint point = new GeoPoint(new Location("gps"), "UTC+4", "klfjjgfkgj948759hgkdfg8489537ksdfh", 0);
            framesPackageManager.addGeoPoint(point);
        }
        // All 100 points share one time, so only the first is kept.
        Assert.assertTrue("Must be 1 geopoint", framesPackageManager.getGeopointsSize() == 1);
        // Asking for 100 returns what is stored, and the store is empty afterwards, so this call
        // removes what it returns.
        String json = framesPackageManager.getGeoPointsAsJson(100, 99999999999L);
        Assert.assertTrue("Must be no geopoints", framesPackageManager.getGeopointsSize() == 0);

        for (int i =0; i < 10; i ++) {
            GeoPoint point = new GeoPoint(new Location("gps"), "UTC+4", "klfjjgfkgj948759hgkdfg8489537ksdfh", 0);
            // Ten stamps from 12:10:00 to 12:10:09 fall in ten different seconds, so none counts
            // as a duplicate of another.
            point.setTimestamp("2030-01-01 12:10:0" + i);
            framesPackageManager.addGeoPoint(point);
        }
        // All ten are kept because they are distinct and fewer than the 30 the queue holds.
        Assert.assertTrue("Must be no geopoints", framesPackageManager.getGeopointsSize() == 10);

    }

    @Test
    public void getGeopointsAsJsonTest() {
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, 100, 100);
        for (int i =0; i < 100; i ++) {
            GeoPoint point = new GeoPoint(new Location("gps"), "UTC+4", "klfjjgfkgj948759hgkdfg8489537ksdfh", 0);
            // Stamps of 0, 1000, … 99 000 ms put each point in its own second, so only the queue's
            // size limit cuts them down.
            point.setLongTimestamp(i * 1000);
            framesPackageManager.addGeoPoint(point);
        }
        // The queue keeps the first 30. Each call removes what it returns: asking for 60 gets the 30
        // and leaves none, so the next two calls get nothing.
        String json = framesPackageManager.getGeoPointsAsJson(60, 99999999999L);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 30);
        Assert.assertTrue("Wrong size of current points", framesPackageManager.getGeopointsSize() == 0);
        json = framesPackageManager.getGeoPointsAsJson(30, 99999999999L);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 0);
        json = framesPackageManager.getGeoPointsAsJson(30, 99999999999L);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 0);
        for (int i =0; i < 100; i ++) {
            GeoPoint point = new GeoPoint(new Location("gps"), "UTC+4", "klfjjgfkgj948759hgkdfg8489537ksdfh", 0);
            // Points 500 ms apart: 100 of them cover 100 000 000 to 100 049 500 ms, which is 50
            // distinct seconds. One point is kept per second, and the queue holds 30 of them.
            point.setLongTimestamp(100000000 + i * 500);
            framesPackageManager.addGeoPoint(point);
        }

        Assert.assertTrue("Wrong size of  geopoints", framesPackageManager.getGeopointsSize() == 30);
    }

    /**
     * Returns the size of the root node: the element count for an array, the field count for an
     * object, and 0 for a plain value.
     */
    private int getJsonEntrysCount(String json) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, true);

        JsonNode response = null;
        try {
            response = mapper.readTree(json);
            return response.size();
        } catch (IOException e) {
            // Assert.fail throws, so the return below is never reached; it only lets the method
            // compile.
            Assert.fail("can't read json");
            return -1;
        }

    }


    @Test
    public void addNetworkTest() {
        // One frame is enough here, since only network states are checked.
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, 100, 1);
        // A new manager holds no network states, whatever frames it was filled with.
        Assert.assertTrue("Networks must be 0 after framesManager created", framesPackageManager.getNetwroksCount() == 0);
        for (int i =0; i < 100; i ++) {
            // All states get nearly the same timestamp; the queue keeps the first 5.
            NetworkState state = new NetworkState("wifi", System.currentTimeMillis());
            framesPackageManager.addNetworkState(state);
        }
        Assert.assertTrue("Networks must be 0 after framesManager created", framesPackageManager.getNetwroksCount() == 5);
    }

    @Test
    public void getNetworksAsJsonTest() {
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, 100, 1);
        for (int i =0; i < 100; i ++) {
            NetworkState state = new NetworkState("wifi", System.currentTimeMillis());
            framesPackageManager.addNetworkState(state);
        }
        // The queue keeps the first 5. Unlike the geopoint variant, this call leaves the stored
        // states in place: the count stays 5, and each request returns just the 5 there are.
        String json = framesPackageManager.getNetworksAsJson(60);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 5);
        Assert.assertTrue("Wrong size of current points", framesPackageManager.getNetwroksCount() == 5);
        json = framesPackageManager.getNetworksAsJson(30);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 5);
        Assert.assertTrue("Wrong size of current points", framesPackageManager.getNetwroksCount() == 5);
        json = framesPackageManager.getNetworksAsJson(1000);
        Assert.assertTrue("Wrong size of parsed points", getJsonEntrysCount(json) == 5);
        Assert.assertTrue("Wrong size of current points", framesPackageManager.getNetwroksCount() == 5);
    }

    @Test
    public void pollNetworksTest() {
        FramesPackageManager framesPackageManager = getFilledPackageManager(122314400, 100, 1);
        for (int i =0; i < 100; i ++) {
            NetworkState state = new NetworkState("wifi", System.currentTimeMillis());
            framesPackageManager.addNetworkState(state);
        }
        // The queue keeps the first 5. pollNetworks removes entries: a poll of 60 with 5 stored
        // empties the store, and later polls leave it empty.
        framesPackageManager.pollNetworks(60);
        Assert.assertTrue("Wrong size of current points", framesPackageManager.getNetwroksCount() == 0);
        framesPackageManager.pollNetworks(30);
        Assert.assertTrue("Wrong size of parsed points", framesPackageManager.getNetwroksCount() == 0);
        framesPackageManager.pollNetworks(30);
        Assert.assertTrue("Wrong size of parsed points", framesPackageManager.getNetwroksCount()  == 0);
    }

    @Test
    public void processTest() throws IOException {
        int frameCount = 100;
        int processPackCount = 30;
        int delta = 100;
        // Frames 0 to 99 sit 100 ms apart, starting at 122 314 400 ms.
        FramesPackageManager framesPackageManager =
                getProcessedPackageManager(122314400, delta, frameCount, processPackCount);
        // The division is done in ints: 1000 / 100 = 10 frames per second, so 100 frames make 10
        // packages. Frames 100 ms apart all pass the 10 fps start, and the queue holds 30.
        int packagesCount = (int) Math.ceil((float) frameCount / (1000 / delta));
        // The expected 30 is the queue's capacity; getProcessedPackageManager passes on only the
        // start time, spacing and count.
        Assert.assertTrue("Wrong value of seconds in upload queue", framesPackageManager.getUploadQueueSize() == processPackCount);

    }

    /**
     * Delegates to getFilledPackageManager with the same start time, spacing and count.
     */
    public static FramesPackageManager getProcessedPackageManager(
            long startTime, int delta, int frameCount, int processed) throws IOException {
        FramesPackageManager framesPackageManager = getFilledPackageManager(startTime, delta, frameCount);
        return framesPackageManager;
    }

    @Test
    public void pollTest() throws IOException {
        int frameCount = 1200;
        int processPackCount = 30;
        int delta = 135;
        int countToPoll = 4;
        int sizeToSend = 7;
        FramesPackageManager framesPackageManager =
                getProcessedPackageManager(122314400, delta, frameCount, processPackCount);
        // Integer division gives 1000 / 135 = 7 frames per second, and ceil(1200 / 7) =
        // ceil(171.43) = 172.
        int packagesCount = (int) Math.ceil((float) frameCount / (1000 / delta));
        for (int i = 0; i < countToPoll; i ++) {
            // The queue holds 30 of the 1200 frames, so four polls of 7 frames each take 28 of them.
            List<Frame> frames = framesPackageManager.poll(sizeToSend, framesPackageManager.getLastVideoGuid(), false);
            Assert.assertNotNull("Poll returns null ", frames);
            Assert.assertTrue("Wrong count of frames " + ", frames length " + frames.size(),frames.size() >= sizeToSend);
        }
        // After 28 frames are taken, the queue must still be no larger than the 172 packages
        // computed above.
        Assert.assertTrue("Wrong size of queue " , framesPackageManager.getUploadQueueSize() <= packagesCount);
    }

    @Test
    public void setUploadFpsTest() throws IOException {

        FramesPackageManager framesPackageManager =
                getProcessedPackageManager(122314400, 100,  100, 10);
        // A new manager starts at 10 fps. One call with 5 only moves it to 7, and repeated calls
        // with 10 reach 10.
        Assert.assertTrue("Not correct fps", framesPackageManager.getUploadFps() == 10);
        // The expected values fit new = old + 0.6 × (target − old): 10 + 0.6 × (5 − 10) = 7.
        framesPackageManager.setUploadFps(5);
        Assert.assertTrue("Not correct fps", framesPackageManager.getUploadFps() == 7);

        for (int i = 0; i < 10; i ++) {
            framesPackageManager.setUploadFps(10);
        }
        // Ten steps from 7 toward 10 leave a gap of 3 × 0.4^10, about 0.0003, inside the 0.001
        // tolerance.
        Assert.assertEquals("Not correct fps", 10, framesPackageManager.getUploadFps(), 0.001);

        for (int i = 0; i < 5; i ++) {
            // From 10, the targets 1, 2, 3, 4 and 5 give 4.6, 3.04, 3.016, 3.606 and 4.443.
            framesPackageManager.setUploadFps(i + 1);
        }
        // Targets 1 to 5 in turn end at 4.443, not 5, because each call moves only part of the way.
        Assert.assertEquals("Not correct fps", 4.443, framesPackageManager.getUploadFps(), 0.001);

        for (int i = 0; i < 5; i ++) {
            // 0.1 + (4.443 − 0.1) × 0.4^5 = 0.1 + 4.343 × 0.01024 ≈ 0.144.
            framesPackageManager.setUploadFps(0);
        }
        // A target of 0 counts as 0.1, so the rate heads for 0.1 and is at 0.144 after five calls.
        Assert.assertEquals("Not correct fps", 0.144, framesPackageManager.getUploadFps(), 0.001);

        for (int i = 0; i < 5; i ++) {
            // Clamped to 0.1, the gap shrinks to 0.044 × 0.01024, so the rate is about 0.1005.
            framesPackageManager.setUploadFps(-1);
        }
        // Negative targets never take the rate below 0.1.
        Assert.assertEquals("Not correct fps", 0.100, framesPackageManager.getUploadFps(), 0.001);

        for (int i = 0; i < 5; i ++) {
            // Clamped to 15: 15 − (15 − 0.1) × 0.4^5 = 15 − 0.153 ≈ 14.847.
            framesPackageManager.setUploadFps(100);
        }
        // Targets above 15 count as 15: five calls reach 14.847.
        Assert.assertEquals("Not correct fps", 14.847, framesPackageManager.getUploadFps(), 0.001);
    }


    /**
     * The arguments are frame count, processing interval, upload interval and camera interval, all
     * in ms; 66 ms between camera frames is about 15 frames per second.
     */
    public void slowProcessSlowUploadTest() throws IOException {
        emulate(1000, 1200, 1200, 66);
    }

    public void slowProcessFastUploadTest() throws IOException {
        emulate(1000, 1200, 600, 66);
    }

    public void fastProcessSlowUploadTest() throws IOException {
        emulate(1000, 600, 1200, 66);
    }

    /**
     * 62 ms between camera frames is about 16 frames per second, while processing and upload both
     * run every 300 ms.
     */
    public void fastProcessFastUploadTest() throws IOException {
        emulate(1000, 300, 300, 62);
    }

    /**
     * Runs in real time with one shared clock per pass. A frame is added once more than
     * cameraDelta ms have passed, and up to 4 frames are polled and sent once more than
     * uploadDelta ms have passed. The loop ends after count frames are made and count uploads are
     * done.
     */
    private void emulate(int count, int processDelta, int uploadDelta, int cameraDelta) throws IOException {
        Main acitivity = Robolectric.buildActivity(Main.class).get();
        byte[] data = new byte[1000 * 100];
        long lastProcessTime = 0;
        long lastUploadTime = 0;
        long lastCamTime = 0;
        int framesGenerated = 0;
        int framesProcessed = 0;
        int framesUploaded = 0;
        FramesPackageManager framesPackageManager = new FramesPackageManager();
        String guid = UUID.randomUUID().toString();
        // framesUploaded goes up once per non-null poll, not once per frame, so the loop needs
        // count polls that return something.
        while (framesGenerated < count || framesUploaded < count) {
            boolean smthngChanged = false;
            long currentTime = Utils.getTimestampMillis();
            // The test is strictly greater, so with cameraDelta 66 and 10 ms sleeps a new frame
            // comes every 70 ms or more.
            if (framesGenerated < count && currentTime - lastCamTime > cameraDelta) {
                lastCamTime = currentTime;
                // Each frame gets its own copy of the 100 000-byte buffer, so frames never share
                // one array.
                Frame frame = new Frame(data.clone(), currentTime, guid);
                frame.setFile("testFile");
                framesPackageManager.add(frame);
                smthngChanged = true;
                framesGenerated ++;
            }

            if (framesProcessed < count && currentTime - lastProcessTime > processDelta) {
                lastProcessTime= currentTime;
            }
            FramesPackageManager.VideoInfo videoInfo = new FramesPackageManager.VideoInfo(640, 480, 0);
            if (framesUploaded < count && currentTime - lastUploadTime > uploadDelta) {
                lastUploadTime = currentTime;
                List<Frame> frames = framesPackageManager.poll(4, framesPackageManager.getLastVideoGuid(), false);
                if (frames != null) System.out.println("Upload package with size " + frames.size());
                if (frames != null) {
                    try {
                        // A failed send is printed and still counted as an upload, so an error
                        // does not stop the loop.
                        mApi.saveFrameSocket(frames, "UTC+4", "",
                                framesPackageManager.getNetworksAsJson(10), "1", videoInfo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    smthngChanged = true;
                    framesUploaded ++;
                }

            }


            if (smthngChanged) {
                System.out.println("Current fps " + framesPackageManager.getCurrentFps() + " generated " + framesGenerated + " processed " + framesProcessed
                        + " uploaded: " + framesUploaded);
            }
            try {
                // The 10 ms pause sets how finely the three timers are checked.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Starts a video with a random id, then adds frameCount frames stamped startTime, startTime +
     * delta, and so on. A frame that add rejects with OutOfMemoryOException is printed and
     * skipped, and the loop goes on, so the manager can hold fewer frames than requested.
     */
    public static FramesPackageManager getFilledPackageManager(long startTime, int delta, int frameCount) {
        Main acitivity = Robolectric.buildActivity(Main.class).get();
        byte[] data = new byte[1000 * 100];
        FramesPackageManager framesPackageManager;
        String guid = UUID.randomUUID().toString();
        framesPackageManager = new FramesPackageManager();
        framesPackageManager.debug = true;
        // as the service does when a recording starts; 320 x 200 NV21 fits the 100 000 bytes
        framesPackageManager.newVideoStarted(guid, 320, 200, 0);
        for (int i =0; i < frameCount; i ++) {
            // A copy per frame, so no two frames share the zero-filled buffer.
            byte[] bytes = data.clone();
            Frame frame = new Frame(bytes, startTime + i * delta, guid);
            try {
                framesPackageManager.add(frame);
            } catch (OutOfMemoryOException e2) {
                e2.printStackTrace();
            }
        }
        return framesPackageManager;
    }

}
