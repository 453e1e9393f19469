/*
 * Implements the stage strategy for a participant that only watches. It returns an empty publish
 * list and declines to publish for every participant. It asks for audio and video from everyone,
 * and each subscription carries a jitter buffer whose minimum delay is the MEDIUM preset.
 */
package com.example.ivs_broadcaster.streams.strategy;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.JitterBufferConfiguration;
import com.amazonaws.ivs.broadcast.LocalStageStream;
import com.amazonaws.ivs.broadcast.ParticipantInfo;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.SubscribeConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes nothing and subscribes to every participant for both audio and video.
 */
public class ViewerStrategy implements Stage.Strategy {

    @NonNull
    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        // A new empty list is returned on each call, so nothing local is sent to the stage for any
        // participant.
        return new ArrayList<>();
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
        // False for every participant, which agrees with the empty publish list above.
        return false;
    }
}
