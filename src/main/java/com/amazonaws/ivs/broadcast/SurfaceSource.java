/*
 * Connects an Android Surface and its SurfaceTexture to a native image device identified by a
 * handle. Each time the texture signals a new frame on the input handler, native code is told,
 * with a flag set only for the first frame after the texture changes. When repeating is enabled, a
 * task re-sends the last frame every 100 ms while no new frame arrives. A valid flag, guarded by
 * the object's monitor, gates all of this, and invalidate turns it off and drops the frame
 * callback. Frame notifications from native code are relayed to the main thread before they reach
 * the registered callback.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device which connects an android Surface to an image device.
 */

public class SurfaceSource extends ImageDevice {
    /**
     * Used both after a real frame and after each repeat, so a repeat fires 100 ms after the
     * latest real or repeated frame.
     */
    private static final int REPEAT_DELAY_MS = 100;

    protected long handle;
    protected Context context;
    private final String tag;
    private boolean valid;
    protected boolean shouldRotateOnConfigurationChanges;
    private final Handler inputSurfaceHandler;
    private final Runnable repeatRunnable;
    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;
    /**
     * Set true whenever the texture is swapped. The listener's getAndSet(false) means only the
     * first frame after a swap reports true.
     */
    private final AtomicBoolean isFirstFrame = new AtomicBoolean(false);
    private FrameCallback frameCallback;
    private final Handler mainHandler;
    private final Descriptor descriptor;
    /**
     * Static, so the counter is shared by all instances and every descriptor gets a distinct
     * number.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    /**
     * The surface is always replaced, but listener work happens only when the texture changes.
     * Passing the same texture again keeps its listener and first-frame flag. The old texture is
     * detached and any pending repeat is cancelled, so a stale texture cannot drive frames.
     */
    protected void setInputSurface(Surface surface, SurfaceTexture texture) {
        synchronized (this) {
            inputSurface = surface;

            if (inputSurfaceTexture != texture) {
                if (inputSurfaceTexture != null) inputSurfaceTexture.setOnFrameAvailableListener(null);
                if (repeatRunnable != null) inputSurfaceHandler.removeCallbacks(repeatRunnable);

                inputSurfaceTexture = texture;

                isFirstFrame.set(true);
                if (inputSurfaceTexture != null) {
                    SurfaceTexture.OnFrameAvailableListener listener = (SurfaceTexture srcTexture) -> {
                        synchronized (SurfaceSource.this) {
                            // The identity check drops callbacks from a texture that has since
                            // been replaced. The lock is released before the native call, so the
                            // call does not hold the monitor.
                            if (!valid || inputSurfaceTexture != srcTexture) {
                                return;
                            }
                        }
                        surfaceUpdated(handle, isFirstFrame.getAndSet(false));
                        // Cancelling before re-posting restarts the timer, so steady frames keep
                        // pushing the repeat back and repeats only fire during gaps.
                        if (repeatRunnable != null) {
                            inputSurfaceHandler.removeCallbacks(repeatRunnable);
                            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
                        }
                    };
                    inputSurfaceTexture.setOnFrameAvailableListener(listener, inputSurfaceHandler);
                }
            }
        }
    }

    /**
     * Reposts itself, forming a loop that ends once valid is false or a texture swap removes the
     * pending task.
     */
    private void repeatLastSample() {
        synchronized (SurfaceSource.this) {
            if (!valid) {
                return;
            }
        }

        surfaceRepeated(handle);

        if (repeatRunnable != null) {
            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
        }
    }



