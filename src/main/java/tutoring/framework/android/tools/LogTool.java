/*
 * Forwards tagged messages to android.util.Log at debug, error, info or warning level, each behind
 * the same check that the constant below equals "release".
 */
package tutoring.framework.android.tools;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;

public class LogTool {

    /**
     * logging is only enabled when this is "release"
     */
    final private static String BUILD_TYPE_DEBUG = "debug";

    public static void d(String tag, String message) {
        if (BUILD_TYPE_DEBUG.equals("release")) {
            // trimToEmpty turns a null message into an empty string and strips surrounding
            // whitespace before the call to Log.
            Log.d(tag, StringUtils.trimToEmpty(message));
        }
    }

    public static void e(String tag, String message) {
        if (BUILD_TYPE_DEBUG.equals("release")) {
            Log.e(tag, StringUtils.trimToEmpty(message));
        }
    }

    public static void i(String tag, String message) {
        if (BUILD_TYPE_DEBUG.equals("release")) {
            Log.i(tag, StringUtils.trimToEmpty(message));
        }
    }

    public static void w(String tag, String message) {
        if (BUILD_TYPE_DEBUG.equals("release")) {
            Log.w(tag, StringUtils.trimToEmpty(message));
        }
    }

    public static void w(String tag, String message, Exception ex) {
        if (BUILD_TYPE_DEBUG.equals("release")) {
            // The exception's stack trace is appended to the warning.
            Log.w(tag, StringUtils.trimToEmpty(message), ex);
        }
    }
}
