/*
 * Gathers one or more screen-recorder detection strategies behind a lazily created singleton. init
 * picks the strategies by API level and initialises each one with the context. detect, release and
 * the name lookups then walk them in insertion order. A separate static flag, set by the web
 * server's playback setup, records whether detection should be active, independent of the strategy
 * list.
 */
package com.privofen.ncg2;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class ScreenRecorderDetector {
	
	private static ScreenRecorderDetector mInstance = null;

	private ArrayList<ScreenRecorderDetectInterface> mDetectorImpls = new ArrayList<ScreenRecorderDetectInterface>();
	private static boolean mIsScreenRecorderOn;
	
	/**
	 * Until init runs the list is empty, so detect returns false and the name getters return an
	 * empty string.
	 */
	public void init(Context context) {		
		if (Build.VERSION.SDK_INT >= 17) {
			// API level 17 and above:
			mDetectorImpls.add( new ScreenRecorderDetectorByDisplayManager() );
			mDetectorImpls.add( new ScreenRecorderDetectorByBlackList() );
		} else {
			mDetectorImpls.add( new ScreenRecorderDetectorByBlackList() );
		}
		
		for (ScreenRecorderDetectInterface d : mDetectorImpls) {
			d.init(context);
		}
	}
	
	public static ScreenRecorderDetector getInstance() {
		if (mInstance == null) {
			mInstance = new ScreenRecorderDetector();
		}
		return mInstance;
	}
	
	public void release() {
		for (ScreenRecorderDetectInterface d : mDetectorImpls) {
			d.release();
		}
	}
	
	public boolean detect() {
		for (ScreenRecorderDetectInterface d : mDetectorImpls) {
			if (d.detect()) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// getDetectedAppPackageName() : detected running app's package name.
	// getDetectedAppName() : detected running app's name.
	//
	//////////////////////////////////////////////////////////////////////
	public String getDetectedAppPackageName() {
		// Runs detect again on each strategy and takes the name from the first that fires, so the
		// answer reflects the current state rather than an earlier detect call.
		for (ScreenRecorderDetectInterface d : mDetectorImpls) {
			if (d.detect()) {
				return d.getDetectedAppPackageName();
			}
		}
		return "";		
	}

	String getDetectedAppName() {
		for (ScreenRecorderDetectInterface d : mDetectorImpls) {
			if (d.detect()) {
				return d.getDetectedAppName();
			}
		}
		return "";		
	}

	
	/////////////////////////////////////////////////////////////
	//
	// is Screen Recorder Detection On/Off
	//
	/////////////////////////////////////////////////////////////
	static void enableScreenRecorderDetecting(boolean enable) {
		mIsScreenRecorderOn = enable;		
	}
	
	static boolean IsScreenRecorderOn() {
		return mIsScreenRecorderOn;
	}
	
}
