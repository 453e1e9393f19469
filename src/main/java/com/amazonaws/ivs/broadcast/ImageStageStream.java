/*
 * Wraps a remote participant's video source as a stage stream. The private constructor passes the
 * source to StageStream and also keeps it as ParticipantImageSource, so each of the three preview
 * getters asks that source for its view in the FILL aspect mode.
 */
package com.amazonaws.ivs.broadcast;

/**
 * A remote participant's video, made by the native core when the participant's streams arrive.
 */
public class ImageStageStream extends StageStream {
    /**
     * Kept with its own type so the preview getters can call the source without casting.
     */
    private final ParticipantImageSource source;

    private ImageStageStream(ParticipantImageSource source, ParticipantInfo info) {
        super(source, info, Type.VIDEO);
        this.source = source;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return source.getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FILL);
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return source.getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FILL);
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        return source.getPreviewTextureView(BroadcastConfiguration.AspectMode.FILL);
    }
}
