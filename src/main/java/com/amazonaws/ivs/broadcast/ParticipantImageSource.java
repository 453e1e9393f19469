/*
 * Exposes a remote participant's video as a surface-backed device and keeps the descriptor it was
 * built with. createParticipantDescriptor builds such a descriptor for either audio or video, and
 * the participant id returned later is that descriptor's deviceId.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;

/**
 * A virtual device representing a Participant in a {@link Stage}.
 */
class ParticipantImageSource extends SurfaceSource {
    private final Device.Descriptor deviceDescriptor;
    private Handler handler;

    private ParticipantImageSource(Device.Descriptor descriptor, Context context, Handler handler, String tag, long handle) {
        super(context, null, null, handler, tag, handle, false);
        this.deviceDescriptor = descriptor;
        this.handler = handler;
    }

    /**
     * @hidden
     */
    @Override
    public Device.Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    /**
     * @return the id of the remote participant
     */
    public String getParticipantId() {
        return deviceDescriptor.deviceId;
    }

    /**
     * @hidden
     */
    static Device.Descriptor createParticipantDescriptor(String stageArn, String participantId, boolean isAudio) {

        // Audio participants get a single PCM stream, video ones a single IMAGE stream.
        Device.Descriptor.StreamType[] streamTypes = new Device.Descriptor.StreamType[] {isAudio ? Device.Descriptor.StreamType.PCM : Device.Descriptor.StreamType.IMAGE};
        Device.Descriptor descriptor = new Device.Descriptor();
        descriptor.deviceId = participantId;
        // For participant p1 with isAudio false: urn webrtc_source:p1:video, friendly name
        // Participant p1 (Video), type USER_IMAGE.
        descriptor.urn = "webrtc_source:" + participantId + ":" + (isAudio ? "audio" : "video");
        descriptor.stageArn = stageArn;
        descriptor.streams = streamTypes;
        // Position is always UNKNOWN for participant descriptors.
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = String.format("Participant %s (%s)", participantId, isAudio ? "Audio" : "Video");
        descriptor.type = isAudio ? Device.Descriptor.DeviceType.USER_AUDIO : Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

}
