// Stands in for the WebRTC library's VideoDecoderFactory.
package com.amazonaws.ivs.webrtc;

interface VideoDecoderFactory {
    VideoDecoder createDecoder(VideoCodecInfo codecInfo);

    VideoCodecInfo[] getSupportedCodecs();
}
