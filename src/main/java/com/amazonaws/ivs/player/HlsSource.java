/*
 * Java side of a natively managed HLS source. A native handle set through setHandle backs getId,
 * getUri and getManifest, which return empty values while the handle is 0. handleLoad and
 * handleError post listener callbacks to the given Handler's thread and do nothing without a
 * listener. release frees the native source once and zeroes the handle.
 */
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;

public class HlsSource implements Source {

    private final Handler handler;
    private final Source.Listener listener;
    private long native_source;

    protected HlsSource(Handler handler, Source.Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void setHandle(long handle) {
        native_source = handle;
    }

    public void handleLoad() {
        if (listener != null) {
            final HlsSource source = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoad(source);
                }
            });
        }
    }

    public void handleError(int type, int code, String message) {
        if (listener != null) {
            // The error is built on the calling thread, so id and URI are read at call time; with
            // a zero handle they are "" and an empty URI.
            final ErrorType errType = ErrorType.fromInt(type);
            final Source.LoadError err = new Source.LoadError(getId(), getUri().toString(), errType, code, message);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(err);
                }
            });
        }
    }

    @Override
    public String getId()
    {
      return native_source != 0 ? getId(native_source) : "";
    }

    @Override
    public Uri getUri()
    {
      return native_source != 0 ? Uri.parse(getUri(native_source)) : Uri.EMPTY;
    }

    public String getManifest()
    {
      return native_source != 0 ? getManifest(native_source) : "";
    }

    public long handle() { return native_source; }

    @Override
    public void release()
    {
      // The zero check makes repeated release calls harmless and makes the getters fall back to
      // empty values afterwards.
      if (native_source != 0) {
        release(native_source);
        native_source = 0;
      }
    }

    private native String getId(long source);

    private native String getUri(long source);

    private native String getManifest(long source);

    private native void release(long source);
}
