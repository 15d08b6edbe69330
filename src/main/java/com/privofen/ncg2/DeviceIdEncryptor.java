/*
 * Chooses how device IDs are protected: createInstance returns the key store encryptor when its
 * init succeeds, otherwise a mock that passes IDs through unchanged.
 */
package com.privofen.ncg2;

import android.content.Context;

abstract class DeviceIdEncryptor {

	static DeviceIdEncryptor createInstance(Context context) {
		DeviceIdEncryptorWithDefaultKeyStore encryptor = new DeviceIdEncryptorWithDefaultKeyStore();
		if (encryptor.init(context))
			return encryptor;

		return new DeviceIdEncryptorMock();
	}

	abstract boolean isKeyAvaliable();

	abstract String encryptDeviceId(String rawDeviceId) throws Ncg2Exception;

	abstract String decryptDeviceId(String encodedDeviceId) throws Ncg2Exception;
}
