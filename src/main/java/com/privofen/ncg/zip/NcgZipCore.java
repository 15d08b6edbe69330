/*
 * Holds the native wrapper and the SDK core context handle that the archive class reads when it
 * opens archives. initNcgCore must run first: it stores the caller's device manager context as the
 * core context and initializes it natively, and setSecureClockFromServer refuses to run while that
 * handle is still zero.
 */
package com.privofen.ncg.zip;

/**
 * Main API of NCG SDK
 */
public class NcgZipCore {
	/**
	 * Default secure time server address, used only when the system property
	 * ncg.secureTimeServerUrl is not set.
	 */
	private static final String SECURE_TIME_SERVER_URL = "http://securetime.example/ri/licenseManager.do";

	NcgZipJniWrapper mNcgZipJni;

	/**
	 * Zero until initNcgCore stores a handle; left package-visible so archives can pass it to
	 * native init.
	 */
	long mNcgSdkCoreContext;

	public NcgZipCore() {
		mNcgZipJni = new NcgZipJniWrapper(new NcgZipJniDelegate());
	}

	/**
	 * Initialize NCG core
	 * 
	 * @param inDeviceManagerContext
	 * @param inLicensePolicyKey
	 * @param inPartnerID
	 * @param inDeviceID
	 * @throws NcgZipException
	 * 
	 */
	public void initNcgCore(long inDeviceManagerContext, String inLicensePolicyKey, String inPartnerID, String inDeviceID)
			throws NcgZipException {
		mNcgSdkCoreContext = inDeviceManagerContext;

		// A zero handle is rejected before any native call is made.
		if (mNcgSdkCoreContext == 0) {
			throw new NcgZipException(
					"Cannot create NcgSdkCoreContext. \nYou should check Logcat log for the reason of the err.");
		}

		int res = mNcgZipJni.initNcgSdkCoreContext(mNcgSdkCoreContext, inLicensePolicyKey, inPartnerID, inDeviceID);
		if (res != 0) {
			// The error code is printed in decimal here, while archive errors use hexadecimal.
			String errMsg = String.format("initNcgCore() Failed : ErrorCode : %d", res);
			throw new NcgZipException(errMsg);
		}
	}

	/**
	 * Set secure clock
	 * 
	 * @throws NcgZipException
	 * 
	 */
	public void setSecureClockFromServer() throws NcgZipException {
		if (mNcgSdkCoreContext == 0) {
			throw new IllegalStateException("Not Valid Status - You need to call initNcgCore() first.");
		}

		int res = mNcgZipJni.setSecureClockFromServer(mNcgSdkCoreContext, System.getProperty("ncg.secureTimeServerUrl", SECURE_TIME_SERVER_URL));
		if (res != 0) {
			String errMsg = String.format("setSecureClockFromServer() Failed : ErrorCode : %d", res);
			throw new NcgZipException(errMsg);
		}
	}
}
