package com.amazonaws.ivs.broadcast;

/**
 * Statistics of the local audio stream, made by the native core.
 */
public class LocalAudioStats {
    public final long bytesSent;
    public final double roundTripTimeMs;

    private LocalAudioStats(long bytesSent, double roundTripTimeMs) {
        this.bytesSent = bytesSent;
        this.roundTripTimeMs = roundTripTimeMs;
    }
}
