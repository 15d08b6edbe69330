package com.privofen.ncg2;

import android.content.Context;

import com.privofen.ncg.jni.OnNcgLocalWebServerListener;
import com.privofen.ncg2.ext.OnHdmiConnectionListener;
import com.privofen.ncg2.ext.WDHC;

/**
 * Drives the HDMI watchdog (WDHC): while detection is on (content whose licence forbids an
 * external display is playing), a connected HDMI display sends notification 1003 to the local web
 * server's listener, which stops playback.
 */
class HdmiDetector implements OnHdmiConnectionListener {
	private static HdmiDetector mInstance = new HdmiDetector();

	private boolean mIsEnabled;
	private OnNcgLocalWebServerListener mListener;

	static HdmiDetector getInstance() {
		return mInstance;
	}

	/**
	 * Must run on a Looper thread: the watchdog's Handler binds to it.
	 */
	void init(Context context) {
		WDHC wdhc = WDHC.getInstance();
		wdhc.init(context);
		wdhc.setOnHdmiConnectionListener(this);
	}

	void release() {
		enableHdmiDetecting(false);
		WDHC.getInstance().release();
	}

	void enableHdmiDetecting(boolean enable) {
		mIsEnabled = enable;
		if (enable) {
			WDHC.getInstance().startWatchLogcatDataThread();
		} else {
			WDHC.getInstance().stopWatchLogcatDataThread();
		}
	}

	void setWebServerListener(OnNcgLocalWebServerListener listener) {
		mListener = listener;
	}

	@Override
	public void onHdmiConnection(boolean isConnected) {
		if (mIsEnabled && isConnected && mListener != null) {
			mListener.onNotification(Ncg2LocalWebServer.WebServerListener.LWS_NOTIFY_HDMI_DETECTED, "HDMI display connected.");
		}
	}
}
