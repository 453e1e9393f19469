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

/**
 * Publishes the camera picked by isFrontCamera and the microphone named by deviceName, neither
 * muted. It subscribes to every participant for both audio and video.
 */
public class PublishStrategy implements Stage.Strategy {
    /**
     * An empty value means the first microphone found is used; otherwise the microphone with this
     * friendlyName, and none when nothing matches.
     */
    public String deviceName = "";
    public boolean isFrontCamera = true;
    Context context;

    public PublishStrategy(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // Discovery runs on every call, so devices attached since the last call are picked up.
        DeviceDiscovery deviceDiscovery = new DeviceDiscovery(this.context);
        List<Device> devices = deviceDiscovery.listLocalDevices();
        List<LocalStageStream> publishStreams = new ArrayList<>();
        deviceDiscovery.release();
        Device camera = null;
        Device mic = null;

        for (Device device : devices) {
            Device.Descriptor descriptor = device.getDescriptor();

            if (camera == null && descriptor.type == Device.Descriptor.DeviceType.CAMERA && descriptor.position == (isFrontCamera ? Device.Descriptor.Position.FRONT : Device.Descriptor.Position.BACK)) {
                ImageLocalStageStream cameraStream = new ImageLocalStageStream(device);

                StageVideoConfiguration config = new StageVideoConfiguration();
                BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(1280, 720);
                config.setSize(size);
                config.setCameraCaptureQuality(30, size);
                config.simulcast.setEnabled(false);
                config.setDegradationPreference(StageVideoConfiguration.DegradationPreference.BALANCED);
                cameraStream.setVideoConfiguration(config);

                publishStreams.add(cameraStream);
                Log.d("PublishStrategy", "camera accessed " + cameraStream.toString());
                camera = device;
            }

            if (mic == null && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE && (this.deviceName.isEmpty() || descriptor.friendlyName.equals(this.deviceName))) {
                AudioLocalStageStream microphone = new AudioLocalStageStream(device);

                StageAudioConfiguration config = new StageAudioConfiguration();
                config.enableEchoCancellation(true);
                microphone.setAudioConfiguration(config);

                publishStreams.add(microphone);
                Log.d("PublishStrategy", "mic accessed " + microphone.toString());
                mic = device;
            }
        }

        return publishStreams;
    }

    @Override
    public Stage.SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        return Stage.SubscribeType.AUDIO_VIDEO;
    }

    @Override
    public SubscribeConfiguration subscribeConfigrationForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        SubscribeConfiguration config = new SubscribeConfiguration();
        // Every remote participant gets a medium minimum jitter-buffer delay.
        config.jitterBuffer.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.MEDIUM());
        return config;
    }

    @Override
    public boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        return true;
    }
}
