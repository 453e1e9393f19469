/*
 * Implements the Stage strategy that chooses what the local participant publishes and how remote
 * participants are received. Each publish request lists the local devices and keeps the first
 * front camera as a muted 1280x720 video stream. It also keeps one microphone as an echo-cancelled
 * audio stream: the one whose friendly name equals deviceName, or the first microphone when
 * deviceName is empty. Every remote participant is subscribed for audio and video with a medium
 * jitter-buffer minimum delay, and publishing is always allowed. deviceName is read on each
 * publish request, so changing it affects only later requests.
 */
package com.example.ivs_broadcaster.streams.strategy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.AudioLocalStageStream;
import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;
import com.amazonaws.ivs.broadcast.ImageLocalStageStream;
import com.amazonaws.ivs.broadcast.JitterBufferConfiguration;
import com.amazonaws.ivs.broadcast.LocalStageStream;
import com.amazonaws.ivs.broadcast.ParticipantInfo;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageAudioConfiguration;
import com.amazonaws.ivs.broadcast.StageVideoConfiguration;
import com.amazonaws.ivs.broadcast.SubscribeConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AudioStrategy implements Stage.Strategy {
    /**
     * Empty means take the first microphone listed. A non-empty name that matches no device's
     * friendly name yields no audio stream at all.
     */
    public String deviceName = "";
    Context context;

    public AudioStrategy(Context context) {
        this.context = context;
    }


    @NonNull
    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Discovery runs on every call, so devices attached since the last call are picked up. It
        // is released once its devices are wrapped in streams.
        DeviceDiscovery deviceDiscovery = new DeviceDiscovery(this.context);
        List<Device> devices = deviceDiscovery.listLocalDevices();
        List<LocalStageStream> publishStreams = new ArrayList<>();
        // front and mic record the device already chosen, so later devices in the list cannot add
        // a second camera or microphone stream.
        Device front = null;
        Device mic = null;

        for (Device device : devices) {
            Device.Descriptor descriptor = device.getDescriptor();

            // Create streams using the front camera (muted) and the named or first microphone
            if (front == null && descriptor.type == Device.Descriptor.DeviceType.CAMERA && descriptor.position == Device.Descriptor.Position.FRONT) {
                ImageLocalStageStream frontCamera = new ImageLocalStageStream(device);


                StageVideoConfiguration config = new StageVideoConfiguration();
                // The same 1280x720 size is used both as the stream size and for camera capture
                // quality.
                BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(1280, 720);
                config.setSize(size);
                config.setCameraCaptureQuality(30, size);
                // With simulcast off, a single encoding is published.
                config.simulcast.setEnabled(false);
                config.setDegradationPreference(StageVideoConfiguration.DegradationPreference.BALANCED);
                frontCamera.setVideoConfiguration(config);

                // The camera stream is still included in the list, but it starts muted.
                frontCamera.setMuted(true);

                publishStreams.add(frontCamera);
                Log.d("AudioStrategy", "camera accessed " + frontCamera.toString());
                front = device;
            }

            // Traced: with deviceName "" the first MICROPHONE-type device is taken. With
            // deviceName "Headset", only a device whose friendlyName is "Headset" is taken, and
            // the microphone type is not checked. Once mic is set, neither branch matches again.
            if ((mic == null && descriptor.friendlyName.equals(this.deviceName)) || (this.deviceName.isEmpty() && mic == null && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE)) {
                AudioLocalStageStream microphone = new AudioLocalStageStream(device);

                StageAudioConfiguration config = new StageAudioConfiguration();
                config.enableEchoCancellation(true);
                microphone.setAudioConfiguration(config);


                publishStreams.add(microphone);
                Log.d("AudioStrategy", "mic accessed " + microphone.toString());
                mic = device;
            }
        }
        deviceDiscovery.release();

        // The list may hold zero, one or two streams, depending on which devices matched.
        return publishStreams;
    }

    @Override
    public Stage.SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Every remote participant is subscribed for both audio and video, regardless of stage or
        // participant.
        return Stage.SubscribeType.AUDIO_VIDEO;
    }

    @Override
    public SubscribeConfiguration subscribeConfigrationForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        SubscribeConfiguration config = new SubscribeConfiguration();
                // A new configuration is built on each call, with only the jitter buffer's minimum
                // delay changed from its defaults.
                config.jitterBuffer.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.MEDIUM());
        return config;
    }

    @Override
    public boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Returning true for every participant means this strategy never blocks publishing.
        return true;
    }


}
