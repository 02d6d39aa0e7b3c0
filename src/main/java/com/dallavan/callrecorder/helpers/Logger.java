/*
 * Writes debug, info and error lines to Android's log under one fixed tag. log() takes its own tag
 * and writes at debug level.
 */
package com.dallavan.callrecorder.helpers;

import android.util.Log;

public class Logger {
    private static final String TAG = "CallRecorder";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
