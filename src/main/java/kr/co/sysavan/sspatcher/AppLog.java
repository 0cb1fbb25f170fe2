package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Logging of the maker's libraries, handed straight to android.util.Log. log and debug write at
 * debug level like d, info like i, warn like w, error like e.
 */
public class AppLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
