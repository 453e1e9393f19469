// Stands in for the WebRTC library's Logging, writing to the Android log.
package com.amazonaws.ivs.webrtc;

import android.util.Log;

class Logging {
    static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
