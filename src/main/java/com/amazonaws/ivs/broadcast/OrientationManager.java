/*
 * Turns raw sensor orientation events into display-rotation notifications in radians, and calls
 * onRotation only when the display's rotation actually changes. Sensor readings act as a cheap
 * filter, while the display rotation is what gets stored and reported.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

class OrientationManager {
    private final WindowManager windowManager;
    private OrientationEventListener orientationListener;
    private volatile double lastNotifiedOrientation = 0;

    OrientationManager(Context context, TypedLambda<Double> onRotation) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Degrees are negated and wrapped into [0, 2π): 90° becomes -π/2, then 3π/2.
                double currentOrientationInRadians = Math.toRadians(-orientation);
                currentOrientationInRadians = (currentOrientationInRadians + 2 * Math.PI) % (2 * Math.PI);

                // Readings within π/4 of the last reported value skip the display query; the
                // difference is taken without wrapping around 2π.
                if (Math.abs(currentOrientationInRadians - lastNotifiedOrientation) < Math.PI / 4) {
                    return;
                }

                double displayOrientation = getDisplayOrientation();
                if (displayOrientation == lastNotifiedOrientation) {
                    return;
                }
                lastNotifiedOrientation = displayOrientation;
                onRotation.op(displayOrientation);
            }
        };

        // Without a usable sensor the listener is never enabled and the orientation stays 0.
        if(orientationListener.canDetectOrientation()) {
            lastNotifiedOrientation = getDisplayOrientation();
            orientationListener.enable();
        }
    }

    double getCurrentOrientation() {
        return lastNotifiedOrientation;
    }

    void release() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private double getDisplayOrientation() {
        // getRotation gives quarter turns 0 to 3, so rotation 3 maps to 3π/2.
        return (windowManager.getDefaultDisplay().getRotation() * (Math.PI / 2)) % (2 * Math.PI);
    }
}
