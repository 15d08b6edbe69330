/*
 * Ncg2Exception subtype with no state of its own, always built with one fixed message and one
 * fixed numeric code; updateSecureTime declares it.
 */
package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG.
 **********************************************************************************************/
class Ncg2DetectedDeviceTimeModifiedException extends Ncg2Exception {

	private static final long serialVersionUID = -8568227760304685939L;

	public Ncg2DetectedDeviceTimeModifiedException() {
		super("Detected DeviceTime Modified.", -268433663);
	}

}
