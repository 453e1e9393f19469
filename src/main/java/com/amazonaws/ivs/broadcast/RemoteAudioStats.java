package com.amazonaws.ivs.broadcast;

/**
 * Statistics of a remote participant's audio stream, made by the native core.
 */
public class RemoteAudioStats {
    public final long bytesReceived;
    public final double jitterMs;

    private RemoteAudioStats(long bytesReceived, double jitterMs) {
        this.bytesReceived = bytesReceived;
        this.jitterMs = jitterMs;
    }
}
