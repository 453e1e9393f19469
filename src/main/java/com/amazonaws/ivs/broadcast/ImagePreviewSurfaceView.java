package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView showing an image device's preview. The native core creates it and draws into it.
 */
public class ImagePreviewSurfaceView extends SurfaceView {
    private ImagePreviewSurfaceView(Context context) {
        super(context);
    }
}
