/*
 * Wraps android.util.Log at four levels, prefixing each message with the method name; method
 * "save" with message "done" logs "save: done".
 */
package com.lansatra.goje.healthcare.utils;

import android.util.Log;

/**
 * Log lines of the form "method: message" under the caller's tag.
 */
public class LogUtils {

    public static void d(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, method + ": " + msg);
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
    }
}
