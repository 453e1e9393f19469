/*
 * Wraps one camera listed by DeviceDiscovery and forwards preview, frame-callback and rotation
 * requests to native methods keyed by the descriptor's urn. It keeps its own valid flag, rotation
 * preference and frame callback under the object's monitor. invalidate clears the callback, so
 * native frame calls that reach onFrame afterward do nothing. getHandle and open both return 0,
 * and setCheckThread ignores its function.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

/**
 * One of the device's cameras, as listed by {@link DeviceDiscovery}. The native core captures
 * from it by its id once it is attached to a session.
 */
class CameraSource extends ImageDevice {
    private final Context context;
    private final Device.Descriptor descriptor;
    /**
     * This starts true and only invalidate sets it to false. Nothing in this class sets it back.
     */
    private boolean valid = true;
    private boolean rotateOnConfigurationChanges = true;
    private FrameCallback frameCallback;

    CameraSource(Context context, Device.Descriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public synchronized boolean isValid() {
        return valid;
    }

    @Override
    public String getTag() {
        // The urn, such as camera:0 for camera id 0, serves as the tag and as the key for every
        // native call.
        return descriptor.urn;
    }

    @Override
    synchronized void invalidate() {
        valid = false;
        frameCallback = null;
    }

    @Override
    long getHandle() {
        return 0;
    }

    @Override
    int open() {
        return 0;
    }

    @Override
    void setCheckThread(TypedLambda<Boolean> func) {
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode) {
        // mode.value passes the aspect mode as its number; for example, FILL is passed as 2.
        ImagePreviewView view = getPreviewTextureViewImpl(descriptor.urn, context, mode.value);
        // A null from native becomes a non-fatal BroadcastException of type ERROR instead of a
        // null return. The two preview methods below do the same.
        if (view == null) {
            throw new BroadcastException("CameraSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode) {
        ImagePreviewSurfaceView view = getPreviewSurfaceViewImpl(descriptor.urn, context, mode.value);
        if (view == null) {
            throw new BroadcastException("CameraSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode mode) {
        ImagePreviewSurfaceTarget target = getPreviewSurfaceTargetImpl(descriptor.urn, context, mode.value);
        if (target == null) {
            throw new BroadcastException("CameraSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return target;
    }

    @Override
    public synchronized void setOnFrameCallback(FrameCallback callback) {
        frameCallback = callback;
        // Tells native whether a callback is set: true for a callback, false for null.
        setFrameCallbackActiveHint(descriptor.urn, callback != null);
    }

    // Called from native
    private synchronized void onFrame(float time, float duration) {
        // This is synchronized with setOnFrameCallback and invalidate, so a frame never reaches a
        // callback after it has been replaced or cleared.
        if (frameCallback != null) {
            frameCallback.onFrame(new ImageDeviceFrame(time, duration));
        }
    }

    @Override
    public void setRotation(float degrees) {
        // The degrees go straight to native. Unlike the other settings here, nothing is stored on
        // this object.
        setRotationImpl(descriptor.urn, degrees);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean enabled) {
        // This value is only stored and read back; nothing in this class acts on it.
        rotateOnConfigurationChanges = enabled;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return rotateOnConfigurationChanges;
    }

    private native ImagePreviewView getPreviewTextureViewImpl(String urn, Context context, int mode);
    private native ImagePreviewSurfaceView getPreviewSurfaceViewImpl(String urn, Context context, int mode);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTargetImpl(String urn, Context context, int mode);
    private native void setFrameCallbackActiveHint(String urn, boolean isActive);
    private native void setRotationImpl(String urn, float degrees);
}
