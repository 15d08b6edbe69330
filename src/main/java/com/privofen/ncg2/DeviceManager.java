/*
 * Stores and returns the device ID in private shared preferences, either encrypted or plain, with
 * a flag recording which. A stored ID is used when present, and otherwise one is derived from the
 * system and saved encrypted. It also lists SD card CIDs from sysfs.
 */
package com.privofen.ncg2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps the device ID in the prefs file "device_id.xml", encrypted with the AndroidKeyStore key
 * when one can be had (DeviceIdEncryptor).
 */
class DeviceManager extends DeviceManagerEx {
	private static final String PREFS_NAME = "device_id.xml";
	private static final String KEY_PREFS_VER = "prefs_ver";
	private static final String KEY_DEVICE_ID = "device_id";
	/**
	 * Tells getDeviceID whether the stored value must be decrypted, since
	 * storeDeviceIDWithoutEncrypt writes plain text under the same key.
	 */
	private static final String KEY_KEYSTORE_OPTION = "keystore_option";
	private static final int PREFS_VER = 2;

	private SharedPreferences mPrefs;

	DeviceManager(Context context) {
		super(context);
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	boolean isDeviceIdStored() {
		return mPrefs.getString(KEY_DEVICE_ID, null) != null;
	}

	/**
	 * The stored ID; a new one is made and stored when none is.
	 */
	String getDeviceID() throws Ncg2KeyStoreException {
		// With nothing stored, a fresh ID is derived, encrypted and saved before being returned,
		// so later calls read it back.
		String stored = mPrefs.getString(KEY_DEVICE_ID, null);
		if (stored == null) {
			String deviceId = getDeviceIdDirectly();
			storeDeviceID(deviceId);
			return deviceId;
		}
		if (!mPrefs.getBoolean(KEY_KEYSTORE_OPTION, false)) {
			return stored;
		}
		try {
			return DeviceIdEncryptor.createInstance(mContext).decryptDeviceId(stored);
		} catch (Ncg2KeyStoreException e) {
			throw e;
		} catch (Ncg2Exception e) {
			throw new Ncg2KeyStoreException(e);
		}
	}

	void storeDeviceID(String deviceId) throws Ncg2KeyStoreException {
		String encrypted;
		try {
			encrypted = DeviceIdEncryptor.createInstance(mContext).encryptDeviceId(deviceId);
		} catch (Ncg2KeyStoreException e) {
			throw e;
		} catch (Ncg2Exception e) {
			throw new Ncg2KeyStoreException(e);
		}
		// Saving runs only after encryption succeeds, so a failed encryption leaves the stored
		// prefs untouched.
		store(encrypted, true);
	}

	void storeDeviceIDWithoutEncrypt(String deviceId) {
		store(deviceId, false);
	}

	private void store(String value, boolean encrypted) {
		// All three keys go into one edit and commit writes them synchronously, so the value and
		// its encryption flag never disagree.
		mPrefs.edit().putInt(KEY_PREFS_VER, PREFS_VER).putString(KEY_DEVICE_ID, value)
				.putBoolean(KEY_KEYSTORE_OPTION, encrypted).commit();
	}

	/**
	 * The CIDs of the mounted SD cards (from sysfs), or null when none can be read.
	 */
	static String[] getExternalStorageCIDs() {
		ArrayList<String> cids = new ArrayList<String>();
		// listFiles returns null when the directory cannot be listed, which is handled as no
		// cards.
		File[] blocks = new File("/sys/block").listFiles();
		if (blocks != null) {
			for (File block : blocks) {
				File cidFile = new File(block, "device/cid");
				// Only mmcblk block devices with a readable cid file are taken, and blank lines
				// are skipped.
				if (!block.getName().startsWith("mmcblk") || !cidFile.canRead()) {
					continue;
				}
				try (BufferedReader reader = new BufferedReader(new FileReader(cidFile))) {
					String cid = reader.readLine();
					if (cid != null && cid.trim().length() > 0) {
						cids.add(cid.trim());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// An empty result is returned as null, not an empty array.
		return cids.isEmpty() ? null : cids.toArray(new String[0]);
	}
}
