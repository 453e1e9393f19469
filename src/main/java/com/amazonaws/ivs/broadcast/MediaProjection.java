/*
 * Reference-counts a platform screen projection so several holders can share it and the last
 * release ends it. The Intent constructor obtains the projection itself and marks it owned, so it
 * is stopped when the count reaches zero or on cleanup. The other constructor wraps a caller's
 * projection and only drops the reference. Counting and cleanup run under this object's lock, and
 * cleanup reports a count left unbalanced.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

class MediaProjection {
    private android.media.projection.MediaProjection projection;
    private final boolean owned;
    private int instanceCount = 0;
    private final Handler handler;

    MediaProjection(Intent intent, Context context) {
        // Main-thread handler on which the projection's stop callback is delivered.
        handler = new Handler(Looper.getMainLooper());
        synchronized (this) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            projection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);
            owned = true;
            // The creator holds the first reference, so one release with no retain brings the
            // count to zero.
            instanceCount = 1;

            // The stop callback only logs; it leaves projection and the count unchanged.
            projection.registerCallback(new android.media.projection.MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();

                    Logging.i("MediaProjection onStop");
                }
            }, handler);
        }
    }

    MediaProjection(android.media.projection.MediaProjection projection) {
        handler = new Handler(Looper.getMainLooper());
        synchronized (this) {
            this.projection = projection;
            // Not owned: decrement and cleanup drop this reference but never stop the caller's
            // projection.
            owned = false;
            instanceCount = 1;
        }
    }

    synchronized android.media.projection.MediaProjection getProjection() {
        return projection;
    }

    MediaProjection retain() {
        increment();
        return this;
    }

    void release() {
        decrement();
    }

    synchronized void cleanup() {
        if (this.projection != null) {
            if (owned) {
                projection.stop();
            }

            projection = null;
        }

        if (instanceCount != 0) {
            Logging.e(String.format(Locale.US, "Unbalanced retain/release discovered in MediaProjection: %d", instanceCount));
        }
    }

    private synchronized void increment() {
        if (projection != null) {
            instanceCount++;
        }
    }

    private synchronized void decrement() {
        // Once the count is zero or the projection is gone, further releases change nothing.
        if (instanceCount > 0 && projection != null) {
            instanceCount--;

            if (instanceCount == 0) {
                if (owned) {
                    projection.stop();
                }

                projection = null;
            }
        }
    }
}
