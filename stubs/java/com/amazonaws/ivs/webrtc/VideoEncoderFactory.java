// Stands in for the WebRTC library's VideoEncoderFactory.
package com.amazonaws.ivs.webrtc;

interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
