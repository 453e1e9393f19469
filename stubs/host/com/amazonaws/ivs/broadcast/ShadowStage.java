// Stands in for the stage service behind Stage's native calls: joins, publishing, subscribing and mutes among the Stages of this process.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Stage.class)
public class ShadowStage {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    // Participants per stage resource, shared by every Stage in the process, in join order.
    private static final Map<String, List<ShadowStage>> stages = new HashMap<>();
    private static final Map<Long, ShadowStage> byHandle = new HashMap<>();
    // Robolectric runs no @Resetter of a shadow listed in robolectric.properties, but each test
    // has its own application: a new one starts the process state afresh.
    private static Context application;

    @RealObject private Stage stage;
    private Context context;
    private String stageArn;
    private String participantId;
    private boolean canPublish;
    private boolean canSubscribe;
    private Stage.PublishState publishState = Stage.PublishState.NOT_PUBLISHED;
    private boolean hasAudio;
    private boolean hasVideo;
    private boolean audioMuted;
    private boolean videoMuted;
    // Remote participant id -> the streams its subscription delivered.
    private final Map<String, StageStream[]> subscriptions = new LinkedHashMap<>();

    @Implementation
    protected long instantiate(Context context, String packageName, StageConfiguration configuration, String logLevel) {
        this.context = context;
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            stages.clear();
            byHandle.clear();
        }
        long handle = nextHandle.getAndIncrement();
        byHandle.put(handle, this);
        return handle;
    }

    @Implementation
    protected void joinImpl(long handle, String token) {
        JSONObject claims;
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("expected header.payload.signature");
            }
            // Only the payload is decoded here. Neither the signature nor the exp claim is
            // checked, whereas the real stage service refuses a token that fails either check.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            stageArn = claims.getString("resource");
            participantId = claims.getString("jti");
        } catch (RuntimeException | JSONException e) {
            throw new BroadcastException("Stage", ErrorType.ERROR_INVALID_PARAMETER, -1, "Invalid token: " + e.getMessage(), true);
        }
        JSONObject capabilities = claims.optJSONObject("capabilities");
        canPublish = capabilities != null && capabilities.optBoolean("allow_publish");
        canSubscribe = capabilities != null && capabilities.optBoolean("allow_subscribe");

        callback("onConnectionStateChanged", ClassParameter.from(Stage.ConnectionState.class, Stage.ConnectionState.CONNECTING), ClassParameter.from(BroadcastException.class, null));
        // The stage's audio starts from the core's own thread: initAudio waits there until the main
        // looper has run the audio manager's setup.
        Thread audio = new Thread(() -> callback("initAudio"));
        audio.setDaemon(true);
        audio.start();
        // Until the setup is queued there (or was done before), so the next idle runs it.
        while (audio.getState() != Thread.State.WAITING && audio.getState() != Thread.State.TERMINATED) {
            Thread.yield();
        }
        callback("onConnectionStateChanged", ClassParameter.from(Stage.ConnectionState.class, Stage.ConnectionState.CONNECTED), ClassParameter.from(BroadcastException.class, null));
        callback("onJoinedStage", ClassParameter.from(ParticipantInfo.class, info(true)));
        List<ShadowStage> members = stages.computeIfAbsent(stageArn, k -> new ArrayList<>());
        for (ShadowStage other : members) {
            other.callback("onParticipantJoined", ClassParameter.from(ParticipantInfo.class, info(false)));
            other.stateChanged(this);
            callback("onParticipantJoined", ClassParameter.from(ParticipantInfo.class, other.info(false)));
            stateChanged(other);
        }
        members.add(this);
    }

    @Implementation
    protected void leaveImpl(long handle) {
        List<ShadowStage> members = stageArn == null ? null : stages.get(stageArn);
        if (members != null) {
            members.remove(this);
        }
        subscriptions.clear();
        publishState = Stage.PublishState.NOT_PUBLISHED;
        callback("onConnectionStateChanged", ClassParameter.from(Stage.ConnectionState.class, Stage.ConnectionState.DISCONNECTED), ClassParameter.from(BroadcastException.class, null));
        if (members != null) {
            for (ShadowStage other : members) {
                other.subscriptions.remove(participantId);
                other.callback("onParticipantLeft", ClassParameter.from(String.class, participantId));
            }
        }
    }

    /**
     * The token's allow_publish is never consulted here, so publishing succeeds even for a
     * participant that the real service would refuse for lacking that capability.
     */
    @Implementation
    protected boolean publishImpl(long handle) {
        // Publishing again while published changes nothing.
        if (publishState != Stage.PublishState.PUBLISHED) {
            setPublishState(Stage.PublishState.ATTEMPTING_PUBLISH);
            setPublishState(Stage.PublishState.PUBLISHED);
        }
        return true;
    }

    @Implementation
    protected void unpublishImpl(long handle) {
        setPublishState(Stage.PublishState.NOT_PUBLISHED);
        // Subscriptions to a participant end when it stops publishing.
        for (ShadowStage other : others()) {
            other.endSubscription(participantId);
        }
    }

    @Implementation
    protected void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo) {
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    /**
     * Unlike the real service, this shadow never consults the token's allow_subscribe. Only
     * whether the remote participant is publishing decides the result.
     */
    @Implementation
    protected boolean subscribeImpl(long handle, String remoteId) {
        if (subscriptions.containsKey(remoteId)) {
            return true;
        }
        ShadowStage remote = null;
        for (ShadowStage other : others()) {
            if (other.participantId.equals(remoteId) && other.publishState == Stage.PublishState.PUBLISHED) {
                remote = other;
            }
        }
        if (remote == null) {
            return false;
        }
        subscribeState(remoteId, Stage.SubscribeState.ATTEMPTING_SUBSCRIBE);
        subscribeState(remoteId, Stage.SubscribeState.SUBSCRIBED);
        List<StageStream> streams = new ArrayList<>();
        if (remote.hasAudio) {
            streams.add(remote.audioStream(context));
        }
        if (remote.hasVideo) {
            streams.add(remote.imageStream(context));
        }
        StageStream[] delivered = streams.toArray(new StageStream[0]);
        subscriptions.put(remoteId, delivered);
        if (delivered.length > 0) {
            callback("onStreamsAdded", ClassParameter.from(String.class, remoteId), ClassParameter.from(StageStream[].class, delivered));
        }
        return true;
    }

    @Implementation
    protected void unsubscribeImpl(long handle, String remoteId) {
        endSubscription(remoteId);
    }

    @Implements(AudioLocalStageStream.class)
    public static class ShadowAudioLocalStageStream {
        @Implementation
        protected void setMutedImpl(long handle, boolean muted) {
            localMuted(handle, true, muted);
        }
    }

    @Implements(ImageLocalStageStream.class)
    public static class ShadowImageLocalStageStream {
        @Implementation
        protected void setMutedImpl(long handle, boolean muted) {
            localMuted(handle, false, muted);
        }
    }

    // A local stream's mute arrives with the stage handle the stream was given.
    private static void localMuted(long handle, boolean audio, boolean muted) {
        ShadowStage local = byHandle.get(handle);
        if (local == null) {
            return;
        }
        if (audio) {
            local.audioMuted = muted;
        } else {
            local.videoMuted = muted;
        }
        if (local.participantId == null) {
            return;
        }
        local.callback("onLocalParticipantMuted", ClassParameter.from(ParticipantInfo.class, local.info(true)),
                ClassParameter.from(boolean.class, local.audioMuted), ClassParameter.from(boolean.class, local.videoMuted));
        for (ShadowStage other : local.others()) {
            other.stateChanged(local);
        }
    }

    private void setPublishState(Stage.PublishState state) {
        publishState = state;
        callback("onPublishStateChanged", ClassParameter.from(Stage.PublishState.class, state));
        for (ShadowStage other : others()) {
            other.stateChanged(this);
        }
    }

    private void endSubscription(String remoteId) {
        StageStream[] delivered = subscriptions.remove(remoteId);
        if (delivered == null) {
            return;
        }
        if (delivered.length > 0) {
            callback("onStreamsRemoved", ClassParameter.from(String.class, remoteId), ClassParameter.from(StageStream[].class, delivered));
        }
        subscribeState(remoteId, Stage.SubscribeState.NOT_SUBSCRIBED);
    }

    private void stateChanged(ShadowStage remote) {
        callback("onParticipantStateChanged", ClassParameter.from(String.class, remote.participantId),
                ClassParameter.from(Stage.PublishState.class, remote.publishState),
                ClassParameter.from(boolean.class, remote.audioMuted), ClassParameter.from(boolean.class, remote.videoMuted));
    }

    private void subscribeState(String remoteId, Stage.SubscribeState state) {
        callback("onParticipantSubscribeStateChanged", ClassParameter.from(String.class, remoteId), ClassParameter.from(Stage.SubscribeState.class, state));
    }

    private List<ShadowStage> others() {
        List<ShadowStage> others = new ArrayList<>(stages.getOrDefault(stageArn, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    private StageStream audioStream(Context subscriberContext) {
        Device.Descriptor descriptor = ParticipantImageSource.createParticipantDescriptor(stageArn, participantId, true);
        ParticipantAudioSource source = ReflectionHelpers.callConstructor(ParticipantAudioSource.class,
                ClassParameter.from(Device.Descriptor.class, descriptor), ClassParameter.from(Context.class, subscriberContext),
                ClassParameter.from(String.class, descriptor.urn), ClassParameter.from(long.class, 0L));
        return ReflectionHelpers.callConstructor(AudioStageStream.class,
                ClassParameter.from(ParticipantAudioSource.class, source), ClassParameter.from(ParticipantInfo.class, info(false)));
    }

    private StageStream imageStream(Context subscriberContext) {
        Device.Descriptor descriptor = ParticipantImageSource.createParticipantDescriptor(stageArn, participantId, false);
        ParticipantImageSource source = ReflectionHelpers.callConstructor(ParticipantImageSource.class,
                ClassParameter.from(Device.Descriptor.class, descriptor), ClassParameter.from(Context.class, subscriberContext),
                ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())), ClassParameter.from(String.class, descriptor.urn),
                ClassParameter.from(long.class, 0L));
        return ReflectionHelpers.callConstructor(ImageStageStream.class,
                ClassParameter.from(ParticipantImageSource.class, source), ClassParameter.from(ParticipantInfo.class, info(false)));
    }

    private ParticipantInfo info(boolean local) {
        return ReflectionHelpers.callConstructor(ParticipantInfo.class, ClassParameter.from(String.class, participantId),
                ClassParameter.from(boolean.class, local), ClassParameter.from(boolean.class, canPublish),
                ClassParameter.from(boolean.class, canSubscribe));
    }

    private void callback(String name, ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(stage, name, params);
    }
}
