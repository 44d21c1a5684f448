package com.lib.logger;

import android.util.Log;

/**
 * Log facade of the library modules; every message goes to Android's log. The toFile flag marks
 * the messages that the callers want kept in a support log; no log file is kept here.
 */
public class Logger {

    public static void v(String tag, String msg, boolean toFile) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, boolean toFile) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, boolean toFile) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, boolean toFile) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, boolean toFile) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr, boolean toFile) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
