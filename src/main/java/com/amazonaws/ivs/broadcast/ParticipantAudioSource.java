/*
 * Represents a remote participant's audio as an AudioDevice whose gain and level statistics go to
 * a native object identified by handle. It can only adjust playback, not accept pushed audio, and
 * its open, configure, rotation and thread-check hooks do nothing. Gain changes stop once
 * invalidate runs, while stats delivery has its own lock and is moved onto the main thread.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

class ParticipantAudioSource extends AudioDevice {
    private final Object statsCallbackLock = new Object();
    private final Object validLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long handle;
    private final Device.Descriptor descriptor;
    private final String tag;
    private AudioDevice.StatsCallback statsCallback;
    private boolean valid;

    private ParticipantAudioSource(Device.Descriptor descriptor, Context context, String tag, long handle) {
        this.descriptor = descriptor;
        this.tag = tag;
        this.handle = handle;
        valid = true;
    }

    @Override
    public void setGain(Float gain) {
        // Holding validLock across the native call makes invalidate wait for an in-flight gain
        // change to finish.
        synchronized (validLock) {
            if (!valid) {
                return;
            }

            // A null gain throws NullPointerException when unboxed to float.
            setGainImpl(handle, gain);
        }
    }

    @Override
    public int appendBuffer(ByteBuffer buffer, long samples, long timeMark) {
        throw new UnsupportedOperationException("appendBuffer is not supported for participant audio sources.");
    }

    @Override
    public void setStatsCallback(StatsCallback statsCallback) {
        synchronized (statsCallbackLock) {
            this.statsCallback = statsCallback;
            // Tells the native side whether stats are wanted: true only for a non-null callback.
            setStatsCallbackHint(handle, statsCallback != null);
        }
    }

    private void onStats(float rms, float peak) {
        mainHandler.post(() -> {
            synchronized (statsCallbackLock) {
                // The callback is read when the posted task runs, so one cleared after the post is
                // not called.
                if (statsCallback != null) {
                    statsCallback.op(rms, peak);
                }
            }
        });
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return this.descriptor;
    }

    @Override
    public boolean isValid() {
        synchronized (validLock) {
            return valid;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    void invalidate() {
        synchronized (validLock) {
            valid = false;
        }
    }

    @Override
    long getHandle() {
        return handle;
    }

    @Override
    int open() {
        // Nothing to open; reports 0.
        return 0;
    }

    @Override
    void configure(int number, BroadcastConfiguration.AudioSampleRate rate, Format format) {
    }

    @Override
    void setRotation(float radians) {
    }

    private native void setGainImpl(long handle, float gain);
    private native void setStatsCallbackHint(long handle, boolean enabled);

    @Override
    void setCheckThread(TypedLambda<Boolean> func) {
    }
}
