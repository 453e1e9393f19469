/*
 * Declares what every image device adds to Device: three kinds of preview for an aspect mode, a
 * per-frame callback, a rotation, and a switch for rotating on configuration changes. CameraSource
 * implements these with native calls.
 */
package com.amazonaws.ivs.broadcast;

/**
 * A device producing images, which can be previewed.
 */
public abstract class ImageDevice extends Device {
    public interface FrameCallback {
        void onFrame(ImageDeviceFrame frame);
    }

    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode);

    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode);

    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode mode);

    public abstract void setOnFrameCallback(FrameCallback callback);

    public abstract void setRotation(float degrees);

    public abstract void rotateOnConfigurationChanges(boolean enabled);

    public abstract boolean willRotateOnConfigurationChanges();
}
