/*
 * Reports device hardware details. The GPU vendor, renderer, GL version and extensions come from
 * an offscreen EGL context, and memory and core count come from Android and the runtime. create
 * sets up a display, a GLES 3 or else GLES 2 context, and a 1x1 pbuffer surface, and returns null
 * if any step fails. Each GL getter makes that context current on the calling thread before
 * querying, and returns an empty value once the display is EGL_NO_DISPLAY. release tears
 * everything down and resets the handles to their sentinels.
 */
package com.amazonaws.ivs.player;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.Arrays;

public class HardwareInfo implements Releasable {
    private final Context context;

    /**
     * Handles start as the EGL "no" sentinels; getters compare mEGLDisplay with EGL_NO_DISPLAY to
     * decide whether to query GL.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Set by createContext only on success and reused by createSurface, so the surface uses the
     * same config as the context.
     */
    private EGLConfig mEGLConfig = null;

    /**
     * Returns null instead of an instance whose EGL setup did not complete.
     */
    public static HardwareInfo create(Context context) {
        HardwareInfo info = new HardwareInfo(context);
        if (!info.prepareGraphicsSubsystem()) {
            return null;
        }

        return info;
    }

    @Override
    public void release() {
        // Unbinds the context from this thread before destroying the surface and context;
        // eglReleaseThread then frees per-thread EGL state, and eglTerminate frees the display.
        makeCurrent(EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mEGLDisplay);

        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    public String getGPUVendor() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return "";
        }

        // glGetString needs a current context, so the context is bound to whichever thread calls
        // the getter.
        makeCurrent();
        return GLES20.glGetString(GLES20.GL_VENDOR);
    }

    public String getGPURenderer() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return "";
        }

        makeCurrent();
        return GLES20.glGetString(GLES20.GL_RENDERER);
    }

    public String getGlVersion() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return "";
        }

        makeCurrent();
        return GLES20.glGetString(GLES20.GL_VERSION);
    }

    public String[] getGPUExtensions() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return new String[] {};
        }

        makeCurrent();
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null) {
            // The space-separated list is split and sorted alphabetically, for example "GL_B GL_A"
            // gives [GL_A, GL_B].
            String[] sorted = extensions.split(" ");
            Arrays.sort(sorted);
            return sorted;
        }
        else {
            return new String[] {};
        }
    }

    public long getTotalMemory() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        // totalMem is reported in bytes.
        return memInfo.totalMem;
    }

    public long getTotalCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    private HardwareInfo(Context context) {
        this.context = context;
    }

    private void makeCurrent() {
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    private void makeCurrent(EGLSurface surface, EGLContext context) {
        EGL14.eglMakeCurrent(mEGLDisplay, surface, surface, context);
    }

    private Boolean prepareGraphicsSubsystem() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return false;
        }

        int[] versions = new int[2];
        // eglInitialize writes the major version to versions[0] and the minor version to
        // versions[1]; neither is read afterwards.
        if (!EGL14.eglInitialize(mEGLDisplay, versions, 0, versions, 1)) {
            mEGLDisplay = null;
            return false;
        }

        // createContext returns null when no config matches or EGL reports an error, which
        // triggers the GLES 2 attempt.
        mEGLContext = createContext(3); // try GLES 3
        if (mEGLContext == null) {
            mEGLContext = createContext(2); // else gles 2
        }
        if (mEGLContext == null) {
            // Terminates the initialized display so failure leaves no display open.
            EGL14.eglTerminate(mEGLDisplay);
            return false;
        }

        mEGLSurface = createSurface();
        // EGL reports a failed pbuffer as EGL_NO_SURFACE.
        if (mEGLSurface == null || mEGLSurface == EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglTerminate(mEGLDisplay);
            return false;
        }
        return true;
    }

    private EGLSurface createSurface() {
        // 1x1 offscreen surface so the context can be made current for GL queries
        int surfaceAttr[] = {
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
        };
        // Relies on mEGLConfig from the successful createContext call.
        return EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttr, 0);
    }

    private EGLContext createContext(int version) {
        EGLConfig config = getConfig(version);
        if (config == null) {
            return null;
        }

        int contextAttr[] = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, version,
                EGL14.EGL_NONE
        };

        // The share context is whatever is current on the calling thread; success is judged by
        // eglGetError rather than the returned handle.
        EGLContext context = EGL14.eglCreateContext(mEGLDisplay, config, EGL14.eglGetCurrentContext(), contextAttr, 0);
        if (EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            return null;
        }

        mEGLConfig = config;
        return context;
    }

    private EGLConfig getConfig(int version) {
        // Requests 8 bits per RGBA channel; for version 3 the config must support both ES3 and ES2
        // rendering, otherwise only ES2.
        int configAttr[] = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, version == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config; if the call succeeds but nothing matches, configs[0] stays
        // null and null is returned, which createContext treats as failure.
        if (!EGL14.eglChooseConfig(mEGLDisplay, configAttr, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }

        return configs[0];
    }
}
