// Stands in for the WebRTC library's ContextUtils, which keeps the application context.
package com.amazonaws.ivs.webrtc;

import android.content.Context;

class ContextUtils {
    private static Context applicationContext;

    static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
