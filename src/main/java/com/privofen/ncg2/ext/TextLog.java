package com.privofen.ncg2.ext;

import android.content.Context;
import android.util.Log;

/**
 * Log of the text the HDMI watchdog reads from logcat. A line may hold '%', so it is formatted
 * only when arguments come with it.
 */
class TextLog {
	private static String mTag = "NCG_TextLog";

	static void init(Context context) {
		mTag = "NCG_TextLog(" + context.getPackageName() + ")";
	}

	static void o(String format, Object... args) {
		Log.d(mTag, (args == null || args.length == 0) ? format : String.format(format, args));
	}
}
