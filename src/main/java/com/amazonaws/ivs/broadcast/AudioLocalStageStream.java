package com.amazonaws.ivs.broadcast;

/**
 * A local audio stream, such as a microphone, to publish to a {@link Stage}.
 */
public class AudioLocalStageStream extends LocalStageStream {
    public AudioLocalStageStream(Device device) {
        super(device, null, null, Type.AUDIO);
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

    // Audio has no picture to preview.
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return null;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return null;
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        return null;
    }

    private native void setMutedImpl(long handle, boolean muted);
}
