/*
 * Exception raised when a screen recorder app is found installed, with a fixed or caller-given
 * message.
 */
package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: a screen recorder app is installed.
 **********************************************************************************************/
public class Ncg2DetectedScreenRecorder extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2DetectedScreenRecorder() {
		// Native code 0 marks that the core gave no error code for this case.
		super("A screen recorder app is installed.", 0);
	}

	public Ncg2DetectedScreenRecorder(String message) {
		// A caller-given message, for example naming the detected app, also leaves the native code
		// at its default of 0.
		super(message);
	}
}
