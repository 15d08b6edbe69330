package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: an HTTP exchange failed (httpStatus is -1 when no status came back).
 **********************************************************************************************/
public class Ncg2HttpException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	private String mUrl;

	public Ncg2HttpException(String url, String message, int httpStatus) {
		super(message);
		mUrl = url;
	}

	public Ncg2HttpException(Throwable cause, String url, String message, int httpStatus) {
		super(message, cause);
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
}
