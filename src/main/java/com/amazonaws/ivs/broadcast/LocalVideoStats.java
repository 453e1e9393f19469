package com.amazonaws.ivs.broadcast;

/**
 * Statistics of one layer of the local video stream, made by the native core.
 */
public class LocalVideoStats {
    public final String layer;
    public final long bytesSent;
    public final double roundTripTimeMs;

    private LocalVideoStats(String layer, long bytesSent, double roundTripTimeMs) {
        this.layer = layer;
        this.bytesSent = bytesSent;
        this.roundTripTimeMs = roundTripTimeMs;
    }
}
