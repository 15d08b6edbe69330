/*
 * Exception raised when a licence forbids playback on a rooted device, carrying the core's error
 * code.
 */
package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the licence forbids rooted devices.
 **********************************************************************************************/
public class Ncg2DetectedRootingDeviceException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2DetectedRootingDeviceException() {
		super("The device is rooted and the licence forbids it.", -268435194);
	}
}
