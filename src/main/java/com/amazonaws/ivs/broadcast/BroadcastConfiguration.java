package com.amazonaws.ivs.broadcast;

import android.util.Log;

import java.util.function.UnaryOperator;

/**
 * A broadcast configuration: video, audio and the mixer's slots. Build one with {@link #with} or
 * derive one from another with {@link #changing}, which never alters the original.
 */
public class BroadcastConfiguration {
    /**
     * A two-dimensional value, such as a size or a position, in pixels.
     */
    public static class Vec2 {
        public final float x;
        public final float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * How an image is fitted into an area of another aspect ratio.
     */
    public enum AspectMode {
        NONE(0),
        FIT(1),
        FILL(2);

        public final int value;

        AspectMode(int value) {
            this.value = value;
        }
    }

    /**
     * The SDK's log levels.
     */
    public enum LogLevel {
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR);

        private final int systemLevel;

        LogLevel(int systemLevel) {
            this.systemLevel = systemLevel;
        }

        /**
         * @return the matching android.util.Log level
         */
        public int systemLogLevel() {
            return systemLevel;
        }
    }

    /**
     * Audio sample rates.
     */
    public enum AudioSampleRate {
        RATE_44100(44100),
        RATE_48000(48000);

        public final int value;

        AudioSampleRate(int value) {
            this.value = value;
        }
    }

    /**
     * The video encoder's settings.
     */
    public static class Video {
        int initialBitrate = 2100000;
        int maxBitrate = 6000000;
        int minBitrate = 300000;
        boolean useBFrames = true;
        Vec2 size = new Vec2(720, 1280);
        int targetFramerate = 30;

        Video() {
        }

        Video(Video other) {
            initialBitrate = other.initialBitrate;
            maxBitrate = other.maxBitrate;
            minBitrate = other.minBitrate;
            useBFrames = other.useBFrames;
            size = other.size;
            targetFramerate = other.targetFramerate;
        }

        public void setInitialBitrate(int bitrate) {
            initialBitrate = bitrate;
        }

        public void setMaxBitrate(int bitrate) {
            maxBitrate = bitrate;
        }

        public void setMinBitrate(int bitrate) {
            minBitrate = bitrate;
        }

        public void setUseBFrames(boolean useBFrames) {
            this.useBFrames = useBFrames;
        }

        public Vec2 getSize() {
            return size;
        }

        public void setSize(Vec2 size) {
            this.size = size;
        }

        public void setSize(int width, int height) {
            setSize(new Vec2(width, height));
        }

        public void setTargetFramerate(int framerate) {
            targetFramerate = framerate;
        }
    }

    /**
     * The audio encoder's settings.
     */
    public static class Audio {
        int bitrate = 96000;

        Audio() {
        }

        Audio(Audio other) {
            bitrate = other.bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    /**
     * The mixer composes the attached devices into slots on the video canvas.
     */
    public static class Mixer {
        public Slot[] slots;

        Mixer() {
            // One slot covering the default canvas, which the stage binds its devices to.
            slots = new Slot[] {Slot.with(slot -> {
                slot.setName("default");
                slot.setSize(new Vec2(720, 1280));
                slot.setAspect(AspectMode.FILL);
                slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                return slot;
            })};
        }

        Mixer(Mixer other) {
            slots = new Slot[other.slots.length];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Slot(other.slots[i]);
            }
        }

        /**
         * A named area of the canvas that devices are bound to.
         */
        public static class Slot {
            String name = "";
            Vec2 size;
            Vec2 position = new Vec2(0, 0);
            AspectMode aspect = AspectMode.FIT;
            Device.Descriptor.DeviceType preferredAudioInput;
            Device.Descriptor.DeviceType preferredVideoInput;
            int zIndex = 0;

            Slot() {
            }

            Slot(Slot other) {
                name = other.name;
                size = other.size;
                position = other.position;
                aspect = other.aspect;
                preferredAudioInput = other.preferredAudioInput;
                preferredVideoInput = other.preferredVideoInput;
                zIndex = other.zIndex;
            }

            /**
             * @param builder sets up a new slot and returns it
             */
            public static Slot with(UnaryOperator<Slot> builder) {
                return builder.apply(new Slot());
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setSize(Vec2 size) {
                this.size = size;
            }

            public void setPosition(Vec2 position) {
                this.position = position;
            }

            public void setAspect(AspectMode aspect) {
                this.aspect = aspect;
            }

            public void setPreferredAudioInput(Device.Descriptor.DeviceType type) {
                preferredAudioInput = type;
            }

            public void setPreferredVideoInput(Device.Descriptor.DeviceType type) {
                preferredVideoInput = type;
            }

            public void setzIndex(int zIndex) {
                this.zIndex = zIndex;
            }
        }
    }

    public final Video video;
    public final Audio audio;
    public final Mixer mixer;

    public BroadcastConfiguration() {
        video = new Video();
        audio = new Audio();
        mixer = new Mixer();
    }

    private BroadcastConfiguration(BroadcastConfiguration other) {
        video = new Video(other.video);
        audio = new Audio(other.audio);
        mixer = new Mixer(other.mixer);
    }

    /**
     * @param builder sets up a default configuration and returns it
     */
    public static BroadcastConfiguration with(UnaryOperator<BroadcastConfiguration> builder) {
        return builder.apply(new BroadcastConfiguration());
    }

    /**
     * @param builder changes a copy of this configuration and returns it
     * @return the changed copy; this configuration stays as it was
     */
    public BroadcastConfiguration changing(UnaryOperator<BroadcastConfiguration> builder) {
        return builder.apply(new BroadcastConfiguration(this));
    }
}
