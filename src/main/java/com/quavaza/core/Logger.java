package com.quavaza.core;

import android.util.Log;

public class Logger {

    /**
     * The Android log tag for every message; changing it changes what log filters match.
     */
    static public String tagPrefix = "Vendor ";

    static public void verbose(String message) {
        // Verbose messages are not logged
    }

    static public void warnWithThrowable(String message, Throwable bad) {
        Log.w(tagPrefix, message, bad);
    }

    static public void info(String message) {
        Log.i(tagPrefix, message);
    }

    static public void error(String message) {
        Log.e(tagPrefix, message);
    }

    static public void errorWithThrowable(String message, Throwable bad) {
        Log.e(tagPrefix, message, bad);
    }

    static public void warn(String message) {
        Log.w(tagPrefix, message);
    }

}
