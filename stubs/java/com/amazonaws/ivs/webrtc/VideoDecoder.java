// Stands in for the WebRTC library's VideoDecoder; decoding itself is left to the native core.
package com.amazonaws.ivs.webrtc;

interface VideoDecoder {
}
