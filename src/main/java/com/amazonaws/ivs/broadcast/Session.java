package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A native media session: the devices attached to it and the mixer that composes them. The session
 * keeps which devices are attached, by urn, and the native core captures from those.
 */
public class Session implements Releasable {
    /**
     * Hears the errors the native session reports.
     */
    public interface Listener {
        void onError(BroadcastException exception);
    }

    long handle;
    final Context context;
    Mixer mixer;
    private final Listener listener;
    private final Map<String, Device> attachedDevices = new LinkedHashMap<>();
    private OrientationManager orientationManager;

    public Session(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Attaching a device that is already attached does nothing.
     */
    public void attachDevice(Device device) {
        String urn = device.getDescriptor().urn;
        synchronized (attachedDevices) {
            if (attachedDevices.containsKey(urn)) {
                return;
            }
            attachedDevices.put(urn, device);
        }
        attachDeviceImpl(handle, device);
    }

    /**
     * Detaching a device that is not attached does nothing.
     */
    public void detachDevice(Device device) {
        Device attached;
        synchronized (attachedDevices) {
            attached = attachedDevices.remove(device.getDescriptor().urn);
        }
        if (attached != null) {
            detachDeviceImpl(handle, attached);
        }
    }

    /**
     * Replaces an attached device with another of the same type, keeping its place in the mixer.
     *
     * @param olddev the attached device
     * @param newdesc the device to put in its place
     * @param lambda receives the new device, may be null
     * @throws BroadcastException ERROR_INVALID_PARAMETER when the old device is not attached, the
     *                            new one is, the types differ, or the new one is not a local camera
     *                            or microphone
     */
    public void exchangeDevices(Device olddev, Device.Descriptor newdesc, TypedLambda<Device> lambda) {
        Device.Descriptor olddesc = olddev.getDescriptor();
        Device newDevice;
        synchronized (attachedDevices) {
            if (!attachedDevices.containsKey(olddesc.urn) || attachedDevices.containsKey(newdesc.urn) || olddesc.type != newdesc.type) {
                throw new BroadcastException("Session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Cannot exchange " + olddesc.urn + " for " + newdesc.urn, false);
            }
            if (newdesc.type == Device.Descriptor.DeviceType.CAMERA) {
                newDevice = new CameraSource(context, newdesc);
            } else if (newdesc.type == Device.Descriptor.DeviceType.MICROPHONE) {
                newDevice = new MicrophoneSource(newdesc);
            } else {
                throw new BroadcastException("Session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Cannot exchange devices of type " + newdesc.type, false);
            }
            Device old = attachedDevices.remove(olddesc.urn);
            attachedDevices.put(newdesc.urn, newDevice);
            exchangeDevicesImpl(handle, old, newDevice);
        }
        if (lambda != null) {
            lambda.op(newDevice);
        }
    }

    void initMixer() {
        mixer = new Mixer();
    }

    /**
     * Display rotations reach the native core, which turns the images of devices that rotate on
     * configuration changes.
     */
    void initDeviceCallbacks() {
        orientationManager = new OrientationManager(context, rotation -> setOrientationImpl(handle, rotation));
    }

    @Override
    public void release() {
        if (orientationManager != null) {
            orientationManager.release();
            orientationManager = null;
        }
        synchronized (attachedDevices) {
            attachedDevices.clear();
        }
        if (handle != 0) {
            releaseImpl(handle);
            handle = 0;
        }
    }

    // Called from native
    private void onError(BroadcastException exception) {
        Logging.e("Session: " + exception.getDetail());
        if (listener != null) {
            listener.onError(exception);
        }
    }

    /**
     * Composes the session's devices into the named slots of the canvas.
     */
    public class Mixer {
        /**
         * @throws BroadcastException ERROR_INVALID_PARAMETER when the device is not attached to
         *                            this session
         */
        public void bind(Device device, String slotName) {
            String urn = device.getDescriptor().urn;
            synchronized (attachedDevices) {
                if (!attachedDevices.containsKey(urn)) {
                    throw new BroadcastException("Mixer", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device " + urn + " is not attached", false);
                }
            }
            bindImpl(handle, urn, slotName);
        }
    }

    native void releaseImpl(long handle);

    private native void attachDeviceImpl(long handle, Device device);

    private native void detachDeviceImpl(long handle, Device device);

    private native void exchangeDevicesImpl(long handle, Device oldDevice, Device newDevice);

    private native void setOrientationImpl(long handle, double radians);

    private native void bindImpl(long handle, String urn, String slotName);
}
