/*
 * Builds one root EglBase that shares the caller's EGL context and matches its config, then hands
 * that context to new encoder and decoder factories and exposes its native handle. The constructor
 * derives the config attributes before creating the EglBase, and it initialises ContextUtils with
 * the given context. The static helpers read texture data from frames backed by a texture buffer.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * Container for a set of WebRTC classes required by peer connection.
 */
class IVSPeerConnectionPlatform {
   /**
    * Created once in the constructor and freed by release(); the getters and both factories all
    * read its context.
    */
   private final EglBase rootEglBase;

   /** EGL configuration attributes derived from the shared EGL config. */
   private final int[] mEglConfigAttrs;

   public IVSPeerConnectionPlatform(Context context, EGLContext baseSharedContext, EGLConfig baseConfig, EGLDisplay baseDisplay) {
      EglBase14Impl.Context sharedContext = new EglBase14Impl.Context(baseSharedContext);
      mEglConfigAttrs = makeEglConfigAttributes(baseDisplay, baseConfig);
      rootEglBase = EglBase.create(sharedContext, mEglConfigAttrs);
      ContextUtils.initialize(context);
   }

   public void release() {
      rootEglBase.release();
   }

   public long getNativeEglContext() {
      return rootEglBase.getEglBaseContext().getNativeEglContext();
   }

   public EglBase.Context getEglBaseContext() {
      return rootEglBase.getEglBaseContext();
   }

   /**
    * The predicate filters out codecs whose names start with OMX.hisi., the same rule the decoder
    * factory gets.
    */
   public VideoEncoderFactory createVideoEncoderFactory() {
      return new IVSVideoEncoderFactory(rootEglBase.getEglBaseContext(),
            false,
            false,
            info -> !info.getName().startsWith("OMX.hisi.")/* codecAllowedPredicate */);
   }

   public int[] getEglConfigAttrs() {
      return mEglConfigAttrs;
   }

   public VideoDecoderFactory createVideoDecoderFactory() {
      return new IVSVideoDecoderFactory(rootEglBase.getEglBaseContext(),
            info -> !info.getName().startsWith("OMX.hisi.")/* codecAllowedPredicate */);
   }

   /**
    * Throws IllegalStateException unless the frame holds a TextureBuffer, for example when it
    * carries an I420 buffer.
    */
   public static int getTextureId(VideoFrame frame) {
      if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
         throw new IllegalStateException("video frame is not texture frame");
      }

      final VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer)frame.getBuffer();
      return buffer.getTextureId();
   }

   /**
    * Same check as getTextureId; the returned matrix is the buffer's own texture transform.
    */
   public static Matrix getTransformMatrix(VideoFrame frame) {
      if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
         throw new IllegalStateException("video frame is not texture frame");
      }

      final VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer)frame.getBuffer();
      return buffer.getTransformMatrix();
   }


   /**
    * Produces an EGL_NONE-terminated key/value list. It asks for 8-bit RGB, the base config's
    * alpha size, pbuffer and window surfaces, recordable output, and the single highest GLES
    * version the base config supports.
    */
   private int[] makeEglConfigAttributes(EGLDisplay eglDisplay, EGLConfig eglConfig) {
      int[] alphaSize = { 0 };
      // If the query fails the array keeps 0, so an alpha size of 0 is requested.
      EGL14.eglGetConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_ALPHA_SIZE, alphaSize, 0);

      int[] renderableType = { 0 };
      EGL14.eglGetConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_RENDERABLE_TYPE, renderableType, 0);

      // Keep only the highest OpenGL ES version bit
      if (renderableType[0] >= EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
         renderableType[0] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
      } else if (renderableType[0] >= EGL14.EGL_OPENGL_ES2_BIT) {
         renderableType[0] = EGL14.EGL_OPENGL_ES2_BIT;
      } else {
         renderableType[0] = EGL14.EGL_OPENGL_ES_BIT;
      }

      return new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
         EGL14.EGL_ALPHA_SIZE, alphaSize[0],
         EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT, EGL14.EGL_RENDERABLE_TYPE, renderableType[0],
         EGLExt.EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE, EGL14.EGL_NONE };
   }
}
