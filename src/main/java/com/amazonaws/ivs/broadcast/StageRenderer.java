/*
 * Declares the stage events a renderer can receive. These are errors, connection changes with the
 * exception that came with them, participants joining and leaving, changes to their publish and
 * subscribe states, and streams being added, removed or changing mute. Each method has an empty
 * default body, so an implementer overrides only the events it handles.
 */
package com.amazonaws.ivs.broadcast;

import java.util.List;

/**
 * Receives a {@link Stage}'s events on the main thread. Every method does nothing unless
 * overridden.
 */
public interface StageRenderer {
    default void onError(BroadcastException exception) {
    }

    default void onConnectionStateChanged(Stage stage, Stage.ConnectionState state, BroadcastException exception) {
    }

    default void onParticipantJoined(Stage stage, ParticipantInfo participantInfo) {
    }

    default void onParticipantLeft(Stage stage, ParticipantInfo participantInfo) {
    }

    default void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.PublishState publishState) {
    }

    default void onParticipantSubscribeStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.SubscribeState subscribeState) {
    }

    default void onStreamsAdded(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }

    default void onStreamsRemoved(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }

    default void onStreamsMutedChanged(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }
}
