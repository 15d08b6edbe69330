package com.privofen.ncg.jni;

/**
 * Events of the core's local web server: notifications (1000-1005), errors (10000-10015), and
 * the question whether the player asking for a URL is in a state to play (false refuses it).
 */
public abstract class OnNcgLocalWebServerListener {
	/**
	 * The listener the web server registered last, for the core's events.
	 */
	public static OnNcgLocalWebServerListener mRegisteredListener = null;

	public static void setOnNcgLocalWebServerListener(OnNcgLocalWebServerListener listener) {
		mRegisteredListener = listener;
	}

	public abstract void onNotification(int code, String message);

	public abstract void onError(int code, String message);

	public abstract boolean onCheckPlayerStatus(String url);
}
