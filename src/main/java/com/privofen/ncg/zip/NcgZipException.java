package com.privofen.ncg.zip;

/**
 * Exception for the NCG zip archive API.
 */
public class NcgZipException extends Exception {

	private static final long serialVersionUID = 1L;

	public NcgZipException(String message) {
		super(message);
	}
}
