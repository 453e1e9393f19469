package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

/**
 * A device producing audio.
 */
public abstract class AudioDevice extends Device {
    /**
     * Receives the audio level of the device: its root mean square and peak.
     */
    public interface StatsCallback {
        void op(float rms, float peak);
    }

    /**
     * Sample formats.
     */
    public enum Format {
        INT16,
        FLOAT32
    }

    public abstract void setGain(Float gain);

    public abstract int appendBuffer(ByteBuffer buffer, long samples, long timeMark);

    public abstract void setStatsCallback(StatsCallback statsCallback);

    abstract void configure(int number, BroadcastConfiguration.AudioSampleRate rate, Format format);

    abstract void setRotation(float radians);
}
