package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the secure-time server did not authorize this app ID.
 **********************************************************************************************/
public class Ncg2NotAuthorizedAppID extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2NotAuthorizedAppID() {
		super("This app ID is not authorized.", -268433662);
	}
}
