/*
 * Builds Device objects for the cameras listed by CameraManager and the input microphones listed
 * by AudioManager, and tracks changes to them by urn. The first listener added makes it snapshot
 * the current devices into knownDevices and register system audio and camera callbacks on a
 * main-thread handler. Each of those callbacks calls refresh, which reads the devices again, diffs
 * them against the snapshot and tells every listener. Construction registers the instance with
 * StageAudioManager. release deregisters it, unregisters the system callbacks and drops the
 * listeners; after that, refresh returns early and the callbacks are never registered again.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the device's cameras and microphones and reports when they come and go. While an instance
 * is unreleased, {@link StageAudioManager} refuses configuration changes.
 */
public class DeviceDiscovery implements Releasable {
    /**
     * Told on the main thread which devices were added or removed.
     */
    public interface OnDevicesChangedListener {
        void onDevicesAdded(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> added);

        void onDevicesRemoved(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> removed);
    }

    private final Context context;
    /**
     * The system callbacks are delivered on this main-looper handler, so refresh and the listener
     * calls it makes run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets refresh iterate the listeners outside the lock while another thread adds
     * one.
     */
    private final List<OnDevicesChangedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the last snapshot keyed by urn. Being a LinkedHashMap, it keeps the read order,
     * cameras before microphones, in the added and removed lists.
     */
    private final Map<String, Device> knownDevices = new LinkedHashMap<>();
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // The device infos passed in are ignored; refresh reads the full list again instead.
            refresh();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            refresh();
        }
    };
    // A camera becomes unavailable while another client uses it too; comparing with the camera
    // list tells that apart from a camera that was unplugged.
    private final CameraManager.AvailabilityCallback cameraCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            refresh();
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            refresh();
        }
    };
    /**
     * Set when the first listener is added and cleared on release, so the system callbacks are
     * registered at most once.
     */
    private boolean callbacksRegistered;
    private boolean released;

    public DeviceDiscovery(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        StageAudioManager.getInstance(context).registerStageObject(this);
    }

    /**
     * @return the cameras and microphones this device has now
     */
    public List<Device> listLocalDevices() {
        // Reads the devices afresh on each call and leaves knownDevices untouched, so every call
        // returns new Device objects.
        return readLocalDevices(context);
    }

    /**
     * Adds a listener. The system's device callbacks are registered with the first one.
     */
    public synchronized void addOnDevicesChangedListener(OnDevicesChangedListener listener) {
        // A listener added after release is still stored but never called, because refresh returns
        // early once released.
        listeners.add(listener);
        if (!callbacksRegistered && !released) {
            callbacksRegistered = true;
            // The snapshot is taken before the callbacks are registered, so the first refresh
            // reports only changes made after this point.
            for (Device device : readLocalDevices(context)) {
                knownDevices.put(device.getDescriptor().urn, device);
            }
            audioManager(context).registerAudioDeviceCallback(audioDeviceCallback, handler);
            cameraManager(context).registerAvailabilityCallback(cameraCallback, handler);
        }
    }

    @Override
    public synchronized void release() {
        // A second release returns here, so StageAudioManager is not deregistered twice.
        if (released) {
            return;
        }
        // Setting this first makes any refresh still queued on the handler return early.
        released = true;
        if (callbacksRegistered) {
            audioManager(context).unregisterAudioDeviceCallback(audioDeviceCallback);
            cameraManager(context).unregisterAvailabilityCallback(cameraCallback);
            callbacksRegistered = false;
        }
        listeners.clear();
        StageAudioManager.getInstance(context).deregisterStageObject(this);
    }

    // Compares the devices now present with the last known ones, by urn.
    private void refresh() {
        List<Device> added = new ArrayList<>();
        List<Device> removed = new ArrayList<>();
        // The diff and the snapshot swap happen under the lock. The listener calls after it run
        // unlocked, so a listener may call back into this object.
        synchronized (this) {
            if (released) {
                return;
            }
            Map<String, Device> current = new LinkedHashMap<>();
            for (Device device : readLocalDevices(context)) {
                current.put(device.getDescriptor().urn, device);
            }
            // For example, known {camera:0, camera:1} and current {camera:0, camera:2} give added
            // [camera:2] and removed [camera:1].
            for (Map.Entry<String, Device> entry : current.entrySet()) {
                if (!knownDevices.containsKey(entry.getKey())) {
                    added.add(entry.getValue());
                }
            }
            for (Map.Entry<String, Device> entry : knownDevices.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    removed.add(entry.getValue());
                }
            }
            // The whole map is replaced, so even unchanged urns now map to the newly read Device
            // objects.
            knownDevices.clear();
            knownDevices.putAll(current);
        }
        for (OnDevicesChangedListener listener : listeners) {
            // Empty lists are not reported, so a refresh with no change calls no listener. Each
            // listener hears about added devices before removed ones.
            if (!added.isEmpty()) {
                listener.onDevicesAdded(this, added);
            }
            if (!removed.isEmpty()) {
                listener.onDevicesRemoved(this, removed);
            }
        }
    }

    /**
     * Reads the cameras, then the microphones. The first built-in microphone is the default one.
     */
    static List<Device> readLocalDevices(Context context) {
        List<Device> devices = new ArrayList<>();
        Map<String, Integer> nameCounts = new HashMap<>();

        CameraManager cameraManager = cameraManager(context);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                Device.Descriptor descriptor = new Device.Descriptor();
                descriptor.deviceId = id;
                descriptor.urn = "camera:" + id;
                descriptor.type = Device.Descriptor.DeviceType.CAMERA;
                descriptor.streams = new Device.Descriptor.StreamType[] {Device.Descriptor.StreamType.IMAGE};
                // A null facing, or any facing other than front or back, is listed as an external
                // camera at position UNKNOWN.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    descriptor.position = Device.Descriptor.Position.FRONT;
                    // Two front cameras are named Front Camera and Front Camera 2.
                    descriptor.friendlyName = uniqueName(nameCounts, "Front Camera");
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    descriptor.position = Device.Descriptor.Position.BACK;
                    descriptor.friendlyName = uniqueName(nameCounts, "Back Camera");
                } else {
                    descriptor.position = Device.Descriptor.Position.UNKNOWN;
                    descriptor.friendlyName = uniqueName(nameCounts, "External Camera");
                }
                devices.add(new CameraSource(context, descriptor));
            }
        } catch (CameraAccessException e) {
            // A failure ends the camera list where it stopped, keeping the cameras read so far,
            // and the microphones are still read.
            Logging.e("DeviceDiscovery: cannot list cameras", e);
        }

        boolean foundDefault = false;
        for (AudioDeviceInfo info : audioManager(context).getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            String label = microphoneLabel(info.getType());
            // A null label drops the input before any descriptor is made.
            if (label == null) {
                continue;
            }
            Device.Descriptor descriptor = new Device.Descriptor();
            descriptor.deviceId = Integer.toString(info.getId());
            // The type is part of the urn, so two inputs never share one even when the system
            // reports the same id for both.
            descriptor.urn = "microphone:" + info.getId() + ":" + info.getType();
            descriptor.type = Device.Descriptor.DeviceType.MICROPHONE;
            descriptor.streams = new Device.Descriptor.StreamType[] {Device.Descriptor.StreamType.PCM};
            // Both Bluetooth types get position BLUETOOTH; every other microphone stays at
            // UNKNOWN.
            boolean bluetooth = info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
            descriptor.position = bluetooth ? Device.Descriptor.Position.BLUETOOTH : Device.Descriptor.Position.UNKNOWN;
            if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC && !foundDefault) {
                descriptor.isDefault = true;
                foundDefault = true;
            }
            CharSequence product = info.getProductName();
            // Built-in microphones keep the bare label. Other microphones have the product name
            // appended when the system gives a non-empty one.
            if (info.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC && product != null && product.length() > 0) {
                label = label + " (" + product + ")";
            }
            // uniqueName runs after the product name is appended. Two USB inputs with different
            // product names therefore both keep plain names, while two built-in inputs become
            // Built-in Microphone and Built-in Microphone 2.
            descriptor.friendlyName = uniqueName(nameCounts, label);
            devices.add(new MicrophoneSource(descriptor));
        }
        return devices;
    }

    // Inputs that are not microphones (telephony, FM tuner, remote submix...) are left out.
    private static String microphoneLabel(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "Built-in Microphone";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "Bluetooth Microphone";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired Headset Microphone";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB Microphone";
            default: return null;
        }
    }

    // A second device with the same name gets " 2", a third " 3", and so on.
    private static String uniqueName(Map<String, Integer> counts, String name) {
        // merge stores 1 for a new name, or adds 1 to its existing count, and returns the new
        // count. The counts are shared by cameras and microphones, and each readLocalDevices call
        // starts them fresh.
        int count = counts.merge(name, 1, Integer::sum);
        return count == 1 ? name : name + " " + count;
    }

    private static CameraManager cameraManager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
