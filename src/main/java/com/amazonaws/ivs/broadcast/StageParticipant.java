/*
 * Tracks one participant for the stage: its info, its streams, its publish and subscribe states,
 * and its mute flags. A participant starts as not published, not subscribed, with no subscription
 * wanted. canPublish and canSubscribe read the token's capabilities from the info.
 */
package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.List;

/**
 * The stage's record of one participant: its states and streams.
 */
class StageParticipant {
    final ParticipantInfo info;
    final List<StageStream> streams = new ArrayList<>();
    Stage.PublishState publishState = Stage.PublishState.NOT_PUBLISHED;
    Stage.SubscribeState subscribeState = Stage.SubscribeState.NOT_SUBSCRIBED;
    Stage.SubscribeType desiredSubscribeType = Stage.SubscribeType.NONE;
    boolean hasReportedPublishStateAtLeastOnce = false;
    boolean audioMuted = false;
    boolean videoStopped = false;

    StageParticipant(ParticipantInfo info) {
        this.info = info;
    }

    boolean canPublish() {
        return info.capabilities.contains(ParticipantInfo.Capabilities.PUBLISH);
    }

    boolean canSubscribe() {
        return info.capabilities.contains(ParticipantInfo.Capabilities.SUBSCRIBE);
    }
}
