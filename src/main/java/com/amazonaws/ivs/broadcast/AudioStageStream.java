package com.amazonaws.ivs.broadcast;

/**
 * A remote participant's audio, made by the native core when the participant's streams arrive.
 */
public class AudioStageStream extends StageStream {
    private AudioStageStream(ParticipantAudioSource source, ParticipantInfo info) {
        super(source, info, Type.AUDIO);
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
}
