package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: the content has no usable licence (missing, expired, not yet started or
 * out of plays).
 **********************************************************************************************/
public class Ncg2InvalidLicenseException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	private String mContentID;
	private String mPath;

	public Ncg2InvalidLicenseException(String message, int errorCode, String cid, String path, String detail) {
		super(message, errorCode);
		mContentID = cid;
		mPath = path;
	}

	public String getContentID() {
		return mContentID;
	}

	public String getPath() {
		return mPath;
	}
}
