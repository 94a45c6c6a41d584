package com.telmerel.app.data;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.telmerel.app.utils.OutOfMemoryOException;

import java.io.ByteArrayOutputStream;

/**
 * One camera preview frame of a video. process turns its NV21 bytes into the JPEG that is
 * uploaded.
 */
public class Frame {

	private static final int JPEG_QUALITY = 60;

	private byte[] mData;
	private final long mTimestamp;
	private final String mVideoGuid;
	private String mFile;

	/** Set on frames that a package keeps when it is compacted. */
	public boolean markedNotToDel = false;

	public Frame(byte[] data, long timestamp, String videoGuid) {
		mData = data;
		mTimestamp = timestamp;
		mVideoGuid = videoGuid;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public String getVideoGuid() {
		return mVideoGuid;
	}

	/** The preview bytes before process, the JPEG after it. */
	public byte[] getData() {
		return mData;
	}

	public String getFile() {
		return mFile;
	}

	public void setFile(String file) {
		mFile = file;
	}

	public void process(int width, int height) throws OutOfMemoryOException {
		try {
			YuvImage image = new YuvImage(mData, ImageFormat.NV21, width, height, null);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, jpeg);
			mData = jpeg.toByteArray();
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryOException(e);
		}
	}

	@Override
	public String toString() {
		return "Frame{video=" + mVideoGuid + ", timestamp=" + mTimestamp + ", file=" + mFile + "}";
	}
}
