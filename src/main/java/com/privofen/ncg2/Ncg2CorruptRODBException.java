package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the licence DB cannot be read.
 **********************************************************************************************/
public class Ncg2CorruptRODBException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2CorruptRODBException() {
		super("The licence DB is corrupt.", -268434331);
	}
}
