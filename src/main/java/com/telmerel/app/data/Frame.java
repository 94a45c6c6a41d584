/*
 * Holds one preview frame's bytes with its timestamp and video guid. process replaces the NV21
 * bytes with JPEG bytes, so getData returns different content before and after it. The bytes must
 * be NV21 of the width and height passed to process.
 */
package com.telmerel.app.data;

import android.graphics.Bitmap;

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

	public void setFile(String file) {
		mFile = file;
	}

	/**
	 * Turns the NV21 bytes into RGB and those into the JPEG. Bitmap rather than YuvImage, whose
	 * JPEG encoder is native code that Robolectric leaves out: it wrote nothing there.
	 */
	public void process(int width, int height) throws OutOfMemoryOException {
		try {
			int[] rgb = new int[width * height];
			for (int i = 0; i < rgb.length; i++) {
				// NV21 keeps width*height Y bytes, then one V,U pair per 2x2 block. E.g. with
				// width 4 and height 2, i 5 (row 1, column 1) gives uv = 8 + 0 + 0 = 8, shared
				// with pixels 0, 1 and 4.
				int uv = width * height + i / width / 2 * width + (i % width & ~1);
				float y = mData[i] & 0xff, v = (mData[uv] & 0xff) - 128, u = (mData[uv + 1] & 0xff) - 128;
				// channel clamps each result to 0..255 before it is shifted into place, and the
				// top byte makes the pixel opaque.
				rgb[i] = 0xff000000 | channel(y + 1.402f * v) << 16 | channel(y - 0.344f * u - 0.714f * v) << 8 | channel(y + 1.772f * u);
			}
			Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
			// Frees the bitmap's pixels right away instead of waiting for the collector.
			bitmap.recycle();
			mData = jpeg.toByteArray();
		} catch (OutOfMemoryError e) {
			// Rethrown as OutOfMemoryOException, which process declares, so callers see it in the
			// signature.
			throw new OutOfMemoryOException(e);
		}
	}

	private static int channel(float value) {
		return Math.max(0, Math.min(255, (int) value));
	}

	@Override
	public String toString() {
		return "Frame{video=" + mVideoGuid + ", timestamp=" + mTimestamp + ", file=" + mFile + "}";
	}
}
