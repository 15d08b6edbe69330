package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the checked root of every agent exception. Carries the native error code
 * when the core gave one (0 otherwise).
 **********************************************************************************************/
public class Ncg2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private int mNativeErrorCode;

	public Ncg2Exception() {
	}

	public Ncg2Exception(String message) {
		super(message);
	}

	public Ncg2Exception(String message, int nativeErrorCode) {
		super(message);
		mNativeErrorCode = nativeErrorCode;
	}

	public Ncg2Exception(Throwable cause) {
		super(cause);
	}

	public Ncg2Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public int getNativeErrorCode() {
		return mNativeErrorCode;
	}
}
