/*
 * Fallback encryptor that returns each device ID unchanged and always reports its key as
 * available.
 */
package com.privofen.ncg2;

class DeviceIdEncryptorMock extends DeviceIdEncryptor {

	@Override
	boolean isKeyAvaliable() {
		return true;
	}

	@Override
	String encryptDeviceId(String rawDeviceId) throws Ncg2Exception {
		return rawDeviceId;
	}

	@Override
	String decryptDeviceId(String rawDeviceId) throws Ncg2Exception {
		return rawDeviceId;
	}
}
