/*
 * Stands for a microphone by its descriptor and sends gain and stats settings to the native core
 * under the descriptor's urn. It has no handle of its own: getHandle and open return 0, and
 * configure, setRotation and setCheckThread do nothing. Stats arrive from native through onStats
 * and go to the callback set with setStatsCallback. invalidate marks the source invalid and drops
 * that callback. The object's lock keeps these steps from interleaving.
 */
package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

/**
 * One of the device's microphones, as listed by {@link DeviceDiscovery}. The native core records
 * from it by its id once it is attached to a session.
 */
class MicrophoneSource extends AudioDevice {
    private final Device.Descriptor descriptor;
    private boolean valid = true;
    private StatsCallback statsCallback;

    MicrophoneSource(Device.Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public synchronized boolean isValid() {
        return valid;
    }

    @Override
    public String getTag() {
        return descriptor.urn;
    }

    @Override
    synchronized void invalidate() {
        valid = false;
        statsCallback = null;
    }

    @Override
    long getHandle() {
        return 0;
    }

    @Override
    int open() {
        return 0;
    }

    @Override
    void setCheckThread(TypedLambda<Boolean> func) {
    }

    @Override
    public void setGain(Float gain) {
        setGainImpl(descriptor.urn, gain);
    }

    @Override
    public int appendBuffer(ByteBuffer buffer, long samples, long timeMark) {
        // A microphone records its own samples.
        throw new UnsupportedOperationException("appendBuffer is not supported for microphones.");
    }

    @Override
    public synchronized void setStatsCallback(StatsCallback statsCallback) {
        this.statsCallback = statsCallback;
        // The native core is told only whether a callback exists, so setting null sends false.
        setStatsCallbackHint(descriptor.urn, statsCallback != null);
    }

    // Called from native
    private synchronized void onStats(float rms, float peak) {
        // After invalidate, or after a null callback has cleared the field, values arriving from
        // native are dropped.
        if (statsCallback != null) {
            statsCallback.op(rms, peak);
        }
    }

    @Override
    void configure(int number, BroadcastConfiguration.AudioSampleRate rate, Format format) {
    }

    @Override
    void setRotation(float radians) {
    }

    private native void setGainImpl(String urn, float gain);
    private native void setStatsCallbackHint(String urn, boolean enabled);
}
