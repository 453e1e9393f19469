package com.amazonaws.ivs.broadcast;

/**
 * A preview target drawing into a Surface the application provides. The native core creates it.
 */
public class ImagePreviewSurfaceTarget {
    private ImagePreviewSurfaceTarget() {
    }
}
