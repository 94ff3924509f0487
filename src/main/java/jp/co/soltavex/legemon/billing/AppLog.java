/*
 * Thin wrappers over android.util.Log; each passes the message through String.valueOf, so a null
 * message is logged as the text null.
 */
package jp.co.soltavex.legemon.billing;

import android.util.Log;

/**
 * The app's log calls: log and debug at debug level, error and logError at error level.
 */
public class AppLog {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable tr) {
        Log.d(tag, String.valueOf(message), tr);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, String.valueOf(message), tr);
    }

    /**
     * Identical to the three-argument error; both log at error level with the throwable's stack
     * trace.
     */
    public static void logError(String tag, String message, Throwable tr) {
        Log.e(tag, String.valueOf(message), tr);
    }
}
