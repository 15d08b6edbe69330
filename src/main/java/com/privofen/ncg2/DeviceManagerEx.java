package com.privofen.ncg2;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the device ID and model straight from the system, with no storage.
 */
class DeviceManagerEx {
	protected Context mContext;

	DeviceManagerEx(Context context) {
		mContext = context;
	}

	/**
	 * A 36-character ID, the same for this app on this device.
	 */
	String getDeviceIdDirectly() {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = mContext.getPackageName() + ":" + (androidId == null ? "" : androidId);
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}

	String getDeviceModel() {
		return Build.MODEL;
	}
}
