package com.amazonaws.ivs.broadcast;

/**
 * Timing of one frame an {@link ImageDevice} produced, in seconds.
 */
public class ImageDeviceFrame {
    private final float time;
    private final float duration;

    ImageDeviceFrame(float time, float duration) {
        this.time = time;
        this.duration = duration;
    }

    public float getTime() {
        return time;
    }

    public float getDuration() {
        return duration;
    }
}
