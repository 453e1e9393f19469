package com.amazonaws.ivs.broadcast;

/**
 * A local video stream, such as a camera, to publish to a {@link Stage}.
 */
public class ImageLocalStageStream extends LocalStageStream {
    public ImageLocalStageStream(Device device) {
        super(device, null, Type.VIDEO);
    }

    /**
     * The state is kept on the stream; once the stage has given the stream its handle, the native
     * core is told as well.
     */
    @Override
    public void setMuted(boolean muted) {
        setMutedInternal(muted);
        long handle = getHandle();
        if (handle != 0) {
            setMutedImpl(handle, muted);
        }
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return ((ImageDevice) getDevice()).getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FILL);
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return ((ImageDevice) getDevice()).getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FILL);
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        return ((ImageDevice) getDevice()).getPreviewTextureView(BroadcastConfiguration.AspectMode.FILL);
    }

    private native void setMutedImpl(long handle, boolean muted);
}
