package com.example.ivs_broadcaster.streams.strategy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.AudioLocalStageStream;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;
import com.amazonaws.ivs.broadcast.ImageLocalStageStream;
import com.amazonaws.ivs.broadcast.LocalStageStream;
import com.amazonaws.ivs.broadcast.ParticipantInfo;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageAudioConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the camera picked by isFrontCamera, as VideoStrategy configures it, and the
 * microphone named by deviceName, neither muted. It subscribes as VideoStrategy does.
 */
public class PublishStrategy extends VideoStrategy {
    /**
     * An empty value means the first microphone found is used; otherwise the microphone with this
     * friendlyName, and none when nothing matches.
     */
    public String deviceName = "";

    public PublishStrategy(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        List<LocalStageStream> publishStreams = new ArrayList<>();
        // VideoStrategy's camera is kept; its muted first microphone gives way to the named one.
        for (LocalStageStream stream : super.stageStreamsToPublishForParticipant(stage, participantInfo)) {
            if (stream instanceof ImageLocalStageStream) {
                publishStreams.add(stream);
            }
        }

        // Discovery runs on every call, so devices attached since the last call are picked up.
        DeviceDiscovery deviceDiscovery = new DeviceDiscovery(this.context);
        List<Device> devices = deviceDiscovery.listLocalDevices();
        for (Device device : devices) {
            Device.Descriptor descriptor = device.getDescriptor();
            if (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE && (this.deviceName.isEmpty() || descriptor.friendlyName.equals(this.deviceName))) {
                AudioLocalStageStream microphone = new AudioLocalStageStream(device);

                StageAudioConfiguration config = new StageAudioConfiguration();
                config.enableEchoCancellation(true);
                microphone.setAudioConfiguration(config);

                publishStreams.add(microphone);
                Log.d("PublishStrategy", "mic accessed " + microphone.toString());
                break;
            }
        }
        deviceDiscovery.release();

        return publishStreams;
    }
}
