/*
 * Maps the core's integer error codes to readable messages, with a hex fallback for codes it does
 * not know.
 */
package com.privofen.ncg.jni;

/**
 * Messages for the core's error codes.
 */
public class Ncg2CoreErrorCode {

	public static String getErrorMsgFromErrCode(int errorCode) {
		// Hex labels such as 0xF0000101 exceed Integer.MAX_VALUE, so Java reads them as negative
		// ints, which match the negative codes the core reports.
		switch (errorCode) {
		case 0: return "Success.";
		case 0xF0000101: return "Invalid parameter.";
		case 0xF0000102: return "The core is not initialized.";
		case 0xF0000106: return "The licence does not allow a rooted device.";
		case 0xF0000108: return "Network error.";
		case 0xF0000109: return "Offline too long: the secure time must be synced online.";
		case 0xF0000110: return "The licence does not allow offline play.";
		case 0xF0000201: return "Not an NCG file.";
		case 0xF0000202: return "Cannot read the file.";
		case 0xF000030A: return "Invalid XML response from the server.";
		case 0xF0000416: return "No licence for the content.";
		case 0xF0000446: return "The device time was modified.";
		case 0xF0000461: return "The licence DB file info was modified.";
		case 0xF0000465: return "The licence DB is corrupt.";
		case 0xF0000467: return "No licence for the content and site.";
		case 0xF0000470: return "The licence cannot be verified.";
		// Some codes share a message, as 0xF0000416 and 0xF0000602 do here and 0xF0000446 and
		// 0xF0000701 do for a changed device time.
		case 0xF0000602: return "No licence for the content.";
		case 0xF0000611: return "The licence period has not started.";
		case 0xF0000612: return "The licence has expired.";
		case 0xF0000613: return "The licence play count is used up.";
		case 0xF0000621: return "No licence to remove for the content.";
		case 0xF0000622: return "No licence to remove for the content and site.";
		case 0xF0000631: return "The licence is already set.";
		case 0xF0000700: return "The policy does not support offline play.";
		case 0xF0000701: return "The device time was modified.";
		case 0xF0000702: return "The app ID is not authorized.";
		case 0xF0000801: return "The local web server cannot start.";
		case 0xF0002000: return "Cannot store the licence.";
		case 0xF0002001: return "I/O error during the licence exchange.";
		case 0xF0002003: return "The licence server returned an error.";
		case 0xF0002004: return "The licence server does not support PKI.";
		case 0xF1000004: return "The server did not answer in time.";
		// toHexString prints the unsigned form, so 18 gives "Unknown error (0x12)." and -1 gives
		// "(0xffffffff)".
		default: return "Unknown error (0x" + Integer.toHexString(errorCode) + ").";
		}
	}
}
