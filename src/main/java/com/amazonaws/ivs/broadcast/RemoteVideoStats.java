package com.amazonaws.ivs.broadcast;

/**
 * Statistics of a remote participant's video stream, made by the native core.
 */
public class RemoteVideoStats {
    public final long bytesReceived;
    public final long framesDropped;

    private RemoteVideoStats(long bytesReceived, long framesDropped) {
        this.bytesReceived = bytesReceived;
        this.framesDropped = framesDropped;
    }
}
