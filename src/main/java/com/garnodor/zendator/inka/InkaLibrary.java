package com.garnodor.zendator.inka;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * This install's identity for the DRM agent and the CMS: one ID, made once and kept, the same on
 * every call. It carries the store name ("google"), which the CMS login keeps apart from legacy
 * devices.
 */
public class InkaLibrary {
	public static final String TAG = "InkaLibrary";

	private static final String PREFS_NAME = "inka_library";
	private static final String KEY_DEVICE_ID = "device_id";

	/**
	 * Declares UnsupportedEncodingException, which its callers catch.
	 */
	public static String getDeviceID(Context context) throws UnsupportedEncodingException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(KEY_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = "google_" + UUID.randomUUID();
			prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	/**
	 * The user the licence requests are made for: this install's ID.
	 */
	public static String getUserID(Context context) {
		try {
			return getDeviceID(context);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
