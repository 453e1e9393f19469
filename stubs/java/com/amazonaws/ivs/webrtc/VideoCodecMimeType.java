// Stands in for the WebRTC library's VideoCodecMimeType.
package com.amazonaws.ivs.webrtc;

import android.media.MediaFormat;

/**
 * WebRTC's enum also has VP9.
 */
enum VideoCodecMimeType {
    H264(MediaFormat.MIMETYPE_VIDEO_AVC),
    VP8(MediaFormat.MIMETYPE_VIDEO_VP8),
    H265(MediaFormat.MIMETYPE_VIDEO_HEVC),
    AV1(MediaFormat.MIMETYPE_VIDEO_AV1);

    private final String mimeType;

    VideoCodecMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    String mimeType() {
        return mimeType;
    }
}
