package com.privofen.ncg2;

/**
 * Base64 for the encrypted device ID; the flags are android.util.Base64's (0 = DEFAULT).
 */
class Base64 {
	static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	static byte[] decode(String input, int flags) {
		return android.util.Base64.decode(input, flags);
	}
}
