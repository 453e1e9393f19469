package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView showing an image device's preview. The native core creates it and draws into it.
 */
public class ImagePreviewView extends TextureView {
    private ImagePreviewView(Context context) {
        super(context);
    }
}
