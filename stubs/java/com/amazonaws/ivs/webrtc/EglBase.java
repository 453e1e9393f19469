// Stands in for the WebRTC library's EglBase: it makes no EGL context of its own and hands out the shared one.
package com.amazonaws.ivs.webrtc;

interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase14Impl(sharedContext);
    }

    void release();

    Context getEglBaseContext();
}
