package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Presets are collections of pre-defined objects which are intended to be used as starting points, either on their own
 * or with further adjustments in your own objects. They only represent a static instance in time, and hence are not watched.
 */
public abstract class Presets {
    /**
     * Each preset is built once when the class loads and is shared by every caller.
     */
    public static final class Configuration {
        /**
         *  The default configuration, intended for portrait video broadcasting.
         */
        public static final BroadcastConfiguration STANDARD_PORTRAIT = new BroadcastConfiguration();

        /**
         *  The standard configuration with the video width and height swapped, intended for landscape
         *  video broadcasting.
         */
        public static final BroadcastConfiguration STANDARD_LANDSCAPE = STANDARD_PORTRAIT.changing(config -> {
            // swap width and height of the video size
            config.video.setSize((int) config.video.getSize().y, (int) config.video.getSize().x);

            return config;
        });


        /**
         *  Configuration optimized for low bandwidth landscape broadcasting, and has:
         *  * 480p resolution
         *  * 1.2 Mbps initial video bitrate, 1.5 Mbps maximum video bitrate and no B-frames
         */
        public static final BroadcastConfiguration BASIC_LANDSCAPE = BroadcastConfiguration.with(config -> {
            // Bitrates are in bits per second: 1200000 is 1.2 Mbps initial and 1500000 is 1.5 Mbps
            // maximum.
            config.video.setInitialBitrate(1200000);
            config.video.setMaxBitrate(1500000);
            config.video.setUseBFrames(false);
            // 854x480 is about 16:9 at 480 lines. The portrait preset uses the same numbers
            // swapped.
            config.video.setSize(new BroadcastConfiguration.Vec2(854, 480));

            return config;
        });

        /**
         *  Configuration optimized for low bandwidth portrait broadcasting, and has:
         *  * 480p resolution
         *  * 1.2 Mbps initial video bitrate, 1.5 Mbps maximum video bitrate and no B-frames
         */
        public static final BroadcastConfiguration BASIC_PORTRAIT = BroadcastConfiguration.with(config -> {
            config.video.setInitialBitrate(1200000);
            config.video.setMaxBitrate(1500000);
            config.video.setUseBFrames(false);
            // The landscape 854x480 swapped to portrait.
            config.video.setSize(new BroadcastConfiguration.Vec2(480, 854));

            return config;
        });

        /**
         *  Configuration optimized for 720p30 landscape gaming broadcasting, and has:
         *  * 720p resolution
         *  * 30 fps
         *  * 6.0 Mbps maximum video bitrate, 0.9 Mbps minimum video bitrate
         *  * Audio with 128kbps bitrate
         *  * A slot for gameplay, sized to 720p, and filling the canvas, with a preference for screen capture
         *  * A slot for your face, sized to 200x150, at bottom right, with a preference for camera capture
         *
         *  If the source of your gameplay isn't available at launch, you need to update the slots array in your mixer config
         *  with a slot that matches the size of your video config and uses a preferred video input of SCREEN
         */
        public static final BroadcastConfiguration GAMING_LANDSCAPE = BroadcastConfiguration.with(config -> {
            // The initial 2.1 Mbps sits between the 0.9 Mbps minimum and the 6.0 Mbps maximum.
            config.video.setInitialBitrate(2100000);
            config.video.setMaxBitrate(6000000);
            config.video.setMinBitrate(900000);
            // Must be set before the slots are built, because both slots read
            // config.video.getSize().
            config.video.setSize(new BroadcastConfiguration.Vec2(1280, 720));
            config.video.setTargetFramerate(30);

            config.audio.setBitrate(128000);

            // Replaces the mixer's slots with exactly these two.
            config.mixer.slots = new BroadcastConfiguration.Mixer.Slot[] {
                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        // The game slot takes the whole 1280x720 canvas, and its position is left
                        // unset.
                        slot.setSize(config.video.getSize());
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setName("game");
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);

                        return slot;
                    }),

                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        // place slot at bottom right of video
                        slot.setSize(new BroadcastConfiguration.Vec2(200, 150));
                        // Offsets from the canvas size: 1280 - 300 = 980 and 720 - 200 = 520. The
                        // offsets are larger than the 200x150 slot, which leaves space from the
                        // right and bottom edges.
                        slot.setPosition(new BroadcastConfiguration.Vec2(config.video.getSize().x - 300, config.video.getSize().y - 200));
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                        // zIndex 10 sets the camera slot's layer. The game slot leaves its zIndex
                        // unset.
                        slot.setzIndex(10);
                        slot.setName("camera");

