package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

/**
 * Base for one participant's audio or video stream. The native handle stays 0 until setHandle is
 * called, and stats requests pass whatever handle is current.
 */
public abstract class StageStream
{
    public static enum Type {
        AUDIO,
        VIDEO
    }

    public static interface Listener {
        /**
         * Receives the RTC stats requested through {@link StageStream#requestRTCStats()}.
         * @param map RTC stats, keyed by report
         */
        public void onRTCStats(Map<String, Map<String, String>> map);

        /**
         * Returns local statistics about the local audio
         * @param stats Local stream statistics
         */
        void onLocalAudioStats(LocalAudioStats stats);

        /**
         * Returns local statistics about the local video
         * @param stats List of LocalVideoStats
         */
        void onLocalVideoStats(List<LocalVideoStats> stats);

        /**
         * Returns statistics about a remote participant's audio
         * @param stats Remote audio stream statistics
         */
        void onRemoteAudioStats(RemoteAudioStats stats);

        /**
         * Returns statistics about a remote participant's video
         * @param stats Remote video stream statistics
         */
        void onRemoteVideoStats(RemoteVideoStats stats);

        /**
         * Notify that the stream's mute state has changed.
         * @param isMuted The new mute state
         */
        public void onMutedChanged(boolean isMuted);
    }

    private Listener                listener;
    /**
     * Bound to the main looper. runOnHandlerIfNeeded and verifyOnHandler therefore compare the
     * current thread with the main thread.
     */
    private final Handler           handler                     = new Handler(Looper.getMainLooper());
    private boolean                 muted                       = false;
    private long                    handle                      = 0;
    private final Type              type;
    private final Device            device;
    private ParticipantInfo         participantInfo;

    StageStream(Device device, ParticipantInfo info, Type type)
    {
        this.device         = device;
        this.participantInfo = info;
        this.type           = type;
    }

    /**
     * Sets a listener to receive updates from the stream
     * @param listener the listener, or null to remove it
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the type of this stream
     * @return the stream type
     */
    public Type getStreamType() {
        return type;
    }

    void setParticipantInfo(ParticipantInfo info) {
        this.participantInfo = info;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Request RTC statistics for this stream. The results are delivered to the
     * listener's onRTCStats.
     */
    public void requestRTCStats() {
        // Without participant info there is no participant ID to query. The request is dropped
        // silently, and no listener callback follows.
        if (participantInfo == null)
            return;

        // The type is final and is either AUDIO or VIDEO, so exactly one native request is made.
        if (type == Type.AUDIO)
            getAudioRTCStatsImpl(this.handle, participantInfo.participantId);
        else if (type == Type.VIDEO)
            getVideoRTCStatsImpl(this.handle, participantInfo.participantId);
    }

    public void requestQualityStats() {
        if(participantInfo == null)
            return;

        if(type == Type.AUDIO)
            getAudioQualityStatsImpl(this.handle, participantInfo.participantId);
        else if(type == Type.VIDEO)
            getVideoQualityStatsImpl(this.handle, participantInfo.participantId);
    }

    /**
     * Returns whether this stream is muted or not.
     * @return whether this stream is muted or not
     */
    public boolean getMuted() {
        return muted;
    }

    /**
     * These process methods call the listener on the caller's thread without posting to the
     * handler. With no listener, the data is discarded.
     */
    void processRTCStats(Map<String, Map<String, String>> stats){
        if (listener != null) {
            listener.onRTCStats(stats);
        }
    }

    void processLocalAudioStats(LocalAudioStats stats) {
        if (listener != null) {
            listener.onLocalAudioStats(stats);
        }
    }

    void processLocalVideoStats(List<LocalVideoStats> stats) {
        if (listener != null) {
            listener.onLocalVideoStats(stats);
        }
    }

    void processRemoteAudioStats(RemoteAudioStats stats) {
        if(listener != null) {
            listener.onRemoteAudioStats(stats);
        }
    }

    void processRemoteVideoStats(RemoteVideoStats stats) {
        if(listener != null) {
            listener.onRemoteVideoStats(stats);
        }
    }

    void setMutedInternal(boolean muted) {
        // Setting the same value again does not notify, so the listener only sees real changes.
        // The flag is still updated when no listener is set.
        if(muted == this.muted)
            return;

        this.muted = muted;
        if(listener != null)
            listener.onMutedChanged(muted);
    }

    void setHandle(long handle) {
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    void runOnHandlerIfNeeded(Runnable runnable) {
        // On the main thread the runnable runs before this returns. From any other thread it is
        // only queued, so callers cannot assume it has finished.
        if(handler.getLooper().getThread() == Thread.currentThread())
            runnable.run();
        else
            handler.post(runnable);
    }

    void verifyOnHandler() {
        // This only logs a warning. The call still proceeds on the wrong thread.
        if(handler.getLooper().getThread() != Thread.currentThread())
            Logging.w("StageStream API called from a thread other than the required Handler");
    }

    public ImagePreviewView getPreview() {
        return getPreviewTextureView();
    }

    /**
     * Gets the underlying ImagePreviewSurfaceTarget.
     * @return the preview surface target
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget();

    /**
     * Gets the underlying ImagePreviewSurfaceView instance.
     * @return the preview surface view
     */
    public abstract ImagePreviewSurfaceView getPreviewSurfaceView();

    /**
     * Gets the underlying ImagePreviewView instance.
     * @return the preview texture view
     */
    public abstract ImagePreviewView getPreviewTextureView();

    private native void getAudioRTCStatsImpl(long handle, String idStr);
    private native void getVideoRTCStatsImpl(long handle, String idStr);
    private native void getAudioQualityStatsImpl(long handle, String idStr);
    private native void getVideoQualityStatsImpl(long handle, String idStr);
}
