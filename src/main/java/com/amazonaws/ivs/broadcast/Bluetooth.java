/*
 * Starts and stops the Bluetooth SCO link through the system AudioManager and passes its state
 * broadcasts to a single static callback. startBluetoothSco registers one receiver on the
 * application context the first time it runs. stopBluetoothSco unregisters the receiver from that
 * stored context. The static lock guards both the callback and the stored context.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routes audio through a Bluetooth headset's SCO link, and tells one registered callback when
 * that link connects or disconnects.
 */
public final class Bluetooth {
    /**
     * Hears the SCO link connect and disconnect.
     */
    public interface BluetoothScoConnectedCallback {
        void onBluetoothScoConnected();

        void onBluetoothScoDisconnected();
    }

    private static final Object lock = new Object();
    private static BluetoothScoConnectedCallback scoCallback;
    /**
     * This is non-null exactly while scoReceiver is registered. Keeping it lets the stop call
     * unregister from the context the receiver was registered on, even when the caller passes a
     * different one.
     */
    private static Context receiverContext;

    private static final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the state extra counts as the error state. That state matches
            // neither branch below, so it calls nothing.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            BluetoothScoConnectedCallback callback;
            synchronized (lock) {
                // The callback is read under the lock but called after the lock is released, so
                // the lock is never held while user code runs.
                callback = scoCallback;
            }
            Logging.i("Bluetooth: SCO audio state " + state);
            if (callback == null) {
                return;
            }
            // Only the connected and disconnected states reach the callback. Any other state, such
            // as connecting, is only logged.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                callback.onBluetoothScoConnected();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                callback.onBluetoothScoDisconnected();
            }
        }
    };

    private Bluetooth() {
    }

    /**
     * Starts the SCO link and listens for its state until {@link #stopBluetoothSco(Context)}.
     */
    public static void startBluetoothSco(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (lock) {
            // Repeated start calls register the receiver only once, but each call still asks the
            // AudioManager to start SCO.
            if (receiverContext == null) {
                IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                // From API 33 the register call takes an export flag. Older releases use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(scoReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    appContext.registerReceiver(scoReceiver, filter);
                }
                receiverContext = appContext;
            }
        }
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public static void stopBluetoothSco(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Undoes the start call's steps in reverse order: the routing flag goes off before the
        // link stops.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        synchronized (lock) {
            // Because of this check, a second stop, or a stop without a start, skips
            // unregisterReceiver, which throws for a receiver that is not registered.
            if (receiverContext != null) {
                receiverContext.unregisterReceiver(scoReceiver);
                receiverContext = null;
            }
        }
    }

    /**
     * Replaces the registered callback.
     */
    public static void registerBluetoothScoConnectedCallback(BluetoothScoConnectedCallback callback) {
        synchronized (lock) {
            // Only one callback is kept, so a later registration replaces the earlier one.
            scoCallback = callback;
        }
    }

    public static void deregisterBluetoothScoConnectedCallback() {
        synchronized (lock) {
            scoCallback = null;
        }
    }
}
