// Stands in for the WebRTC library's AndroidVideoDecoder: it keeps its codec name and decodes nothing.
package com.amazonaws.ivs.webrtc;

class AndroidVideoDecoder implements VideoDecoder {
    final String codecName;

    AndroidVideoDecoder(MediaCodecWrapperFactoryImpl mediaCodecWrapperFactory, String codecName, VideoCodecMimeType codecType,
            Integer colorFormat, EglBase.Context sharedContext) {
        this.codecName = codecName;
    }
}
