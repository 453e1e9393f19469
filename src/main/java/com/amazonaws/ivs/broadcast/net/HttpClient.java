package com.amazonaws.ivs.broadcast.net;

/**
 * The HTTP client that Platform hands to the native core, which sends its requests through it.
 */
public class HttpClient {
    private final String userAgent;

    HttpClient(String userAgent) {
        this.userAgent = userAgent;
    }
}
