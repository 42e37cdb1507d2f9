/*
 * Static wrappers that send messages to the Android log under one shared tag; verbose messages are
 * dropped.
 */
package com.quavaza.core;

import android.util.Log;

public class Logger {

    /**
     * Public and mutable: a new value applies to every later log call from any class.
     */
    static public String tag = "Vendor ";

    static public void verbose(String message) {
        // Verbose messages are not logged
    }

    static public void warnWithThrowable(String message, Throwable bad) {
        Log.w(tag, message, bad);
    }

    static public void info(String message) {
        Log.i(tag, message);
    }

    static public void error(String message) {
        Log.e(tag, message);
    }

    static public void errorWithThrowable(String message, Throwable bad) {
        Log.e(tag, message, bad);
    }

    static public void warn(String message) {
        Log.w(tag, message);
    }

}
