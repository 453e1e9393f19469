// Stands in for the WebRTC library's MediaCodecUtils: the codec checks that decide which decoders are listed.
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

class MediaCodecUtils {
    /** YUV 4:2:0 layouts a decoder's output can be read in, most wanted first. */
    @SuppressWarnings("deprecation")
    static final int[] DECODER_COLOR_FORMATS = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
    };

    /** The first of the wanted formats that the codec offers, or null when it offers none of them. */
    static Integer selectColorFormat(int[] supportedColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int wanted : supportedColorFormats) {
            for (int offered : capabilities.colorFormats) {
                if (offered == wanted) {
                    return offered;
                }
            }
        }
        return null;
    }

    static boolean codecSupportsType(MediaCodecInfo info, VideoCodecMimeType type) {
        for (String mimeType : info.getSupportedTypes()) {
            if (type.mimeType().equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    static boolean isHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        // Before Android 10 the platform's own software codecs are known by their names.
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }

    /** The SDP parameters of a codec that reports no profiles: none for VP8, Baseline or High 3.1 for H264. */
    static Map<String, String> getCodecProperties(VideoCodecMimeType type, boolean highProfile) {
        Map<String, String> properties = new HashMap<>();
        if (type == VideoCodecMimeType.H264) {
            properties.put("level-asymmetry-allowed", "1");
            properties.put("packetization-mode", "1");
            properties.put("profile-level-id", highProfile ? "640c1f" : "42e01f");
        }
        return properties;
    }
}
