package com.amazonaws.ivs.broadcast;

/**
 * Represents a local audio or video stream to be published to a {@link Stage}
 */

public abstract class LocalStageStream extends StageStream {
    /**
     * Both start as defaults, so the getters never return null, even for the configuration that
     * does not apply to this stream's type.
     */
    private StageVideoConfiguration videoConfiguration = new StageVideoConfiguration();
    private StageAudioConfiguration audioConfiguration = new StageAudioConfiguration();

    /**
     * Dual stream constructor. Creates a LocalStageStream that supports changing both audio and video parameters.
     *
     * @param device Device to be encoded and used on the stream.
     * @param videoConfig Video configuration when used to publish video.
     * @param audioConfig Audio configuration when used to publish audio.
     * @param type either video, or audio
     */
    public LocalStageStream(Device device, StageVideoConfiguration videoConfig, StageAudioConfiguration audioConfig, Type type) {
        // The setters run after super so that getStreamType is already known. Only the setter
        // matching the type stores anything.
        super(device, null, type);
        setVideoConfiguration(videoConfig);
        setAudioConfiguration(audioConfig);
    }

    /**
     * Basic constructor. Creates a LocalStageStream
     *
     * @param device Device to be encoded and used on the stream.
     * @param videoConfig Video configuration when used to publish video.
     * @param type either video, or audio
     */
    public LocalStageStream(Device device, StageVideoConfiguration videoConfig, Type type) {
        // The null audio config is harmless. setAudioConfiguration ignores it on a video stream
        // and substitutes a default on an audio stream.
        this(device, videoConfig, null, type);
    }

    /**
     * Updates the video configuration for local stream.
     *
     * @param videoConfig Video configuration when used to publish video.
     */
    public void setVideoConfiguration(StageVideoConfiguration videoConfig) {
        // Video settings are ignored on a non-video stream, and the stored configuration is left
        // unchanged.
        if (getStreamType() != Type.VIDEO) {
            return;
        }

        // Null resets to a fresh default instead of being stored.
        if (videoConfig != null) {
            videoConfiguration = videoConfig;
        } else {
            videoConfiguration = new StageVideoConfiguration();
        }

        long handle = getHandle();

        // A handle of 0 means there is no native counterpart yet, so the configuration is only
        // stored on this object.
        if (handle != 0) {
            setVideoConfigurationImpl(handle, videoConfiguration);
        }
    }

    /**
     * Returns the current video configuration
     * @return the video configuration
     */
    public StageVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * Updates the audio configuration for local stream.
     *
     * @param audioConfig Audio configuration when used to publish audio.
     */
    public void setAudioConfiguration(StageAudioConfiguration audioConfig) {
        // Audio settings are ignored on a non-audio stream, and the stored configuration is left
        // unchanged.
        if (getStreamType() != Type.AUDIO) {
            return;
        }

        // Null resets to a fresh default instead of being stored.
        if (audioConfig != null) {
            audioConfiguration = audioConfig;
        } else {
            audioConfiguration = new StageAudioConfiguration();
        }

        long handle = getHandle();

        if (handle != 0) {
            setAudioConfigurationImpl(handle, audioConfiguration);
        }
    }

    /**
     * Returns the current audio configuration
     * @return the audio configuration
     */
    public StageAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }


    /**
     * Mutes/unmutes the local stream.
     *
     * @param muted Whether stream should be muted.
     */
    public abstract void setMuted(boolean muted);

    private native void setAudioConfigurationImpl(long handle, StageAudioConfiguration config);
    private native void setVideoConfigurationImpl(long handle, StageVideoConfiguration config);
}
