/*
 * Sends library messages to the Android log, plain text at debug level and throwables at error
 * level with their stack trace, while isEnabled always returns true.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Writes the library's log through android.util.Log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void write(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void write(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