    /**
     * @return The Surface that provides input to the ImageDevice instance
     */
    public synchronized Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Set the size of the images provided to the input Surface
     * @param width image width, in pixels
     * @param height image height, in pixels
     */
    public synchronized void setSize(int width, int height) {
        // Needs a non-null input texture. The texture's default buffer size and the native buffer
        // size are updated together.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }

    protected SurfaceSource(
            Context context,
            Surface inputSurface,
            SurfaceTexture inputTexture,
            Handler inputSurfaceHandler,
            String tag,
            long handle,
            boolean repeatLastFrame) {

        this.handle = handle;
        this.context = context;
        this.tag = tag;

        this.valid = true;
        this.shouldRotateOnConfigurationChanges = false;

        // Built once here, so each instance keeps the index it drew at construction.
        this.descriptor = generateDescriptor();

        this.mainHandler = new Handler(context.getMainLooper());

        this.inputSurfaceHandler = inputSurfaceHandler;

        // Null when repeating is disabled, and every scheduling site checks for null before
        // posting or removing.
        this.repeatRunnable = repeatLastFrame ? this::repeatLastSample : null;

        // Called last, because the listener it installs reads valid, handle and
        // inputSurfaceHandler.
        setInputSurface(inputSurface, inputTexture);
    }

    @Override
    int open() {
        return 0;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each side is capped at 2048 pixels. For example, a 1440x3120 display yields a 1440x2048
        // preview.
        ImagePreviewView preview = getPreviewTextureView(handle, context, Math.min(metrics.widthPixels, 2048), Math.min(metrics.heightPixels, 2048), mode.value);
        if(preview == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);

        return preview;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceView view = getPreviewSurfaceView(handle, context, mode.value);
        if(view == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);

        return view;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode mode) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceTarget target = getPreviewSurfaceTarget(handle, context, mode.value);
        if(target == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);

        return target;
    }

    @Override
    public void setOnFrameCallback(ImageDevice.FrameCallback callback) {
        synchronized (this) {
            this.frameCallback = callback;
            // The hint and the field are updated under the same lock, so native code's hint
            // matches whether a callback is set.
            setFrameCallbackActiveHint(handle, callback != null);
        }
    }

    @Override
    void setCheckThread(TypedLambda<Boolean> lambda) {
    }

    // Called from native
    private void onFrame(float time, float duration) {
        // Native code may call this from any thread. The callback is read when the posted task
        // runs, so one cleared by invalidate or setOnFrameCallback(null) in the meantime is
        // skipped.
        mainHandler.post(() -> {
            synchronized (this) {
                if (frameCallback != null) frameCallback.onFrame(new ImageDeviceFrame(time, duration));
            }
        });
    }

    @Override
    public boolean isValid() {
        synchronized (this) {
            return valid;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public synchronized void setRotation(float degrees) {
        setHandsetRotation(getHandle(), degrees);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean enabled) {
        this.shouldRotateOnConfigurationChanges = enabled;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return this.shouldRotateOnConfigurationChanges;
    }

    @Override
    void invalidate() {
        synchronized (this) {
            // From here on, the frame listener and the repeat loop both return at their next
            // validity check.
            this.valid = false;
            frameCallback = null;
        }
    }

    @Override
    protected long getHandle() {
        return handle;
    }

    private Descriptor generateDescriptor() {
        Descriptor.StreamType[] streamTypes = new Descriptor.StreamType[1];
        streamTypes[0] = Descriptor.StreamType.IMAGE;

        Descriptor descriptor = new Descriptor();
        // Offset by 999, so the first instance gets id "999" and urn "surface:999", and the next
        // gets "1000".
        int uniqueID = userDeviceIndex.getAndIncrement() + 999;
        descriptor.deviceId = Integer.toString(uniqueID);
        descriptor.urn = "surface:" + uniqueID;
        descriptor.streams = streamTypes;
        descriptor.position = Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Surface Source";
        descriptor.type = Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    /**
     * Runs on the same handler as the frame listener and repeat task, so posted work is ordered
     * with them.
     */
    protected void postToMediaHandler(Runnable r) {
        inputSurfaceHandler.post(r);
    }

    private native void surfaceUpdated(long handle, boolean isFirstFrame);
    private native void surfaceRepeated(long handle);
    private native void setHandsetRotation(long handle, float degrees);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int mode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int mode);
    private native void setBufferSize(long handle, int width, int height);
    private native void setFrameCallbackActiveHint(long handle, boolean isActive);
}
