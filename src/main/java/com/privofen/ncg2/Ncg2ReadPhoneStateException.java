package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the device ID could not be read (permission).
 **********************************************************************************************/
public class Ncg2ReadPhoneStateException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2ReadPhoneStateException() {
		super("Cannot read the device ID: READ_PHONE_STATE is not granted.", 0);
	}
}
