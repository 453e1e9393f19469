// Stands in for the WebRTC library's MediaCodecWrapperFactoryImpl, which the decoder would open its codec through.
package com.amazonaws.ivs.webrtc;

class MediaCodecWrapperFactoryImpl {
}
