// Stands in for the WebRTC library's VideoCodecInfo: a codec name and its SDP parameters.
package com.amazonaws.ivs.webrtc;

import java.util.Map;

class VideoCodecInfo {
    final String name;
    final Map<String, String> params;

    VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    String getName() {
        return name;
    }
}
