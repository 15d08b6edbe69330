package com.privofen.ncg2;

import android.content.Context;

/**
 * One way of telling that a screen recorder may capture playback.
 */
interface ScreenRecorderDetectInterface {
	void init(Context context);

	void release();

	boolean detect();

	String getDetectedAppPackageName();

	String getDetectedAppName();
}
