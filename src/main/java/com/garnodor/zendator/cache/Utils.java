package com.garnodor.zendator.cache;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

	private Utils() {
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
