/*
 * Exception carrying the licence server's own error code, kept apart from the native core code
 * that Ncg2Exception holds.
 */
package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the licence server answered with an error code of its own.
 **********************************************************************************************/
public class Ncg2ServerResponseErrorException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	private int mServerErrorCode;

	public Ncg2ServerResponseErrorException(String logMsg, int serverErrorCode, String serverErrorMsg) {
		// The short form passes empty strings for the request and response data.
		this(logMsg, serverErrorCode, serverErrorMsg, "", "", "");
	}

	public Ncg2ServerResponseErrorException(String logMsg, int serverErrorCode, String serverErrorMsg,
			String requestRawData, String requestPlainData, String responseRawData) {
		// Only logMsg becomes the exception message, and the native error code stays 0.
		super(logMsg);
		mServerErrorCode = serverErrorCode;
	}

	/**
	 * This is the server's code, not getNativeErrorCode.
	 */
	public int getServerErrorCode() {
		return mServerErrorCode;
	}
}
