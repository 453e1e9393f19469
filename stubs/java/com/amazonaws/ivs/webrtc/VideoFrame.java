// Stands in for the WebRTC library's VideoFrame.
package com.amazonaws.ivs.webrtc;

import android.graphics.Matrix;

class VideoFrame {
    interface Buffer {
    }

    interface TextureBuffer extends Buffer {
        int getTextureId();

        Matrix getTransformMatrix();
    }

    private final Buffer buffer;

    /**
     * WebRTC's also takes rotation and timestampNs.
     */
    VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    Buffer getBuffer() {
        return buffer;
    }
}
