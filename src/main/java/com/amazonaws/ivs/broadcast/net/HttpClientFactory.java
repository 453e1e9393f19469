package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Makes the HTTP client the native core sends its requests through.
 */
public final class HttpClientFactory {
    private HttpClientFactory() {
    }

    public static HttpClient create(Context context) {
        return new HttpClient(context.getPackageName());
    }
}
