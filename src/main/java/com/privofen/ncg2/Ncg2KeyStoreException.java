/*
 * Ncg2Exception subtype with no fields that forwards each constructor to the superclass: cause,
 * message with cause, message, message with native code, or nothing, which leaves message and
 * cause unset.
 */
package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG.
 **********************************************************************************************/
class Ncg2KeyStoreException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;
	
	public Ncg2KeyStoreException(Throwable e) {
		super(e);
	}

	public Ncg2KeyStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public Ncg2KeyStoreException(String _nativeMsg) {
		super(_nativeMsg);
	}

	public Ncg2KeyStoreException(String _nativeMsg, int _nativeStackCode) {
		super(_nativeMsg, _nativeStackCode);
	}
	
	public Ncg2KeyStoreException() {
	}

}
