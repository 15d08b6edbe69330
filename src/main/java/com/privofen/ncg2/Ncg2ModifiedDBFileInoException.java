package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the licence DB does not belong to this device; remove it and init again.
 **********************************************************************************************/
public class Ncg2ModifiedDBFileInoException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2ModifiedDBFileInoException() {
		super("The licence DB file info was modified.", -268434335);
	}
}
