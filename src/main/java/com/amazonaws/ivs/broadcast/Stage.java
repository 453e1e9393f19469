/*
 * Bridges a native stage object to Java listeners: the constructor creates the native handle, and
 * the public methods either require the main-looper handler thread or hop onto it before touching
 * state or calling native code. Most native callbacks post lambdas to that handler, which keep
 * participantsMap and each participant's streams current and fan events out to the registered
 * renderers. The strategy's answers drive publishing through updateStreamsToPublish, which diffs
 * local streams and attaches, exchanges or detaches devices through the wrapped session, and drive
 * subscribing through updateSubscribeStateIfNecessary. After release, handle is 0 and the entry
 * points that check it report an invalid-state error.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A stage is a virtual broadcast space where participants can publish video
 * and audio which is then distributed to participants subscribed to the stage.
 * <p>
 * Participants join the stage with the token given to the {@link #Stage(Context, String, Strategy) constructor};
 * the selection of audio and video is determined by the {@link Strategy}.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class Stage implements Releasable {
    private static final String TAG = "Stage";

    static {
        // Runs once at class initialization, ahead of any constructor, so it always precedes the
        // first native call to instantiate.
        Platform.loadBroadcastLibrary();
    }

    // Session subclass built on the same native handle as this stage; every device attach,
    // exchange and detach for local streams goes through it so StageAudioManager registrations
    // stay in step.
    private final SessionWrapper session;
    // Read and changed only on the handler thread, through runOnHandlerIfNeeded or posted
    // callbacks, so adding or removing a renderer never happens while a callback is iterating the
    // list.
    private final List<StageRenderer> renderers;
    // Bound to the main looper; its thread is the one verifyOnHandler demands, and all participant
    // and renderer state is confined to it.
    private final Handler handler;
    // Flips to true on the first release call so the cleanup lambda is queued at most once, even
    // if release is called again or from the finalizer.
    private final AtomicBoolean closed;
    private final StageAudioManager stageAudioManager;
    // Keyed by participantId and holds the local participant as well as remote ones;
    // getLocalParticipant scans it, and it is emptied when the connection reports DISCONNECTED.
    private final Map<String, StageParticipant> participantsMap;
    private final String token;

    private Strategy strategy;
    // Native stage pointer shared with session; 0 marks a released stage and is what join, leave,
    // debugSimulateReassignment and finalize test.
    private long handle;
    // Changed only in onConnectionStateChanged; most callbacks drop their event unless this is
    // CONNECTED, and a new renderer gets no replay while it is DISCONNECTED.
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    /**
     * Creates a stage.
     *
     * @param context Context
     * @param token token used by {@link #join()}
     * @param strategy {@link Strategy}
     */
    public Stage(Context context, String token, Strategy strategy) {
        Analytics.setup(context);
        // From API 28, createAsync makes posted messages asynchronous, so they are not held back
        // by synchronization barriers on the main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.handler = Handler.createAsync(Looper.getMainLooper());
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
        this.closed = new AtomicBoolean();
        // Registers this stage with the shared audio manager before the native object exists;
        // release deregisters it.
        this.stageAudioManager = StageAudioManager.getInstance(context);
        this.stageAudioManager.registerStageObject(this);

        final StageConfiguration configuration = new StageConfiguration();
        // The level is fixed at DEBUG here and handed both to Java logging and, lowercased, to the
        // native side.
        final BroadcastConfiguration.LogLevel brLogLevel = BroadcastConfiguration.LogLevel.DEBUG;
        Logging.setLogLevel(brLogLevel.systemLogLevel());
        // The returned pointer is given to the SessionWrapper next, so the stage and its session
        // drive one native object.
        this.handle = instantiate(context, context.getPackageName(), configuration, brLogLevel.toString().toLowerCase());
        this.participantsMap = new HashMap<>();
        this.session = new SessionWrapper(context, this.handle);
        this.renderers = new ArrayList<>();
        this.token = token;
        this.strategy = strategy;
        // Mixer and device callbacks are set up last, once session exists with a valid handle.
        this.session.initMixer();
        this.session.initDeviceCallbacks();
    }

    // Forwards straight to native on the caller's thread, without hopping to the handler or
    // checking for a released stage.
    void setVoiceCommunication(boolean enabled) {
        setVoiceCommunicationImpl(handle, enabled);
    }

    void audioRouteChanged(AudioRouteInfo[] audioRouteInfo) {
        audioRouteChangedImpl(handle, audioRouteInfo);
    }

    @Override
    protected void finalize() throws Throwable {
        // Safety net for a stage that was never released; release then only queues cleanup on the
        // main handler, because the finalizer runs on its own thread.
        try {
            if (handle != 0) {
                Logging.e("Stage not released, releasing from finalizer");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Join a stage available with the given token
     *
     * @throws BroadcastException if the call failed
     */
    public void join() throws BroadcastException {
        // Unlike leave, join does not hop threads: off the handler thread it throws a wrong-thread
        // BroadcastException, and a released stage throws instead of reporting through onError.
        verifyOnHandler();
        if (handle == 0) {
            throw new BroadcastException("Stage", ErrorType.ERROR_INVALID_STATE, -1, "Calling join after Stage is destroyed", true);
        }
        Logging.d("Stage: Join");
        // If the native join throws, the exception propagates and the audio manager is not told
        // the join started.
        joinImpl(handle, token);
        stageAudioManager.onJoinStarted(this);
    }

    /**
     * Call when ready to leave a stage.
     */
    public void leave() {
        // Runs inline on the handler thread and is posted otherwise, so a released-stage error is
        // delivered to renderers through onError rather than thrown to the caller.
        runOnHandlerIfNeeded(() -> {
            if (handle == 0) {
                onError(new BroadcastException("Stage", ErrorType.ERROR_INVALID_STATE, -1, "Calling leave after Stage is destroyed", true));
                return;
            }
            Logging.d("Stage: Leave");
            leaveImpl(handle);
        });
    }

    /**
     * Add a renderer.
     * A newly added renderer is first brought up to date with the current connection state,
     * participants and streams.
     *
     * @param renderer {@link StageRenderer}
     */
    public void addRenderer(StageRenderer renderer) {
        // The replay runs before the renderer is added, so it sees current state once and only
        // later events through the normal callbacks.
        runOnHandlerIfNeeded(() -> {
            getNewRendererUpToSpeed(renderer);
            renderers.add(renderer);
            // isStageLayerCallbacksImplemented returns false, so the native layer-listener
            // notification is skipped here.
            if (isStageLayerCallbacksImplemented()) {
                onLayerChangeListenerAddedImpl(handle);
            }
        });
    }

    /**
     * Remove a renderer.
     * Once removed, a {@link StageRenderer renderer} instance will not receive any more events.
     *
     * @param renderer {@link StageRenderer}
     */
    public void removeRenderer(StageRenderer renderer) {
        // Removal happens on the handler thread, so a renderer removed from another thread may
        // still receive events already queued ahead of this task.
        runOnHandlerIfNeeded(() -> renderers.remove(renderer));
    }

    /**
     * Replace the current strategy with the supplied one
     *
     * @param strategy {@link Strategy}
     */
    public void replaceStrategy(Strategy strategy) {
        // A null strategy is accepted; refreshStrategyInternal then returns early and the join
        // callbacks stop informing renderers and deciding publish or subscribe.
        runOnHandlerIfNeeded(() -> {
            this.strategy = strategy;
            refreshStrategyInternal();
        });
    }

    /**
     * Force the current strategy to be refreshed. This should be used when there is a change
     * to the data in a strategy method and behavior of the strategy should change.
     */
    public void refreshStrategy() {
        runOnHandlerIfNeeded(this::refreshStrategyInternal);
    }

    // Replays state in the order a live renderer would have seen it: connection state, then for
    // each participant its join, publish state, subscribe state for remote participants only, and
    // its streams when it has any.
    private void getNewRendererUpToSpeed(StageRenderer renderer) {
        if (connectionState == ConnectionState.DISCONNECTED) {
            return;
        }
        renderer.onConnectionStateChanged(this, connectionState, null);
        for (Map.Entry<String, StageParticipant> stageParticipantEntry : participantsMap.entrySet()) {
            StageParticipant participant = stageParticipantEntry.getValue();
            renderer.onParticipantJoined(this, participant.info);
            renderer.onParticipantPublishStateChanged(this, participant.info, participant.publishState);
            if (!participant.info.isLocal) {
                renderer.onParticipantSubscribeStateChanged(this, participant.info, participant.subscribeState);
            }
            if (participant.streams.size() > 0) {
                renderer.onStreamsAdded(this, participant.info, participant.streams);
            }
        }
    }

    // For each remote participant it asks the strategy for a subscribe type and applies it at
    // once; for the local participant it publishes or unpublishes and then reconciles its streams.
    private void refreshStrategyInternal() {
        verifyOnHandler();
        Logging.d("Stage: refreshStrategy");
        if (strategy == null) {
            return;
        }

        for (Map.Entry<String, StageParticipant> stageParticipantEntry : participantsMap.entrySet()) {
            StageParticipant participant = stageParticipantEntry.getValue();
            // getLocalParticipant throws IllegalStateException when the map holds remote
            // participants but no local one.
            if (getLocalParticipant().canSubscribe() && !participant.info.isLocal) {
                participant.desiredSubscribeType = strategy.shouldSubscribeToParticipant(this, participant.info);
                updateSubscribeStateIfNecessary(participant);
            }

            if (getLocalParticipant().canPublish() && participant.info.isLocal) {
                if (strategy.shouldPublishFromParticipant(this, participant.info)) {
                    Logging.d("Stage: refreshStrategy - publish");
                    publishImpl(handle);
                } else {
                    Logging.d("Stage: refreshStrategy - unpublish");
                    unpublishImpl(handle);
                }
                List<LocalStageStream> streamsToPublish = strategy.stageStreamsToPublishForParticipant(this, participant.info);
                // A null answer counts as an empty list, which makes updateStreamsToPublish detach
                // every current local stream and report them removed.
                if (streamsToPublish == null) {
                    streamsToPublish = new ArrayList<>();
                }
                updateStreamsToPublish(participant, streamsToPublish);
            }
        }
    }

    // getMethod finds public methods including inherited and default interface ones; the result is
    // true only when the concrete class itself declares the method, so one inherited from an
    // interface default or a superclass yields false.
    private boolean isStrategyMethodImplemented(Strategy targetStrategy, String method, Class<?>... parameterTypes) {
        try {
            Class<?> klass = targetStrategy.getClass();
            Method declaredMethod = klass.getMethod(method, parameterTypes);
            Class<?> declaringClass = declaredMethod.getDeclaringClass();
            return declaringClass.equals(klass);
        } catch (NoSuchMethodException e) {
            Logging.e("Strategy doesn't implement " + method + e.toString());
        }
        return false;
    }

    // Same declaring-class test as isStrategyMethodImplemented, applied to a renderer.
    private boolean isRendererMethodImplemented(StageRenderer targetRenderer, String method, Class<?>... parameterTypes) {
        try {
            Class<?> klass = targetRenderer.getClass();
            Method declaredMethod = klass.getMethod(method, parameterTypes);
            Class<?> declaringClass = declaredMethod.getDeclaringClass();
            return declaringClass.equals(klass);
        } catch (NoSuchMethodException e) {
            Logging.e("StageRenderer doesn't implement " + method + e.toString());
        }
        return false;
    }

    @Override
    public void release() {
        // The flag is set at once on the calling thread, while cleanup may run later on the
        // handler thread.
        if (closed.compareAndSet(false, true)) {
            runOnHandlerIfNeeded(() -> {
                Logging.d("Stage: release");
                // Drops every pending posted task, including queued native events, so none of them
                // runs against the session after it is released.
                handler.removeCallbacksAndMessages(null);
                stageAudioManager.deregisterStageObject(this);
                session.release();
                // Zeroed last so the released-stage checks in join, leave and
                // debugSimulateReassignment trip from here on.
                handle = 0;
            });
        }
    }

    void debugSimulateReassignment(String participantId, String currentNode) {
        // The exception is built on the caller's thread but reported only if the stage turns out
        // to be released when the task runs.
        BroadcastException e = new BroadcastException("Stage", ErrorType.ERROR_INVALID_STATE, -1, "Calling forceNode after Stage is destroyed", true);
        runOnHandlerIfNeeded(() -> {
            if (handle == 0) {
                onError(e);
                return;
            }
            Logging.d("Stage: forceNode participantId=" + participantId + ",node=" + currentNode);
            debugSimulateReassignmentImpl(handle, participantId, currentNode);
        });
    }

    //region Native Callbacks

    /// Impls ///

    private native long instantiate(Context context, String appContextPackageName, StageConfiguration stageConfiguration, String logLevel);

    // Each Impl below takes the native handle explicitly; callers pass the handle field, which is
    // 0 once the stage is released.
    private native void joinImpl(long handle, String token) throws BroadcastException;

    private native void leaveImpl(long handle);

    private native boolean publishImpl(long handle);

    private native void unpublishImpl(long handle);

    private native boolean subscribeImpl(long handle, String participantId);

    private native void unsubscribeImpl(long handle, String participantId);

    private native void setVoiceCommunicationImpl(long handle, boolean vpioEnabled);

    private native void audioRouteChangedImpl(long handle, AudioRouteInfo[] audioRouteInfo);

    private native void pauseVideoImpl(long handle, String participantId);

    private native void resumeVideoImpl(long handle, String participantId);

    private native void selectLayerImpl(long handle, String participantId, String layer);

    private native void debugSimulateReassignmentImpl(long handle, String participantId, String currentNode);

    private native void setSubscribeConfigurationImpl(long handle, String participantId, SubscribeConfiguration subscribeConfiguration);

    private native void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo);

    private native void onLayerChangeListenerAddedImpl(long handle);

    private boolean isStageLayerCallbacksImplemented() {
        // Returns false here, so addRenderer never calls onLayerChangeListenerAddedImpl.
        return false;
    }

    /// Callbacks ///

    private void initAudio() {
        // Unlike the other callbacks it is not posted to the handler, so it runs on whichever
        // thread the native side calls it from.
        stageAudioManager.initStageAudio(this);
    }

    private void onConnectionStateChanged(ConnectionState state, BroadcastException exception) {
        // Events are posted, so renderers always see them on the handler thread and in the order
        // the native side sent them.
        handler.post(() -> {
            Logging.d("Stage: onConnectionStateChanged " + state.name());
            // Teardown runs before the state change is reported, so renderers get stream-removed,
            // unpublished and participant-left events before they see DISCONNECTED.
            if (state == ConnectionState.DISCONNECTED) {
                unwrapAllAttachedEntities();
            }

            // An unchanged state is suppressed unless it carries an exception, so repeated errors
            // in the same state still reach renderers.
            if (this.connectionState != state || exception != null) {
                this.connectionState = state;
                for (StageRenderer r : renderers) {
                    r.onConnectionStateChanged(this, state, exception);
                }
            }
        });
    }

    private void onJoinedStage(ParticipantInfo participantInfo) {
        handler.post(() -> {
            Logging.d("Stage: onJoinedStage " + participantInfo.participantId);
            // A local join that arrives before CONNECTED has been processed is dropped entirely,
            // including its map entry.
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }


            StageParticipant participant = new StageParticipant(participantInfo);
            // Stored before the strategy check, so the map stays complete even while no strategy
            // is set, although renderers are not told.
            participantsMap.put(participant.info.participantId, participant);

            if (strategy == null) {
                return;
            }

            for (StageRenderer r : renderers) {
                r.onParticipantJoined(this, participantInfo);
            }

            // Streams are reconciled before publishImpl, so devices are attached when publishing
            // is requested; a strategy that declines leaves the participant unpublished.
            if (participant.canPublish()) {
                if (strategy.shouldPublishFromParticipant(this, participant.info)) {
                    List<LocalStageStream> streamsToPublish = strategy.stageStreamsToPublishForParticipant(this, participant.info);
                    if (streamsToPublish == null) {
                        streamsToPublish = new ArrayList<>();
                    }
                    updateStreamsToPublish(participant, streamsToPublish);
                    Logging.d("Stage: onJoinedStage publish");
                    publishImpl(handle);
                }
            }
        });
    }

    private void onLocalParticipantMuted(ParticipantInfo participantInfo, boolean isAudioMuted, boolean isVideoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantMuted " + participantInfo.participantId + "audioMuted=" + isAudioMuted + ",videoMuted=" + isVideoMuted);
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }
            // Uses the map's local participant rather than the passed info, and throws if none is
            // stored.
            StageParticipant localParticipant = getLocalParticipant();
            emitStreamMutedChangeIfNecessary(localParticipant, isAudioMuted, isVideoMuted);
        });
    }

    private void onParticipantJoined(ParticipantInfo participantInfo) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantJoined " + participantInfo.participantId);
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }

            // A participant that joins again under the same id replaces its old entry without any
            // cleanup events.
            StageParticipant participant = new StageParticipant(participantInfo);
            participantsMap.put(participant.info.participantId, participant);

            if (strategy == null) {
                return;
            }

            for (StageRenderer r : renderers) {
                r.onParticipantJoined(this, participantInfo);
            }

            // Only the desired type is recorded here; the subscription itself waits until
            // onParticipantStateChanged reports the participant as PUBLISHED.
            if (getLocalParticipant().canSubscribe()) {
                participant.desiredSubscribeType = strategy.shouldSubscribeToParticipant(this, participant.info);
            }
        });
    }

    private void onParticipantLeft(String participantId) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantLeft " + participantId);
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }

            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }

            // Cleanup runs before removal and emits the stream-removed, unpublished, unsubscribed
            // and left events for this participant.
            participantLeftCleanUp(participant);
            participantsMap.remove(participantId);
        });

    }

    private void onStreamsAdded(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsAdded " + participantId);
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            // New remote streams inherit the participant's current mute flags before renderers see
            // them; a stream arriving after a mute report starts muted, and these flags are only
            // ever set to true here.
            for (StageStream stream : streams) {
                if (stream instanceof AudioStageStream) {
                    if (participant.audioMuted) {
                        stream.setMutedInternal(true);
                    }
                }

                if (stream instanceof ImageStageStream) {
                    if (participant.videoStopped) {
                        stream.setMutedInternal(true);
                    }
                }
            }
            participant.streams.addAll(Arrays.asList(streams));
            // Renderers receive a read-only list of just the newly added streams, not the
            // participant's whole list.
            List<StageStream> theseStreams = Collections.unmodifiableList(Arrays.asList(streams));
            for (StageRenderer r : renderers) {
                r.onStreamsAdded(this, participant.info, theseStreams);
            }
        });
    }

    private void onStreamsRemoved(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsRemoved " + participantId);
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            List<StageStream> theseStreams = Arrays.asList(streams);
            // removeAll matches by equals; removeStreams then zeroes each stream's handle and
            // notifies renderers.
            participant.streams.removeAll(theseStreams);

            removeStreams(participant.info, theseStreams);
        });
    }

    private void onPublishStateChanged(PublishState publishState) {
        handler.post(() -> {
            Logging.d("Stage: onPublishStateChanged " + publishState.name());
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }

            StageParticipant localParticipant = getLocalParticipant();
            if (publishState == PublishState.PUBLISHED) {
                // Force a resend if published
                for (StageStream localStream : localParticipant.streams) {
                    if (localStream instanceof ImageLocalStageStream) {
                        ImageLocalStageStream imageLocalStream = (ImageLocalStageStream) localStream;
                        // Setting each configuration to its own current value pushes it again;
                        // streams of other types are left alone.
                        imageLocalStream.setVideoConfiguration(imageLocalStream.getVideoConfiguration());
                    } else if (localStream instanceof AudioLocalStageStream) {
                        AudioLocalStageStream audioLocalStream = (AudioLocalStageStream) localStream;
                        audioLocalStream.setAudioConfiguration(audioLocalStream.getAudioConfiguration());
                    }
                }
            }

            emitPublishStateChangeIfNecessary(localParticipant, publishState);
        });
    }

    private void onParticipantStateChanged(String participantId, PublishState publishState, boolean isAudioMuted, boolean isVideoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantStateChanged " + participantId + " to " + publishState.name() + " with {audioMuted = " + isAudioMuted + " videoStopped = " + isVideoMuted + " }");
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }

            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }

            // Publish state is stored first because updateSubscribeStateIfNecessary reads it: a
            // participant moving to PUBLISHED with a desired AUDIO_ONLY is subscribed with video
            // paused in this same task.
            emitPublishStateChangeIfNecessary(participant, publishState);
            emitStreamMutedChangeIfNecessary(participant, isAudioMuted, isVideoMuted);
            updateSubscribeStateIfNecessary(participant);

        });
    }

    private void onParticipantSubscribeStateChanged(String participantId, SubscribeState subscribeState) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantSubscribeStateChanged " + participantId + " to " + subscribeState.name());

            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }

            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }

            // Stored before notifying, so a renderer added later gets this state from
            // getNewRendererUpToSpeed.
            participant.subscribeState = subscribeState;
            for (StageRenderer r : renderers) {
                r.onParticipantSubscribeStateChanged(this, participant.info, subscribeState);
            }
        });
    }

    private void onRTCStats(String participantId, boolean isLocal, Map<String, Map<String, String>> rtcStats) {
        // Stats callbacks are not gated on connection state, only on the participant still being
        // in the map.
        handler.post(() -> {
            Logging.d("Stage: onRTCStats " + participantId);
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            // For the local participant only AUDIO streams get these stats, and for a remote
            // participant only VIDEO streams.
            for (StageStream stream : participant.streams) {
                if (stream.getStreamType() == StageStream.Type.AUDIO && isLocal) {
                    stream.processRTCStats(rtcStats);
                } else if (stream.getStreamType() == StageStream.Type.VIDEO && !isLocal) {
                    stream.processRTCStats(rtcStats);
                }
            }
        });
    }

    private void onLocalAudioStats(String participantId, LocalAudioStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalAudioStats " + participantId);
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            // Local audio stats are ignored for remote participants.
            if (!participant.info.isLocal) {
                return;
            }
            for (StageStream localStream : participant.streams) {
                if (localStream.getStreamType() == StageStream.Type.AUDIO) {
                    localStream.processLocalAudioStats(stats);
                }
            }
        });
    }

    private void onLocalVideoStats(String participantId, LocalVideoStats[] statsArray) {
        handler.post(() -> {
            Logging.d("Stage: onLocalVideoStats " + participantId);
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            if (!participant.info.isLocal) {
                return;
            }
            for (StageStream localStream : participant.streams) {
                if (localStream.getStreamType() == StageStream.Type.VIDEO) {
                    // Each local VIDEO stream receives the whole stats array as a list.
                    localStream.processLocalVideoStats(Arrays.asList(statsArray));
                }
            }
        });
    }

    private void onRemoteAudioStats(String participantId, RemoteAudioStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteAudioStats " + participantId);
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            // Remote audio stats are ignored for the local participant.
            if (participant.info.isLocal) {
                return;
            }
            for (StageStream remoteStream : participant.streams) {
                if (remoteStream.getStreamType() == StageStream.Type.AUDIO) {
                    remoteStream.processRemoteAudioStats(stats);
                }
            }
        });
    }

    private void onRemoteVideoStats(String participantId, RemoteVideoStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteVideoStats " + participantId);
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) {
                return;
            }
            // Remote video stats are ignored for the local participant.
            if (participant.info.isLocal) {
                return;
            }
            for (StageStream remoteStream : participant.streams) {
                if (remoteStream.getStreamType() == StageStream.Type.VIDEO) {
                    remoteStream.processRemoteVideoStats(stats);
                }
            }
        });
    }

    private void onError(BroadcastException exception) {
        // Always posted, even from the handler thread, so the error reaches renderers after the
        // current task finishes.
        handler.post(() -> {
            Logging.e(exception.getDetail());
            for (StageRenderer r : renderers) {
                r.onError(exception);
            }
        });
    }

    private void onAnalyticsEvent(String eventName, String eventData) {
        handler.post(() -> {
            Logging.d("Stage: onAnalyticsEvent " + eventName + " " + eventData);
            for (StageRenderer r : renderers) {
                // Only renderers that also implement AnalyticsStageRenderer receive analytics
                // events; the rest are skipped.
                if (r instanceof AnalyticsStageRenderer) {
                    ((AnalyticsStageRenderer) r).onAnalyticsEvent(eventName, eventData);
                }
            }
        });
    }

    //endregion

    //region Helpers

    /// Local Participant Helpers

    private StageParticipant getLocalParticipant() {
        // Linear scan that returns the first entry flagged local; with no local entry it throws
        // IllegalStateException, which propagates out of whichever handler task called it.
        verifyOnHandler();
        for (Map.Entry<String, StageParticipant> stageParticipantEntry : participantsMap.entrySet()) {
            StageParticipant participant = stageParticipantEntry.getValue();
            if (participant.info.isLocal) {
                return participant;
            }
        }
        throw new IllegalStateException("No local participant found");
    }

    private void emitPublishStateChangeIfNecessary(StageParticipant participant, PublishState publishState) {
        verifyOnHandler();
        // The first report is always emitted even when it matches the stored value; later ones
        // only on a real change.
        if (participant.publishState != publishState || !participant.hasReportedPublishStateAtLeastOnce) {
            participant.publishState = publishState;
            participant.hasReportedPublishStateAtLeastOnce = true;
            for (StageRenderer r : renderers) {
                r.onParticipantPublishStateChanged(this, participant.info, participant.publishState);
            }
        }
    }

    private void emitStreamMutedChangeIfNecessary(StageParticipant participant, boolean audioMuted, boolean videoMuted) {
        verifyOnHandler();
        // The flags are compared before they are overwritten below, so the writes must stay after
        // this loop; for example, audio going from unmuted to muted calls setMutedInternal(true)
        // on each AudioStageStream and sends renderers one list of the changed streams.
        List<StageStream> mutated = new ArrayList<>();
        for (StageStream stream : participant.streams) {
            if (stream instanceof AudioStageStream) {
                if (participant.audioMuted != audioMuted) {
                    stream.setMutedInternal(audioMuted);
                    mutated.add(stream);
                }
            }

            // Local stream types are added to the change list without setMutedInternal being
            // called on them.
            if (stream instanceof AudioLocalStageStream) {
                if (participant.audioMuted != audioMuted) {
                    mutated.add(stream);
                }
            }

            if (stream instanceof ImageStageStream) {
                if (participant.videoStopped != videoMuted) {
                    stream.setMutedInternal(videoMuted);
                    mutated.add(stream);
                }
            }

            if (stream instanceof ImageLocalStageStream) {
                if (participant.videoStopped != videoMuted) {
                    mutated.add(stream);
                }
            }


        }

        participant.audioMuted = audioMuted;
        participant.videoStopped = videoMuted;
        // With no flag change the list stays empty and renderers are not notified, although the
        // flags are still written.
        if (!mutated.isEmpty()) {
            List<StageStream> theseStreams = Collections.unmodifiableList(mutated);
            for (StageRenderer r : renderers) {
                r.onStreamsMutedChanged(this, participant.info, theseStreams);
            }
        }
    }

    /// Post Death Cleanup

    private void unwrapAllAttachedEntities() {
        verifyOnHandler();
        // Iterates without removing and clears afterwards; participantLeftCleanUp does not touch
        // the map, so iteration stays valid.
        for (Map.Entry<String, StageParticipant> stageParticipantEntry : participantsMap.entrySet()) {
            participantLeftCleanUp(stageParticipantEntry.getValue());
        }
        participantsMap.clear();
    }

    private void participantLeftCleanUp(StageParticipant participant) {
        // Clean up streams if necessary
        if (!participant.streams.isEmpty()) {
            // Only a participant that can publish has its devices detached from the session; other
            // participants' streams just lose their handles.
            if (participant.canPublish()) {
                for (StageStream stream : participant.streams) {
                    session.detachDevice(stream.getDevice());
                }
            }
            // The renderers' list is a read-only view of participant.streams, which is cleared
            // right after, so renderers must read it during the callback.
            removeStreams(participant.info, participant.streams);
            participant.streams.clear();
        }

        emitPublishStateChangeIfNecessary(participant, PublishState.NOT_PUBLISHED);
        // Renderers get an unsubscribed event only if the participant was subscribing or
        // subscribed; the participant-left event goes out regardless.
        boolean wasSubscribed = participant.subscribeState != SubscribeState.NOT_SUBSCRIBED;
        participant.subscribeState = SubscribeState.NOT_SUBSCRIBED;
        for (StageRenderer r : renderers) {
            if (wasSubscribed) {
                r.onParticipantSubscribeStateChanged(this, participant.info, SubscribeState.NOT_SUBSCRIBED);
            }
            r.onParticipantLeft(this, participant.info);
        }
    }

    private void removeStreams(ParticipantInfo info, List<StageStream> streams) {
        for (StageStream stream : streams) {
            // Handles are zeroed before renderers hear of the removal.
            stream.setHandle(0);
        }
        List<StageStream> theseStreams = Collections.unmodifiableList(streams);
        for (StageRenderer r : renderers) {
            r.onStreamsRemoved(this, info, theseStreams);
        }
    }

    /// Strategy Helpers

    private void updateSubscribeStateIfNecessary(StageParticipant remoteParticipant) {
        verifyOnHandler();
        // short-circuit if not a local subscriber
        if (!getLocalParticipant().canSubscribe()) {
            return;
        }

        // short-circuit if the desired participant remote is not published
        if (remoteParticipant.publishState != PublishState.PUBLISHED) {
            return;
        }

        // short-circuit if no strategy is set
        if (strategy == null) {
            return;
        }


        SubscribeType desiredSubscribeType = remoteParticipant.desiredSubscribeType;
        // The subscribe configuration is sent before subscribing; AUDIO_ONLY then pauses video and
        // AUDIO_VIDEO resumes it, while a null desired type subscribes without pausing or
        // resuming.
        if (desiredSubscribeType != SubscribeType.NONE) {
            setSubscribeConfigurationImpl(handle, remoteParticipant.info.participantId, strategy.subscribeConfigrationForParticipant(this, remoteParticipant.info));
            Logging.d("Stage: updateSubscribeStateIfNecessary - subscribing to " + remoteParticipant.info.participantId);
            subscribeImpl(handle, remoteParticipant.info.participantId);
            if (desiredSubscribeType == SubscribeType.AUDIO_ONLY) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - pausing " + remoteParticipant.info.participantId);
                pauseVideoImpl(handle, remoteParticipant.info.participantId);
            } else if (desiredSubscribeType == SubscribeType.AUDIO_VIDEO) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - unpausing " + remoteParticipant.info.participantId);
                resumeVideoImpl(handle, remoteParticipant.info.participantId);
            }
        } else if (desiredSubscribeType == SubscribeType.NONE) {
            Logging.d("Stage: updateSubscribeStateIfNecessary - unsubscribing from " + remoteParticipant.info.participantId);
            unsubscribeImpl(handle, remoteParticipant.info.participantId);
        }
    }

    private void updateStreamsToPublish(StageParticipant localParticipant, List<LocalStageStream> streamsToPublish) {
        verifyOnHandler();

        // Counts streams by type as it goes and throws on the second audio or second video stream,
        // for example on [audio, audio], before any device is touched; streams of other types
        // count toward neither.
        int audioStreams = 0;
        int videoStreams = 0;

        for (LocalStageStream streamToPublish : streamsToPublish) {
            if (streamToPublish instanceof AudioLocalStageStream) {
                audioStreams++;
            } else if (streamToPublish instanceof ImageLocalStageStream) {
                videoStreams++;
            }
            if (audioStreams > 1 || videoStreams > 1) {
                throw new BroadcastException("StrategyArbiter", ErrorType.ERROR, 0, "more than one audio stream or video stream", false);
            }
        }

        // Collects the streams that end up published; it becomes the participant's stream list at
        // the end.
        List<LocalStageStream> newStreams = new ArrayList<>();

        // Make a copy of the existing streams
        List<StageStream> streamsToRemove = new ArrayList<>(localParticipant.streams);
        List<LocalStageStream> streamsToAdd = new ArrayList<>();

        // Exchange devices of the same type instead of removing and adding them
        for (LocalStageStream newStream : streamsToPublish) {
            // Each proposed stream is bound to this stage and re-applies its own mute state and
            // configurations so the native side gets current settings.
            newStream.setHandle(handle);
            newStream.setMuted(newStream.getMuted());
            newStream.setVideoConfiguration(newStream.getVideoConfiguration());
            newStream.setAudioConfiguration(newStream.getAudioConfiguration());
            boolean alreadyPublishing = false;
            Device.Descriptor.DeviceType type = newStream.getDevice().getDescriptor().type;
            StageStream stageStreamToExchange = null;
            // The first existing stream with the same device type is claimed: same URN means keep
            // it, a different URN means exchange, for example microphone A replaced by microphone
            // B; a camera with no existing camera is attached later.
            for (StageStream existingStream : streamsToRemove) {
                if (existingStream.getDevice().getDescriptor().type == type) {
                    // Same Type
                    alreadyPublishing = existingStream.getDevice().getDescriptor().urn.equals(newStream.getDevice().getDescriptor().urn);
                    stageStreamToExchange = existingStream;
                    // Removing inside the loop is followed at once by break, so the iterator is
                    // never advanced after the list changes.
                    streamsToRemove.remove(stageStreamToExchange);
                    break;
                }
            }

            if (!alreadyPublishing && stageStreamToExchange != null) {
                Logging.d("Stage: updateStreamsToPublish - exchanging " + stageStreamToExchange.getDevice().getDescriptor().friendlyName + " for " + newStream.getDevice().getDescriptor().friendlyName);
                try {
                    session.exchangeDevices(stageStreamToExchange.getDevice(), newStream.getDevice().getDescriptor(), null);
                    newStreams.add(newStream);
                } catch (BroadcastException e) {
                    // An invalid-parameter failure falls back to detaching the old device and
                    // attaching the new one; any other failure is reported and the new stream is
                    // neither published nor queued for attach.
                    if (e.getError() == ErrorType.ERROR_INVALID_PARAMETER) {
                        streamsToRemove.add(stageStreamToExchange);
                        streamsToAdd.add(newStream);
                    } else {
                        onError(e);
                    }
                }
            } else if (!alreadyPublishing) {
                // Attach later
                streamsToAdd.add(newStream);
            } else {
                newStreams.add(newStream);
            }
            newStream.setParticipantInfo(localParticipant.info);
        }

        // Whatever was not claimed, plus any failed exchange, loses its handle and is detached.
        for (StageStream streamToRemove : streamsToRemove) {
            streamToRemove.setHandle(0);
            Logging.d("Stage: updateStreamsToPublish - detaching " + streamToRemove.getDevice().getDescriptor().friendlyName);
            session.detachDevice(streamToRemove.getDevice());
        }

        List<StageStream> removed = new ArrayList<>();
        // Compares by identity, so an exchanged stream's previous object counts as removed because
        // the proposal holds a different object.
        for (StageStream previousStream : localParticipant.streams) {
            boolean removedStream = true;
            for (LocalStageStream proposedLocalStream : streamsToPublish) {
                if (proposedLocalStream == previousStream) {
                    removedStream = false;
                    break;
                }
            }
            if (removedStream) {
                removed.add(previousStream);
            }
        }

        if (!removed.isEmpty()) {
            List<StageStream> theseStreams = Collections.unmodifiableList(removed);
            for (StageRenderer r : renderers) {
                r.onStreamsRemoved(this, localParticipant.info, theseStreams);
            }
        }

        for (LocalStageStream streamToAdd : streamsToAdd) {
            Logging.d("Stage: updateStreamsToPublish - attaching " + streamToAdd.getDevice().getDescriptor().friendlyName);
            try {
                session.attachDevice(streamToAdd.getDevice());
                // The attached device is bound to the mixer's "default" slot; if attach or bind
                // throws, the error is reported and the stream is left out of newStreams.
                session.mixer.bind(streamToAdd.getDevice(), "default");
                newStreams.add(streamToAdd);
            } catch (BroadcastException e) {
                onError(e);
            }
        }

        List<StageStream> added = new ArrayList<>();
        // New streams are found by identity against the previous list, which is why the list is
        // replaced only after both diffs.
        for (LocalStageStream newStream : newStreams) {
            boolean addedStream = true;
            for (StageStream previousStream : localParticipant.streams) {
                if (newStream == previousStream) {
                    addedStream = false;
                    break;
                }
            }
            if (addedStream) {
                added.add(newStream);
            }
        }
        if (!added.isEmpty()) {
            List<StageStream> theseStreams = Collections.unmodifiableList(added);
            for (StageRenderer r : renderers) {
                r.onStreamsAdded(this, localParticipant.info, theseStreams);
            }
        }

        localParticipant.streams.clear();
        localParticipant.streams.addAll(newStreams);

        // The native side is told which media types were proposed, based on the counts above
        // rather than on which attaches succeeded.
        onSourceMediaChangedImpl(handle, audioStreams > 0, videoStreams > 0);
    }

    // Reuses Session's device handling on the stage's native handle and mirrors each device change
    // into StageAudioManager registrations.
    private static class SessionWrapper extends Session {
        public SessionWrapper(Context context, long handle) {
            super(context, null);
            // Overrides the handle the base constructor left, so device operations target the
            // stage's native object.
            this.handle = handle;
        }

        @Override
        public void attachDevice(Device device) {
            // Registration follows the base call, so a throwing attach leaves the audio manager
            // untouched.
            super.attachDevice(device);
            StageAudioManager.getInstance(context).registerPublishAudioDevice(device.getDescriptor());
        }

        @Override
        public void detachDevice(Device device) {
            super.detachDevice(device);
            StageAudioManager.getInstance(context).deregisterPublishAudioStream(device.getDescriptor());
        }

        @Override
        public void exchangeDevices(Device olddev, Device.Descriptor newdesc, TypedLambda<Device> lambda) {
            // The new descriptor is registered before the old one is deregistered, and only after
            // the base exchange succeeds.
            super.exchangeDevices(olddev, newdesc, lambda);
            StageAudioManager audioManager = StageAudioManager.getInstance(context);
            audioManager.registerPublishAudioDevice(newdesc);
            audioManager.deregisterPublishAudioStream(olddev.getDescriptor());
        }

        @Override
        native void releaseImpl(long handle);
    }

    private void verifyOnHandler() {
        // Compares the main looper's thread with the caller's; any other thread gets a
        // wrong-thread BroadcastException.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new BroadcastException("Stage", ErrorType.ERROR_WRONG_THREAD, 0, "API called from a thread other than the required Handler", true);
        }
    }

    private void runOnHandlerIfNeeded(Runnable task) {
        // On the handler thread the task runs synchronously, so effects are visible when the
        // public method returns; elsewhere it runs later in posting order.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private static native void cleanupOnMainThread();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable mainCleanRunnable = Stage::cleanupOnMainThread;

    private static void callCleanupOnMainThread() {
        // Removing before posting coalesces repeated requests into a single pending run of the
        // native cleanup.
        mainHandler.removeCallbacks(mainCleanRunnable);
        mainHandler.post(mainCleanRunnable);
    }
    //endregion

    /**
     * States for a participant's publish state.
     */
    public enum PublishState {
        /**
         * The participant is currently not broadcasting.
         */
        NOT_PUBLISHED,
        /**
         * The participant is in the process of attempting to publish to the stage.
         */
        ATTEMPTING_PUBLISH,
        /**
         * The participant is currently broadcasting.
         */
        PUBLISHED
    }

    /**
     * States for a participant's subscribe state.
     */
    public enum SubscribeState {
        /**
         * The participant is currently not subscribed.
         */
        NOT_SUBSCRIBED,
        /**
         * The participant is in the process of attempting to subscribe.
         */
        ATTEMPTING_SUBSCRIBE,
        /**
         * The participant is currently subscribed.
         */
        SUBSCRIBED
    }

    /**
     * Possible states for Stage Connection.
     */
    public enum ConnectionState {
        /**
         * Disconnected from a stage
         */
        DISCONNECTED,
        /**
         * Connection attempt is in progress
         */
        CONNECTING,
        /**
         * Connected and ready to go
         */
        CONNECTED
    }

    /**
     * Possible subscription types.
     * <br>
     * These can be used to select the type of a subscription you want to have with a specific participant.
     */
    public enum SubscribeType {
        /**
         * No subscription
         */
        NONE,
        /**
         * Subscribe to audio only
         */
        AUDIO_ONLY,
        /**
         * Subscribe to audio and video
         */
        AUDIO_VIDEO
    }

    /**
     * A {@link Strategy} instance must be provided to the {@link #Stage(Context, String, Strategy) constructor}
     * when creating a new stage object. It decides what is published and what is subscribed to.
     * <br>
     * Strategy can be swapped using {@link #replaceStrategy(Strategy)} method.
     */
    public interface Strategy {
        /**
         * Called to determine whether to publish from this device.
         *
         *  @param stage The stage that the strategy applies to.
         *  @param participantInfo The {@link ParticipantInfo}.
         */
        boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participantInfo);

        /**
         * Called to determine whether and how to subscribe to a specific participant.
         *
         *  @param stage The stage that the strategy applies to.
         *  @param participantInfo The {@link ParticipantInfo}.
         */
        SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participantInfo);

        /**
         * Called for any configurable aspects for subscriptions to participants.
         *
         *  @param stage The stage that the strategy applies to.
         *  @param participantInfo The {@link ParticipantInfo}.
         */
        default SubscribeConfiguration subscribeConfigrationForParticipant(Stage stage, ParticipantInfo participantInfo) {
            // Returns a new default configuration on each call; updateSubscribeStateIfNecessary
            // asks for one each time it subscribes.
            return new SubscribeConfiguration();
        }

        /**
         * Called for getting a list of local stage streams to publish.
         *
         *  @param stage The stage that the strategy applies to.
         *  @param participantInfo The {@link ParticipantInfo}.
         */
        List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participantInfo);
    }
}
