package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: an SD-card-bound content's CID matches no SD card in this device.
 **********************************************************************************************/
public class SdcardIdNotMatchedException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public SdcardIdNotMatchedException(String message) {
		super(message);
	}
}