                        return slot;
                    })
            };
            return config;
        });

        /**
         *  Configuration optimized for 720p30 portrait gaming broadcasting, and has:
         *  * 720p resolution
         *  * 30 fps
         *  * 6.0 Mbps maximum video bitrate, 0.9 Mbps minimum video bitrate
         *  * Audio with 128kbps bitrate
         *  * A slot for gameplay, sized to 720p, and filling the canvas, with a preference for screen capture
         *  * A slot for your face, sized to 200x150, at bottom right, with a preference for camera capture
         *
         *  If the source of your gameplay isn't available at launch, you need to update the slots array in your mixer config
         *  with a slot that matches the size of your video config and uses a preferred video input of SCREEN
         */
        public static final BroadcastConfiguration GAMING_PORTRAIT = BroadcastConfiguration.with(config -> {
            config.video.setInitialBitrate(2100000);
            config.video.setMaxBitrate(6000000);
            config.video.setMinBitrate(900000);
            // The landscape size swapped. The slot positions below are derived from it, so they
            // change with it.
            config.video.setSize(new BroadcastConfiguration.Vec2(720, 1280));
            config.video.setTargetFramerate(30);

            config.audio.setBitrate(128000);

            config.mixer.slots = new BroadcastConfiguration.Mixer.Slot[] {
                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        // The game slot takes the whole 720x1280 canvas.
                        slot.setSize(config.video.getSize());
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setName("game");
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);

                        return slot;
                    }),

                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        // place slot at bottom right of video
                        slot.setSize(new BroadcastConfiguration.Vec2(200, 150));
                        // With the portrait canvas: 720 - 300 = 420 and 1280 - 200 = 1080.
                        slot.setPosition(new BroadcastConfiguration.Vec2(config.video.getSize().x - 300, config.video.getSize().y - 200));
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                        slot.setzIndex(10);
                        slot.setName("camera");

                        return slot;
                    })
            };
            return config;
        });
    }

    public static final class Devices {
        /**
         *  Returns the first front camera and the default microphone
         */
        public static Device.Descriptor[] FRONT_CAMERA(Context context) {
            // Entries follow the device list order. Either device may be missing, so the result
            // holds 0 to 2 entries.
            List<Device.Descriptor> descriptors = new ArrayList<>();
            boolean foundCamera = false;
            boolean foundMic = false;

            for (Device.Descriptor descriptor : Device.listAvailableDevices(context)) {
                // Matches any front-position descriptor, and the first one in list order wins.
                if (descriptor.position == Device.Descriptor.Position.FRONT && !foundCamera) {
                    descriptors.add(descriptor);
                    foundCamera = true;
                }

                if (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE && descriptor.isDefault && !foundMic) {
                    descriptors.add(descriptor);
                    foundMic = true;
                }
            }

            // Returns an empty array, never null, when nothing matches.
            return descriptors.toArray(new Device.Descriptor[0]);
        }

        /**
         *  Returns the first back camera and the default microphone
         */
        public static Device.Descriptor[] BACK_CAMERA(Context context) {
            List<Device.Descriptor> descriptors = new ArrayList<>();
            boolean foundCamera = false;
            boolean foundMic = false;

            for (Device.Descriptor descriptor : Device.listAvailableDevices(context)) {
                // Matches any back-position descriptor, and the first one in list order wins.
                if (descriptor.position == Device.Descriptor.Position.BACK && !foundCamera) {
                    descriptors.add(descriptor);
                    foundCamera = true;
                }

                if (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE && descriptor.isDefault && !foundMic) {
                    descriptors.add(descriptor);
                    foundMic = true;
                }
            }

            // Returns an empty array, never null, when nothing matches.
            return descriptors.toArray(new Device.Descriptor[0]);
        }

        /**
         *  Returns the default microphone
         */
        public static Device.Descriptor[] MICROPHONE(Context context) {
            // Returns only the first default microphone found.
            for (Device.Descriptor mic : Device.listAvailableDevices(context)) {
                if (mic.type == Device.Descriptor.DeviceType.MICROPHONE && mic.isDefault) {
                    return new Device.Descriptor[] {mic};
                }
            }

            // Empty when no default microphone is listed.
            return new Device.Descriptor[0];
        }
    }
}
