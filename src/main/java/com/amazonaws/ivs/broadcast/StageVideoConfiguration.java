package com.amazonaws.ivs.broadcast;

/**
 * A configuration for a video device on a stage. This controls the maximum and minimum bitrate, framerate, size, and simulcast.
 *
 * By default, the video is 360x640 at 15fps, at a bitrate between 100kbps and 900kbps, with simulcast disabled.
 *
 * The bitrate can be set between 100kbps and 2.5mbps.
 */
public class StageVideoConfiguration {
    /**
     * The defaults describe 360x640 at 15 fps, and each lies within the limits below.
     */
    static final int DEFAULT_FPS = 15;
    static final int DEFAULT_WIDTH = 360;
    static final int DEFAULT_HEIGHT = 640;
    private static final int MAX_FRAME_RATE = 30;
    private static final int MIN_FRAME_RATE = 10;
    /**
     * 1280*720 = 921,600. Both sides may reach 1280 on their own, so this area cap is what rejects
     * 1280x1280 (1,638,400).
     */
    private static final int MAX_PIXELS = 1280 * 720;
    private static final int MIN_BITRATE = 100000;
    private static final int MAX_BITRATE = 2500000;
    private static final int MIN_SIZE_DIMENSION = 160;
    private static final int MAX_SIZE_DIMENSION = 1280;

    private DegradationPreference degradationPreference = StageVideoConfiguration.DegradationPreference.BALANCED;
    /**
     * Each bitrate setter checks its value only against the fixed 100000 to 2500000 range, not
     * against the other bitrate.
     */
    private int maxBitrate = 900000;
    private int minBitrate = 100000;
    private BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private int targetFramerate = DEFAULT_FPS;
    private boolean useMinBitrate = false;
    /**
     * 0 and null mean unset, matching what setCameraCaptureQuality stores for "leave unset".
     */
    private int appCameraCaptureFps = 0;
    private BroadcastConfiguration.Vec2 appCameraCaptureSize = null;

    /**
     * Video simulcast instance
     */
    public static class Simulcast {
        Simulcast() {
        }

        Simulcast(Simulcast another) {
            enable = another.enable;
        }

        /**
         * Check whether simulcast is enabled.
         *
         * Simulcast is disabled by default.
         *
         * @return true if simulcast is enabled, false otherwise
         */
        public boolean isEnabled() {
            return enable;
        }

        /**
         * Controls whether simulcast is enabled.
         *
         * @param enable true if you want to enable simulcast, false otherwise
         */
        public void setEnabled(boolean enable) {
            this.enable = enable;
        }

        private boolean enable = false;
    }

    /**
     * Simulcast configuration
     */
    public Simulcast simulcast = new Simulcast();

    /**
     * CONSTRUCTORS
     */

    public StageVideoConfiguration() {
    }

    /**
     * Simulcast gets its own instance, so enabling it on the copy leaves the source unchanged. The
     * size and appCameraCaptureSize Vec2 references are shared with the source.
     */
    public StageVideoConfiguration(StageVideoConfiguration config) {
        degradationPreference = config.degradationPreference;
        maxBitrate = config.maxBitrate;
        minBitrate = config.minBitrate;
        size = config.size;
        targetFramerate = config.targetFramerate;
        useMinBitrate = config.useMinBitrate;
        simulcast = new Simulcast(config.simulcast);
        appCameraCaptureFps = config.appCameraCaptureFps;
        appCameraCaptureSize = config.appCameraCaptureSize;
    }

    /**
     * SETTERS/GETTERS
     */

    public StageVideoConfiguration.DegradationPreference getDegradationPreference() {
        return degradationPreference;
    }

    /**
     * No null check is made, so null is stored as given.
     */
    public void setDegradationPreference(StageVideoConfiguration.DegradationPreference preference) {
        this.degradationPreference = preference;
    }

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
     * This must be between the values of 100 kbps and 2.5 mbps, and defaults to 900 kps.
     *
     * When a stream is published, the SDK will adjust the bitrate to match network conditions up to this maximum bitrate.
     *
     * @param bitrate the maximum bitrate the outgoing stream, in bits per second (BPS).
     */
    public void setMaxBitrate(int bitrate) {
        if (bitrate > MAX_BITRATE || bitrate < MIN_BITRATE)
            throw new IllegalArgumentException("bitrate provided (" + bitrate + ") must be between 100k and 2,500k");

        this.maxBitrate = bitrate;
    }

    /**
     * Get the minimum bitrate of the outgoing stream.
     *
     * When a stream is published, the SDK will adjust the bitrate to match network conditions with this minimum bitrate.
     *
     * @return The minimum bitrate the outgoing stream, in bits per second (BPS).
     */
    public int getMinBitrate() {
        return minBitrate;
    }

    /**
     * Set the minimum bitrate of the outgoing stream.
     *
     * This must be between the values of 100 kbps and 2.5 mbps, and defaults to 100 kbs.
     *
     * When a stream is published, the SDK will adjust the bitrate to match network conditions with this minimum bitrate.
     *
     * @param bitrate the minimum bitrate the outgoing stream, in bits per second (BPS).
     */
    public void setMinBitrate(int bitrate) {
        if (bitrate > MAX_BITRATE || bitrate < MIN_BITRATE)
            throw new IllegalArgumentException("bitrate provided (" + bitrate + ") must be between 100k and 2,500k");

        this.minBitrate = bitrate;
    }

