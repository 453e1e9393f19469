package com.amazonaws.ivs.player;

import android.util.Log;

/** The player's log, under one tag. */
class Logging {
    private static final String TAG = "Player";

    static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
