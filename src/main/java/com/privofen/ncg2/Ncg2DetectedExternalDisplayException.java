package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the licence forbids the connected external display.
 **********************************************************************************************/
public class Ncg2DetectedExternalDisplayException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2DetectedExternalDisplayException() {
		super("An external display is connected and the licence forbids it.", 0);
	}
}
