package com.amazonaws.ivs.broadcast;

/**
 * A configuration for a audio stream on a stage. This controls the maximum bitrate, mono/stereo, and noise suppression and echo cancellation.
 */
public class StageAudioConfiguration {
    /**
     * Bounds are inclusive and in bits per second: setMaxBitrate accepts exactly 12000 and 128000
     * and rejects 11999 or 128001.
     */
    private static final int MIN_BITRATE = 12 * 1000;
    private static final int MAX_BITRATE = 128 * 1000;

    /**
     * The default of 64000 lies inside the bounds. Field defaults are assigned directly, so they
     * never pass through setMaxBitrate.
     */
    private int maxBitrate = 64 * 1000;
    private boolean stereo = false;
    private boolean enableEchoCancellation = true;
    private boolean enableNoiseSuppression = true;

    /**
     * Get the maximum bitrate of the outgoing stream.
     *
     * When a stream is published, the SDK will adjust the bitrate to match network conditions up to this maximum bitrate.
     *
     * @return The maximum bitrate the outgoing stream, in bits per second (BPS).
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Set the maximum bitrate of the outgoing stream.
     *
     * This must be between the values of 12 kbpbs and 128 kbps, and defaults to 64 kbps.
     *
     * When a stream is published, the SDK will adjust the bitrate to match network conditions up to this maximum bitrate.
     *
     * @param maxBitrate the maximum bitrate the outgoing stream, in bits per second (BPS).
     */
    public void setMaxBitrate(int maxBitrate) {
        // An out-of-range value throws before the assignment, so the previous bitrate is kept.
        if(maxBitrate > MAX_BITRATE || maxBitrate < MIN_BITRATE)
            throw new IllegalArgumentException("bitrate provided (" + maxBitrate + ") must be between 12k and 128k");
        this.maxBitrate = maxBitrate;
    }

    /**
     * Get the number of audio channels in the stream.
     *
     * @return true if stereo, false if mono
     */
    public boolean isStereo() {
        return stereo;
    }

    /**
     * Set whether to use stereo or mono. The default is mono.
     *
     * @param stereo true to use stereo, false to use mono
     */
    public void setStereo(boolean stereo) {
        this.stereo = stereo;
    }

    /**
     * Get whether noise suppression is enabled on the audio stream.
     *
     * @return true if noise suppression is enabled
     */
    public boolean isNoiseSuppressionEnabled() {
        return enableNoiseSuppression;
    }

    /**
     * Enable or disable noise suppression on the audio stream. Noise suppressin is enabled by default.
     *
     * @param enable true if noise suppression should be turned on
     */
    public void enableNoiseSuppression(boolean enable) {
        this.enableNoiseSuppression = enable;
    }

    /**
     * Get whether echo cancellation is enabled on the audio stream.
     *
     * @return true if echo cancellation is enabled
     */
    public boolean isEchoCancellationEnabled() {
        return enableEchoCancellation;
    }

    /**
     * Enable or disable echo cancellation on the audio stream. Echo cancellation is enabled by default.
     *
     * @param enable true if echo cancellation should be turned on
     */
    public void enableEchoCancellation(boolean enable) {
        this.enableEchoCancellation = enable;
    }
}
