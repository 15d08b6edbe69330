/*
 * Keeps app session values in one private SharedPreferences file with an in-memory map in front of
 * it. On top of these sit the device id, the ad-tracking flag, the launcher badge count and the
 * login keys. String values go through setPersistent and getPersistent, which keep the map and the
 * file in step, while the int and boolean helpers use the file only. The device id is fetched from
 * the advertising id on a background thread and cached in a static field.
 */
package tutoring.app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tutoring.app.activity.MainActivity;

public class Session {
	private static final String PREF_APP_BADGE_COUNT = "APP_BADGE_CNT";
	private static final String PREF_NAME = "pref_tutoring";
	private static final String PREF_KEY_IS_LIMIT_AD_TRACKING_ENABLED = "pref_is_limit_ad_tracking_enabled";
	private static final String PREF_KEY_DEVICE_ID = "pref_device_id";
	private static final String PREF_LOGIN_USER_KEY = "key";
	private static final String PREF_LOGIN_USER_GUEST_KEY = "guest_key";

	/**
	 * Thread-safe cache of string values; it also holds values set only with setNonPersistent,
	 * which never reach the file.
	 */
	private static Map<String, String> nonPersistentMap = Collections.synchronizedMap(new HashMap<String, String>());

	private static String prefDeviceId;
	private static Boolean isLimitAdTrackingEnabled = null;
	private static Integer appBadgeCount;

	/*--------------------------------------*/
	/* session */
	/*--------------------------------------*/

	public static void setNonPersistent(String key, String val) {
		nonPersistentMap.put(key, val);
	}

	public static String getNonPersistent(String key) {
		return nonPersistentMap.get(key);
	}

	/**
	 * commit writes synchronously. A null val removes the key from the file and puts null in the
	 * map, so getPersistent falls through to the file and returns its default.
	 */
	public static void setPersistent(String key, String val) {
		setNonPersistent(key, val);

		SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(key, val);
		editor.commit();
	}

	public static String getPersistent(String key) {
		return getPersistent(key, null);
	}

	/**
	 * A value found in the file is cached, a non-null default included. For example,
	 * getPersistent(k, "x") on a missing key caches "x", and a later getPersistent(k) returns "x".
	 */
	public static String getPersistent(String key, String defaultValue) {
		String val = getNonPersistent(key);
		if(val == null) {
			SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			val = prefs.getString(key, defaultValue);
			if (val != null)
				setNonPersistent(key, val);
		}
		return val;
	}

	public static void setIntegerPref(String key, int val) {
		SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(key, val);
		editor.commit();
	}

	public static void setBoolPref(String key, Boolean val) {
		SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(key, val);
		editor.commit();
	}

	public static int getIntegerPref(String key, int defaultValue) {
		SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	public static Boolean getBoolPref(String key) {
		SharedPreferences prefs = TheApp.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Never null; an absent key reads as false.
		return prefs.getBoolean(key, false);
	}

	/*--------------------------------------*/
	/* Ad Id */
	/*--------------------------------------*/

	public static void initAdvertisingInfo(final Runnable callback) {
		(new Thread(new Runnable() {
				public void run() {
					try {
						AdvertisingIdClient.Info aiInfo = AdvertisingIdClient.getAdvertisingIdInfo(TheApp.instance);
						// Runs on a background thread. On failure, prefDeviceId keeps its previous
						// value, or the stored one if none was read yet, and that value is persisted.
						prefDeviceId = aiInfo.getId();
						if (aiInfo.isLimitAdTrackingEnabled()) {
							Session.setLimitAdTrackingEnabled();
						}
					} catch (Exception e) {
						getDeviceId();
					}

					// Runs on success and failure alike; a null id removes the stored key.
					setPersistent(PREF_KEY_DEVICE_ID, prefDeviceId);

					// The callback runs on this background thread, not on the caller's.
					if (callback != null) {
						callback.run();
					}
				}
		})).start();
	}

	public static String getDeviceId() {
		if (prefDeviceId == null) {
			prefDeviceId = getPersistent(PREF_KEY_DEVICE_ID);
		}

		return prefDeviceId;
	}

	public static boolean isLimitAdTrackingEnabled() {
		if (isLimitAdTrackingEnabled == null) {
			isLimitAdTrackingEnabled = Session.getBoolPref(PREF_KEY_IS_LIMIT_AD_TRACKING_ENABLED);
		}

		if (isLimitAdTrackingEnabled != null) {
			return isLimitAdTrackingEnabled;
		}

		return false;
	}

	public static void setLimitAdTrackingEnabled() {
		// Nothing here sets the flag back to false, so once set it stays true in memory and in
		// storage.
		isLimitAdTrackingEnabled = true;
		Session.setBoolPref(PREF_KEY_IS_LIMIT_AD_TRACKING_ENABLED, isLimitAdTrackingEnabled);
	}

	/*--------------------------------------*/
	/* Badge */
	/*--------------------------------------*/

	public static int getAppBadgeCount() {
		if (appBadgeCount == null) {
			String val = getPersistent(PREF_APP_BADGE_COUNT);
			// The count is stored as a string and parsed only once; a missing value counts as 0.
			appBadgeCount = val != null ? Integer.parseInt(val) : 0;
		}

		return appBadgeCount.intValue();
	}

	public static void setAppBadgeCount(int num) {
		appBadgeCount = num;
		setPersistent(PREF_APP_BADGE_COUNT, String.valueOf(num));

		// The new count is saved first, then broadcast with the package and MainActivity class
		// name so a launcher listening for this action can show it on the app icon.
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

		badgeIntent.putExtra("badge_count", appBadgeCount);
		badgeIntent.putExtra("badge_count_package_name", TheApp.instance.packageName);
		badgeIntent.putExtra("badge_count_class_name", MainActivity.class.getName());

		TheApp.instance.sendBroadcast(badgeIntent);
	}

	public static void addAppBadgeCount(int num) {
		setAppBadgeCount(getAppBadgeCount() + num);
	}

	public static void delAppBadgeCount(int num) {
		int next = getAppBadgeCount() - num;
		// The result is clamped at zero: a count of 2 minus 5 gives -3, which is stored as 0.
		// addAppBadgeCount has no such clamp.
		if (next < 0) {
			next = 0;
		}
		setAppBadgeCount(next);
	}

	/*--------------------------------------*/
	/* auth */
	/*--------------------------------------*/

	public static String getGuestKey() {
		return getPersistent(PREF_LOGIN_USER_GUEST_KEY);
	}

	public static String getKey() {
		return getPersistent(PREF_LOGIN_USER_KEY);
	}

	public static void removeKey() {
		// Clears both the cached and the stored login key and leaves the guest key in place.
		setPersistent(PREF_LOGIN_USER_KEY, null);
	}
}
