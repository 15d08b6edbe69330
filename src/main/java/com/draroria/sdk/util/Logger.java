package com.draroria.sdk.util;

import android.util.Log;

import com.draroria.sdk.Config;

/**
 * The SDK's log: android.util.Log at or above the configured level; a null text is logged as "null".
 */
public class Logger {
    private static int level = Log.INFO;

    public static void initialize(Config config) {
        if (config != null) level = config.getLogLevel();
    }

    private static void log(int priority, String tag, String msg) {
        if (priority >= level) Log.println(priority, tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) { log(Log.VERBOSE, tag, msg); }
    public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg); }
    public static void i(String tag, String msg) { log(Log.INFO, tag, msg); }
    public static void w(String tag, String msg) { log(Log.WARN, tag, msg); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg); }
}
