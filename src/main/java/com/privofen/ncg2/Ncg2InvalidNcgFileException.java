package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the path is not an NCG-protected file.
 **********************************************************************************************/
public class Ncg2InvalidNcgFileException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2InvalidNcgFileException(String path) {
		super("Not an NCG file : " + path);
	}
}
