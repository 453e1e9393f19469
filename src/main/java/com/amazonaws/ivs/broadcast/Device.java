package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of images or audio: a camera, a microphone, a surface or a remote participant.
 */
public abstract class Device {
    /**
     * Describes a device. Two descriptors name the same device when their urns are equal.
     */
    public static class Descriptor {
        public String deviceId;
        public String urn;
        public String stageArn;
        public String friendlyName;
        public DeviceType type;
        public Position position;
        public StreamType[] streams;
        public boolean isDefault;

        public enum DeviceType {
            CAMERA,
            MICROPHONE,
            SCREEN,
            SYSTEM_AUDIO,
            USER_IMAGE,
            USER_AUDIO
        }

        public enum Position {
            UNKNOWN,
            FRONT,
            BACK,
            BLUETOOTH
        }

        public enum StreamType {
            PCM,
            IMAGE
        }
    }

    /**
     * Lists the descriptors of the cameras and microphones this device has now.
     */
    public static List<Descriptor> listAvailableDevices(Context context) {
        List<Descriptor> descriptors = new ArrayList<>();
        for (Device device : DeviceDiscovery.readLocalDevices(context)) {
            descriptors.add(device.getDescriptor());
        }
        return descriptors;
    }

    public abstract Descriptor getDescriptor();

    public abstract boolean isValid();

    public abstract String getTag();

    abstract void invalidate();

    abstract long getHandle();

    abstract int open();

    abstract void setCheckThread(TypedLambda<Boolean> func);
}
