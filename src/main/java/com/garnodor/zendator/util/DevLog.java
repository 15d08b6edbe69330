/*
 * Logs a message at debug level; a null message becomes empty.
 */
package com.garnodor.zendator.util;

import android.util.Log;

/**
 * 개발용 로그
 */
public class DevLog {

	public static void Logging(String tag, String msg) {
		Log.d(tag, msg == null ? "" : msg);
	}
}
