/*
 * Groups frames of one video into packages that each cover one whole second, and thins them to a
 * target frame rate. PackageBuilder collects frames whose timestamps fall in the same second, up
 * to MAX_FPS, and commit copies them into a FramesPackage. compactFast or compactSlow then reduce
 * the package, and peekFrames or pollFrames hand frames out. Two packages are equal when they
 * share start second and guid.
 */
package com.telmerel.app.services;

import com.telmerel.app.data.Frame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FramesPackage {

	public static class PackageBuilder {

		private int fps = 10;

		private long startTime = -1;

		private String guid;

		private ArrayList<Frame> frames = new ArrayList<Frame>(MAX_FPS);

		public PackageBuilder(int fps){
			this.fps = fps;
		}

		/**
		 * Add frame to builder
		 * @param frame
		 */
		public boolean add(Frame frame, String guid){
			// The first frame fixes the second (timestamp / 1000) and the guid; later frames are
			// accepted only in that second and while fewer than MAX_FPS are held, and their guid
			// argument is ignored. E.g. after 2000, frame 2999 is added and 3000 is refused.
			boolean added = true;
			if (startTime == -1){
                this.guid = guid;
				startTime = frame.getTimestamp() / 1000;
				frames.add(frame);
			} else if (frames.size() < MAX_FPS && frame.getTimestamp() / 1000 == startTime){
				frames.add(frame);
			} else{
				added = false;
			}
			return added;
		}

		public FramesPackage commit(){
			// The constructor copies the list into a CopyOnWriteArrayList, so a reset afterwards
			// does not empty the committed package.
			return new FramesPackage(frames, startTime, guid);
		}

		/**
		 * The guid is kept here; the next add overwrites it because startTime is back to -1.
		 */
		public void reset(){
			frames.clear();
			startTime = -1;
		}
	}


	public static final int MAX_FPS = 15;

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	private boolean lastInVideo = false;

	public void setIsLastInVideo(boolean isLast){
		lastInVideo = isLast;
	}

	public long getStartTimeStampSeconds(){
		return startTimeStampSeconds;
	}

	private  long startTimeStampSeconds;

	private String guid;

	private List<Frame> frames;

	public FramesPackage(ArrayList<Frame> frames, long startTime, String guid) {
		this.frames = new CopyOnWriteArrayList<Frame>(frames);
		startTimeStampSeconds = startTime;
		this.guid = guid;
	}

	public int getCount(){
		return frames.size();
	}

	public boolean isLastInVideo(){
		return lastInVideo;
	}


	/**
	 * Keeps fps frames spaced evenly by index, taking floor(k*(n+0.5)) with k = size/fps: 10
	 * frames at fps 4 give k = 2.5 and indexes 1, 3, 6, 8. The size check comes before the clamp,
	 * so fps 0 on an empty package returns 0.
	 */
	public int compactFast(int fps) {
		if (fps>=frames.size()) return frames.size();

		if (fps<1) fps=1;
		ArrayList<Frame> r = new ArrayList<Frame>(fps);
		float k = (float) frames.size()/fps;
		for (float number =.5f; number < fps;) {
			int t = (int)(k*number);
			r.add(frames.get(t));
			number+=1f;
		}
		frames = r;		// set new frame list
		return frames.size();
	}

	/**
	 * The first target timestamp is startSecond*1000 + 1000/fps, and each pick moves it one step
	 * further; for each target it keeps the frame held just before the distance starts to grow and
	 * sets its markedNotToDel flag. E.g. start second 5, fps 2: target 5500, and frames 5100,
	 * 5450, 5700 give distances 400, 50, 200, so 5450 is kept and the target moves to 6000.
	 */
	public int compactSlow(int fps) {
		if (fps<1) fps=1;
		if (fps>=frames.size()) return frames.size();
		long needDelta = 1000/fps;
		long needTstamp =  startTimeStampSeconds*1000;
		Frame previous = null;
		long previousDelta = Long.MAX_VALUE;
		int maxCount = Math.min(frames.size(), fps);
		ArrayList<Frame> result = new ArrayList<Frame>(maxCount);
		int i=0;
		boolean recalcDelta = false;
		needTstamp += needDelta;
		int size = frames.size();
		for (int index = 0; index < size; index++) {
			Frame f = frames.get(index);
			long delta = Math.abs(f.getTimestamp()-needTstamp);
			// After a pick, the held candidate's distance is measured again against the new
			// target.
			if(recalcDelta) {
				recalcDelta=false;
				previousDelta = Math.abs(previous.getTimestamp()-needTstamp);
			}
			// Reaching the last index also adds the held candidate, and no more than fps frames
			// are kept.
			if(previous!=null && i<maxCount && (delta>previousDelta || index==frames.size()-1)) {
				// add to result
				result.add(previous);
				previous.markedNotToDel = true;
				i++;
				needTstamp += needDelta;
				recalcDelta=true;
			} else previousDelta = delta;
			previous = f;
		}
		frames = result;
		return frames.size();
	}

	public List<Frame> peekFrames(){
		return frames;
	}

	/**
	 * Returns all frames in package in count, or first in count
	 * @param count
	 * @return List of frames or empty list if empty
	 */
	public List<Frame> peekFrames(int count){
		// Returns a view of the current list, not a copy.
		int tmp  = Math.min(frames.size(), count);
		return frames.subList(0, tmp);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof FramesPackage) && startTimeStampSeconds==((FramesPackage) o).getStartTimeStampSeconds()
                && guid.equals(((FramesPackage) o).guid);
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Returns frames from package and remove them, or returns frames i count and remove them from package
	 * @param count
	 * @return polled frames
	 */
	public List<Frame> pollFrames(int count) {
		List<Frame> tmp;
		// When fewer than all frames are taken, the returned list and the remaining frames are
		// both views over the same backing list.
		if (count < frames.size()){
			tmp = peekFrames(count);
			if (tmp.size()<frames.size())
				frames = frames.subList(tmp.size(), frames.size());
		} else {
			tmp = frames;
			frames = new ArrayList<Frame>();
		}
		return tmp;
	}


}