    /**
     * Get the target framerate of the outgoing stream.
     *
     * @return The target framerate of the outgoing stream, in frames per second.
     */
    public int getTargetFramerate() {
        return targetFramerate;
    }

    /**
     * Set the target framerate of the outgoing stream, in frames per second.
     *
     * This must be between 10 and 30fps, and defaults to 15.
     *
     * @param framerate The target framerate of the outgoing stream.
     */
    public void setTargetFramerate(int framerate) {
        // The range is inclusive: 10 and 30 are accepted, 9 and 31 throw.
        if (framerate > MAX_FRAME_RATE || framerate < MIN_FRAME_RATE)
            throw new IllegalArgumentException("framerate provided (" + framerate + ") must be between 10 and 30");

        this.targetFramerate = framerate;
    }

    /**
     * Get the video stream's size.
     *
     * @return The video stream's size, in pixels.
     */
    public BroadcastConfiguration.Vec2 getSize() {
        return size;
    }

    /**
     * Set the video stream's size, in pixels.
     *
     * Each side must be between 160 and 1280, and defaults to 360x640. The total pixels cannot exceed 921,600.
     *
     * @param size the video stream's size, in pixels.
     */
    public void setSize(BroadcastConfiguration.Vec2 size) {
        // Each side must be 160 to 1280 inclusive, and the area at most 921,600. For example,
        // 720x1280 is exactly 921,600 and passes, while 800x1280 (1,024,000) fails.
        if (size.x < MIN_SIZE_DIMENSION || size.x > MAX_SIZE_DIMENSION || size.y < MIN_SIZE_DIMENSION || size.y > MAX_SIZE_DIMENSION || size.x * size.y > MAX_PIXELS)
            throw new IllegalArgumentException("width (" + size.x + ") and height (" + size.y + ") must be within " + MIN_SIZE_DIMENSION +
                    " and " + MAX_SIZE_DIMENSION + ", max pixels cannot exceed 921,600");

        this.size = size;
    }

    /**
     * Check whether the minimum bitrate is used.
     *
     * @return True if minimum bitrate is used.
     */
    public boolean isUsingMinBitrate() {
        return useMinBitrate;
    }

    /**
     * Control whether the minimum bitrate is always used.
     *
     * This option is disabled by default.
     *
     * @param useMin True to always use minimum bitrate.
     */
    public void useMinBitrate(boolean useMin) {
        this.useMinBitrate = useMin;
    }

    /**
     * Manually define the camera capture FPS and size. An FPS of 0 or less and a null size leave the respective value unset.
     *
     * @param fps The camera FPS. Needs to be between 10 and 30 when set.
     * @param size The camera capture size. Width must be between 640 and 1920, height between 360 and 1080.
     */
    public void setCameraCaptureQuality(int fps, BroadcastConfiguration.Vec2 size) {
        // An fps of 0 or below skips validation and is stored as given, meaning unset. Values from
        // 1 to 9, or above 30, throw.
        if(fps > 0 && (fps < MIN_FRAME_RATE || fps > MAX_FRAME_RATE))
            throw new IllegalArgumentException("FPS provided (" + fps + ") must be between " + MIN_FRAME_RATE + " and " + MAX_FRAME_RATE);

        if(size != null) {
            // These capture bounds differ from setSize: there is no area cap, so 1920x1080 is
            // accepted here although setSize would reject it.
            if(size.x < 640 || size.x > 1920)
                throw new IllegalArgumentException("width provided for camera capture (" + size.x + ") must be between 640 and 1920");

            if(size.y < 360 || size.y > 1080)
                throw new IllegalArgumentException("height provided for camera capture (" + size.y + ") must be between 360 and 1080");
        }

        // Both values are assigned only after every check passes, so a failed call leaves the
        // previous pair intact. Passing (0, null) clears both.
        appCameraCaptureFps = fps;
        appCameraCaptureSize = size;
    }

    public int getCameraCaptureQualityFps() {
        return appCameraCaptureFps;
    }

    public BroadcastConfiguration.Vec2 getCameraCaptureQualitySize() {
        return appCameraCaptureSize;
    }

    /**
    * How the publishing video is degraded when bandwidth is constrained. The default is BALANCED.
    */
    public static enum DegradationPreference {
        /**
         * Maintain the video's framerate, at the potential cost of its resolution.
         */
        MAINTAIN_FRAMERATE(1),

        /**
         * Maintain the video's resolution, at the potential cost of its framerate.
         */
        MAINTAIN_RESOLUTION(2),

        /**
         * Balance between framerate and resolution when degrading.
         */
        BALANCED(3);

        /**
         * This is the explicit code carried by each constant, starting at 1, not the enum's
         * 0-based ordinal.
         */
        public final int value;
        private DegradationPreference(int value) {
            this.value = value;
        }
    }
}
