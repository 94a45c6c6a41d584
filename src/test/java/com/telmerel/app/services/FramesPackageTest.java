/*
 * Robolectric tests for FramesPackage, covering counts, peek and poll, emptiness, the
 * last-in-video flag, compactFast and equals. Every package comes from getFilledPackage, which
 * offers 20 frames to a PackageBuilder of capacity 15 and commits. The builder accepts a frame
 * only while it falls in the same whole second as the start time and fewer than 15 are held.
 * readBytes is a plain stream-to-array helper.
 */
package com.telmerel.app.services;

import com.telmerel.app.activities.Main;
import com.telmerel.app.data.Frame;
import com.telmerel.app.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramesPackageTest {

    @Test
    public void isEmptyTest(){
        FramesPackage framePackage = getFilledPackage();
        Assert.assertFalse("Must be not empty", framePackage.isEmpty());
        // Polling exactly getCount() frames takes all of them.
        framePackage.pollFrames(framePackage.getCount());
        Assert.assertTrue("Must be empty", framePackage.isEmpty());
    }

    @Test
    public void setIsLastInVideoTest(){
        FramesPackage framePackage = getFilledPackage();
        framePackage.setIsLastInVideo(true);
        Assert.assertTrue("Must be last", framePackage.isLastInVideo());
        framePackage.setIsLastInVideo(false);
        Assert.assertFalse("Bust be not last", framePackage.isLastInVideo());
    }

    @Test
    public void getCountTest() {
        FramesPackage framePackage = getFilledPackage();
        // Start 1000 and step 66 put frames 0 to 15 before 2000 ms, 16 in all, but capacity 15
        // keeps only 15.
        int count = 15;
        Assert.assertTrue("Wrong count of elements ", framePackage.getCount() == count);
        framePackage.pollFrames(1);
        Assert.assertTrue("Must be less by one", framePackage.getCount() == count - 1);
        framePackage.pollFrames(5);
        Assert.assertTrue("Must be less by 6", framePackage.getCount() == count - 6);
        // Asking for more than is left takes the remaining 9 and leaves 0.
        framePackage.pollFrames(100);
        Assert.assertTrue("Must be 0", framePackage.getCount()  == 0);

    }

    @Test
    public void addFrameTimeTest() {
        // 1241500 ms lies in second 1241. With 100 ms steps, frames 0 to 4 (up to 1241900) are
        // accepted and frame 5 at 1242000 is refused.
        long startTime = 1241500;
        FramesPackage framePackage = getFilledPackage(startTime, 100);
        Assert.assertTrue("Wrong start time in seconds ", startTime / 1000 ==  framePackage.getStartTimeStampSeconds());
        for (Frame frame : framePackage.peekFrames()) {
            Assert.assertTrue("Wrong frame time in seconds for frame " + frame, startTime / 1000 ==  frame.getTimestamp() / 1000);
        }

    }



    @Test
    public void compactSizeTest() {
        FramesPackage framePackage = getFilledPackage();
        int count = framePackage.getCount();
        // A limit of 30, above the 15 held, keeps every frame.
        Assert.assertTrue("Wrong count of elements after compactFast with value max*2", framePackage.compactFast(30) == count);
        Assert.assertTrue("Wrong count of elements after compactFast with value count / 2", framePackage.compactFast(count / 2) <= count / 2 + 1);
        // Every call works on the same package, so 0 comes after the halving; the -1 case starts
        // from a new 15-frame package.
        Assert.assertTrue("Wrong count of elements after compactFast with value 0 ", framePackage.compactFast(0) == 1);
        Assert.assertTrue("Wrong count of elements after compactFast with value -1", getFilledPackage().compactFast(-1) == 1);
    }

    @Test
    public void peekTest() {
        FramesPackage framePackage = getFilledPackage();
        int count = framePackage.getCount();
        Assert.assertTrue("Wrong count of elements after peek all", framePackage.peekFrames().size() == count
                && framePackage.getCount() == count);
        Assert.assertTrue("Wrong count of elements after peek 2", framePackage.peekFrames(2).size() == 2
                && framePackage.getCount() == count);
        // Peeking more than are held returns all of them and removes none.
        Assert.assertTrue("Wrong count of elements after peek Max*2", framePackage.peekFrames(30).size() == count
                && framePackage.getCount() == count);
    }


    @Test
    public void equalsTest() throws InterruptedException {
        // acc1 holds 1000 to 1900 ms (10 frames), acc2 1500 to 1900 (5), and acc3 2000 to 2900
        // (10). acc3 has acc1's count but other times, and both compare unequal.
        FramesPackage acc1 = getFilledPackage(1000, 100);
        FramesPackage acc2 = getFilledPackage(1500, 100);
        FramesPackage acc3 = getFilledPackage(2000, 100);

        Assert.assertTrue("Must be equals", acc1.equals(acc1));
        Assert.assertFalse("Must not be equals", acc1.equals(acc2));
        Assert.assertFalse("Must not be equals", acc1.equals(acc3));
        Assert.assertFalse("Must not be equals", acc1.equals(null));

    }

    @Test
    public void pollTest() {
        FramesPackage framePackage = getFilledPackage();
        int count = framePackage.getCount();
        framePackage.pollFrames(2);
        Assert.assertTrue("not valid count", framePackage.getCount() == count - 2);
        // The frame peekFrames(1) shows is the one pollFrames(1) removes, so both read from the
        // same end.
        Assert.assertTrue("must be the same", framePackage.peekFrames(1).get(0).equals(framePackage.pollFrames(1).get(0)));
        framePackage.pollFrames(100000);
        Assert.assertTrue("must be the same", framePackage.getCount()  == 0);
    }

    public static FramesPackage getFilledPackage() {
        return getFilledPackage(1000, 66);
    }

    public static FramesPackage getFilledPackage(long startTime, int delta) {
        Main acitivity = Robolectric.buildActivity(Main.class).get();
        byte[] data = new byte[700_000];
        // Capacity 15 caps the package even when more frames fit in the second.
        FramesPackage.PackageBuilder packageBuilder = new FramesPackage.PackageBuilder(15);
        String guid = UUID.randomUUID().toString();
        // Start of the next whole second: 1000 gives 2000, and 1241500 gives 1242000.
        long nextTime = (startTime / 1000 + 1) * 1000;
        for (int i=0; i < 20; i ++) {
            byte[] bytes = data.clone();
            Frame frame = new Frame(bytes, (startTime + i * delta), guid);
            // The 2 ms pause below keeps these millisecond names apart from frame to frame.
            frame.setFile(Long.toString(Utils.getTimestampMillis()));
            boolean result = packageBuilder.add(frame, guid);
            // A frame must be accepted if it is before nextTime with index under 15, and refused
            // if it is at or after nextTime or its index is 15 or more.
            Assert.assertTrue("Adding fail: wrong result on index " + i + " frame: " + frame,
                    (frame.getTimestamp() < nextTime
                            && result && i < 15)
                            || (frame.getTimestamp() >= nextTime && !result)
                            ||
                            (!result && i >= 15));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // commit returns the package that holds the accepted frames.
        return packageBuilder.commit();
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns every byte read; the stream is left
     * open.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
