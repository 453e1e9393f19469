/*
 * Implements the Stage strategy for camera-led publishing. Each publish request lists the local
 * devices and keeps the first camera at the position chosen by isFrontCamera as an unmuted
 * 1280x720 video stream. It also keeps the first microphone found as an echo-cancelled audio
 * stream that starts muted. Remote participants get the same handling as in AudioStrategy: audio
 * and video subscription, a medium jitter-buffer minimum delay, and publishing always allowed.
 * isFrontCamera is read only inside the publish method, so a camera switch takes effect when
 * streams are next requested.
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

public class VideoStrategy implements Stage.Strategy {

    /**
     * true selects the FRONT position and false selects BACK. If no camera sits at that position,
     * no video stream is returned.
     */
    public boolean isFrontCamera = true;
    Context context;

    public VideoStrategy(Context context) {
        this.context = context;
    }


    @NonNull
    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // The discovery is released once its devices are wrapped in streams.
        DeviceDiscovery deviceDiscovery = new DeviceDiscovery(this.context);
        List<Device> devices = deviceDiscovery.listLocalDevices();
        List<LocalStageStream> publishStreams = new ArrayList<>();
        // Both locals stay null until a match is found, and after that they suppress further
        // matches, so the first suitable device in list order wins.
        Device cameraDevice = null;
        Device mic = null;

        for (Device device : devices) {
            Device.Descriptor descriptor = device.getDescriptor();

            // Create streams using the selected (front or back) camera and the first microphone (muted)
            if (cameraDevice == null && descriptor.type == Device.Descriptor.DeviceType.CAMERA && (isFrontCamera ? descriptor.position == Device.Descriptor.Position.FRONT : descriptor.position == Device.Descriptor.Position.BACK)) {
                ImageLocalStageStream camera = new ImageLocalStageStream(device);


                StageVideoConfiguration config = new StageVideoConfiguration();
                // The 1280x720 size serves as both the stream size and the camera capture size.
                // The camera, unlike the one in AudioStrategy, is left unmuted.
                BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(1280, 720);
                config.setSize(size);
                config.setCameraCaptureQuality(30, size);
                config.simulcast.setEnabled(false);
                config.setDegradationPreference(StageVideoConfiguration.DegradationPreference.BALANCED);
                camera.setVideoConfiguration(config);

                publishStreams.add(camera);
                Log.d("VideoStrategy", "camera accessed " + camera.toString());
                cameraDevice = device;
            }

            // There is no name filter, so the first MICROPHONE-type device is used whatever its
            // friendly name.
            if (mic == null && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                AudioLocalStageStream microphone = new AudioLocalStageStream(device);

                StageAudioConfiguration config = new StageAudioConfiguration();
                config.enableEchoCancellation(true);
                microphone.setAudioConfiguration(config);

                // The microphone stream is published but starts muted.
                microphone.setMuted(true);

                publishStreams.add(microphone);
                Log.d("VideoStrategy", "mic accessed " + microphone.toString());
                mic = device;
            }
        }
        // The discovery is released after the loop, so it runs only after all matching and stream
        // creation are done.
        deviceDiscovery.release();

        return publishStreams;
    }


    @Override
    public Stage.SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Subscription is audio and video for every participant.
        return Stage.SubscribeType.AUDIO_VIDEO;
    }


    @Override
    public SubscribeConfiguration subscribeConfigrationForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        SubscribeConfiguration config = new SubscribeConfiguration();
        // Each call returns a fresh configuration whose jitter-buffer minimum delay is MEDIUM.
        config.jitterBuffer.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.MEDIUM());
        return config;
    }

    @Override
    public boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Always true, so publishing is never declined by this strategy.
        return true;
    }


}
