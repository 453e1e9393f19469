package com.amazonaws.ivs.broadcast;

import android.content.Context;

/**
 * Hands the application's identity to the native core's analytics once per process.
 */
final class Analytics {
    private static boolean initialized;

    private Analytics() {
    }

    static synchronized void setup(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        setupImpl(appContext, appContext.getPackageName());
    }

    private static native void setupImpl(Context context, String packageName);
}
