/*
 * Watches the device's display list and treats extra displays as a sign that the screen may be
 * captured. Every field is static, so all instances share one context, one DisplayManager and one
 * listener. init stores the context and registers the listener; release unregisters it. The
 * listener records the latest display name, and when displays are added or removed while checking
 * is on, it runs the same check as detect and, on a positive result, has the local web server
 * notify with code 1005 and clear its playback URLs. The check skips known pen and HDMI displays
 * and otherwise sends the display names to the agent's exception listener.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

/**
 * Detect screen recording application (by using DisplayManager) 
 * DisplayManager was supported by 4.2 or higher version
 * 
 */
@SuppressLint("NewApi")
public class ScreenRecorderDetectorByDisplayManager implements ScreenRecorderDetectInterface {
	private static String TAG = "ScreenRecorderDetectorJellybeanOrHigher";

	/**
	 * Static, so a later init on any instance replaces the context used by all of them.
	 */
	private static Context 			mContext = null;
	/**
	 * Null until init runs; the check returns false while it is null.
	 */
	private static DisplayManager 	mDisplayManager = null;
	/**
	 * Name of the last display the listener resolved, reset to Unknown when an id no longer
	 * resolves; both getters embed it in their text.
	 */
	private static String 			mDisplayName = "Unknown";

	/**
	 * Display Listener
	 * 
	 * DisplayListener was supported by JB 4.2 or higher version
	 *
	 */
	static DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayChanged(int displayId) {
			Log.d(TAG, "onDisplayChanged() ++ :" + " displayId : " + displayId);

			// getDisplay returns null for an id that is no longer valid, for example a display
			// removed right after the change event.
			final Display display = mDisplayManager.getDisplay(displayId);
			if(display != null) {
				mDisplayName = display.getName();
				Log.d(TAG, "[onDisplayChanged] mDisplayName : " + mDisplayName);
				Log.d(TAG, "[onDisplayChanged] display.toString() : " + mDisplayName);
				Log.d(TAG, display.toString());
			} else {
				Log.d(TAG, "Display object is null.");
				mDisplayName = "Unknown";
			}

			Log.d(TAG, "onDisplayChanged() --");
		}

		@Override
		public void onDisplayAdded(int displayId) {
			if(ScreenRecorderDetector.IsScreenRecorderOn() == false) {
				return;
			}

			Log.d(TAG, "onDisplayAdded() ++ :" + " displayId : " + displayId);

			final boolean exceptionalEventFound = ScreenRecorderDetectorByDisplayManager.checkScreenRecorderRunning();
			if(exceptionalEventFound == true) {
				Ncg2LocalWebServerImpl localWebServer = (Ncg2LocalWebServerImpl) Ncg2AgentImpl.getInstance().getLocalWebServer();
				localWebServer.fireNotification(1005, "Screen Recorder app is running : " + displayId);
				localWebServer.clearPlaybackUrls();
			}

			// The name is recorded after the check, so the message the check builds for this event
			// still carries the previous name.
			final Display display = mDisplayManager.getDisplay(displayId);
			if(display != null) {
				mDisplayName = display.getName();
				Log.d(TAG, display.toString());
			} else {
				Log.d(TAG, "Display object is null.");
				mDisplayName = "Unknown";
			}

			Log.d(TAG, "onDisplayAdded() --");
		}

		@Override
		public void onDisplayRemoved(int displayId) {
			if(ScreenRecorderDetector.IsScreenRecorderOn() == false) {
				return;
			}

			Log.d(TAG, "onDisplayRemoved() ++ :" + " displayId : " + displayId);

			// There is no name update here; a removed display's id would not resolve, so
			// mDisplayName keeps the last recorded name.
			final boolean exceptionalEventFound = ScreenRecorderDetectorByDisplayManager.checkScreenRecorderRunning();
			if(exceptionalEventFound == true) {
				Ncg2LocalWebServerImpl localWebServer = (Ncg2LocalWebServerImpl) Ncg2AgentImpl.getInstance().getLocalWebServer();
				localWebServer.fireNotification(1005, "Screen Recorder app is running : " + displayId);
				localWebServer.clearPlaybackUrls();
			}

			Log.d(TAG, "onDisplayRemoved() --");
		}
	};

	@Override
	public void init(Context context) {
		Log.d(TAG, "ScreenRecorderDetectorByDisplayManager Enabled!");

		mContext = context;

		registerActionReceiver();
	}

	@Override
	public void release() {
		unregisterActionReceiver();
	}

	@Override
	public boolean detect() {
		final boolean ret = checkScreenRecorderRunning();

		return ret;
	}

	@Override
	public String getDetectedAppPackageName() {
		// Both getters return the same descriptive text, for example "DisplayCount is
		// abnormal(Unknown)" before any display event.
		return "DisplayCount is abnormal(" + mDisplayName + ")";
	}

	@Override
	public String getDetectedAppName() {
		return "DisplayCount is abnormal(" + mDisplayName + ")";
	}

	@SuppressLint("NewApi")
	private static void registerActionReceiver() {
		mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		// A null handler delivers the callbacks on the calling thread's looper.
		mDisplayManager.registerDisplayListener(mDisplayListener, null);
	}

	@SuppressLint("NewApi")
	private static void unregisterActionReceiver() {
		// The guard lets release run before init without a NullPointerException.
		if(mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}
	}

	/**
	 * check screen recorder
	 * 
	 */
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public static boolean checkScreenRecorderRunning() {
		// only higher than JB. Check by DisplayManager (Only version at or above 17)
		// Display 0 is normal display
		// More than one display is logged as an exceptional event.

		// Latest samsung smart phone has more than 1 display. (ex.> hdmi display) So we have to except these cases.
		
		if(mDisplayManager == null) {
			return false;
		}

		Display[] disps = mDisplayManager.getDisplays();
		// A single display is the normal case and logs nothing; with two or more, every name is
		// collected into msg.
		if(disps.length > 1) {
			String msg = String.format("DisplayName : [%s]\n", mDisplayName);
			
			for(int i=0; i < disps.length; i++) {
				msg += String.format("\tIndex : [%d] : Name [%s]\n", i, disps[i].getName());
				// Any pen or HDMI display marks the whole set as expected hardware and ends the
				// check before anything is logged; indexOf is case-sensitive, which is why both
				// HDMI spellings are tested.
				if(disps[i].getName().indexOf("Digital Pen off-screen display") != -1) {
					return false;
				}
				if(disps[i].getName().indexOf("HDMI") != -1) {
					return false;
				}
				if(disps[i].getName().indexOf("hdmi") != -1) {
					return false;
				}
			}
			
			msg += "\n";
			
			// Logging happens only after every display has passed the filters, and only when a
			// listener is attached.
			Ncg2AgentImpl instance = Ncg2AgentImpl.getInstance();
			if(instance.mExceptionalEventListener != null) {
				instance.mExceptionalEventListener.logException(new Exception(msg));
			}
		}

		return false;
	}

}
