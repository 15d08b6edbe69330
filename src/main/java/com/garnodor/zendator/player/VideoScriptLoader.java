/*
 * Runs a one-shot load on its own thread from a subtitle file or a video id, tracking progress in
 * a volatile state. start launches the thread once; stop raises a volatile flag that the load
 * steps check.
 */
package com.garnodor.zendator.player;

import java.io.File;

public class VideoScriptLoader implements Runnable  {
	
	private static enum State { NEW, STARTED, LOADING, COMPLETED, TERMINATED, FAILED};
	
	private Thread mThread;
	private volatile State mState;
	private volatile boolean mIsStop;
	
	private File mSubtitleFile;
	private long mVideoId;
	
	public VideoScriptLoader(File srtFile) {
		mSubtitleFile = srtFile;
		mVideoId = -1;
		mThread = new Thread(this);
		mState = State.NEW; 
	}
	
	public VideoScriptLoader(long videoId) {
		mSubtitleFile = null;
		mVideoId = videoId;
		mThread = new Thread(this);
		mState = State.NEW; 
	}

	@Override
	public void run() {
		// A readable regular file wins; otherwise an id of 0 or more selects the database, and the
		// constructor's -1 leads to FAILED.
		if (null != mSubtitleFile && mSubtitleFile.exists() && mSubtitleFile.isFile() && mSubtitleFile.canRead())
			loadFromSubtitleFile();
		else if (0 <= mVideoId)
			loadFromDatabase();
		else
			mState = State.FAILED;

		if (true == mIsStop)
			mState = State.TERMINATED;
	}
	
	private void loadFromSubtitleFile() {
		if (true == mIsStop)
			return;
	}

	private void loadFromDatabase() {
		if (true == mIsStop)
			return;
	}
	
	public void start() {
		// the thread may only be started once
		if (mState != State.NEW)
			return;
		mState = State.STARTED;
		mThread.start();
	}
	
	public void stop() {
		mIsStop = true;
		mState = State.TERMINATED;
	}

}
