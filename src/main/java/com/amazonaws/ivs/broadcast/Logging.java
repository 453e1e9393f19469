/*
 * Writes the SDK's messages to Android's log under one tag, and each level's method first checks
 * the shared threshold. The threshold starts at INFO, so debug messages are dropped until
 * setLogLevel lowers it. Because the field is volatile, a level set on one thread is seen by
 * logging calls on other threads.
 */
package com.amazonaws.ivs.broadcast;

import android.util.Log;

/**
 * The SDK's log. Messages below the level set with {@link #setLogLevel(int)} (android.util.Log's
 * levels) are dropped.
 */
final class Logging {
    private static final String TAG = "BroadcastSDK";
    private static volatile int logLevel = Log.INFO;

    private Logging() {
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static void d(String message) {
        // Android's priorities rise from DEBUG to ERROR, so a threshold of WARN lets only the w
        // and e calls through.
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    static void i(String message) {
        if (logLevel <= Log.INFO) {
            Log.i(TAG, message);
        }
    }

    static void w(String message) {
        if (logLevel <= Log.WARN) {
            Log.w(TAG, message);
        }
    }

    static void w(String message, Throwable throwable) {
        if (logLevel <= Log.WARN) {
            Log.w(TAG, message, throwable);
        }
    }

    static void e(String message) {
        if (logLevel <= Log.ERROR) {
            Log.e(TAG, message);
        }
    }

    static void e(String message, Throwable throwable) {
        if (logLevel <= Log.ERROR) {
            Log.e(TAG, message, throwable);
        }
    }
}
