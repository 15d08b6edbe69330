/*
 * Signals that the content policy forbids offline playback; Ncg2LocalWebServerImpl throws it
 * through the no-argument constructor when a license check reports OfflineNotSupported.
 */
package com.privofen.ncg2;

/**
 * 
 * Offline Play를 지원하지 않도록 설정되어 있을 경우 발생하는 예외
 *
 */
class Ncg2OfflineNotSupportedException extends Ncg2Exception {

	private static final long serialVersionUID = 4983784890063341278L;

	public Ncg2OfflineNotSupportedException(Throwable cause) {
		super(cause);	
	}

	public Ncg2OfflineNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public Ncg2OfflineNotSupportedException(String detailMessage) {
		super(detailMessage);
	}

	public Ncg2OfflineNotSupportedException(String detailMessage, int errorCode) {
		super(detailMessage, errorCode);
	}

	public Ncg2OfflineNotSupportedException() {
		// Fixed message and error code used by the no-argument form.
		super("The policy is set not to support offline", -268433664);
	}

}
