// Stands in for the WebRTC library's EglBase14Impl (EGL 1.4 contexts).
package com.amazonaws.ivs.webrtc;

import android.opengl.EGLContext;

class EglBase14Impl implements EglBase {
    static class Context implements EglBase.Context {
        private final EGLContext eglContext;

        Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        @Override
        public long getNativeEglContext() {
            return eglContext.getNativeHandle();
        }
    }

    private EglBase.Context context;

    EglBase14Impl(EglBase.Context context) {
        this.context = context;
    }

    @Override
    public void release() {
        // WebRTC destroys the EGL context here; this only drops the reference.
        context = null;
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return context;
    }
}
