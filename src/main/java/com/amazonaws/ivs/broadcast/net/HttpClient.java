package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the native core's HTTP requests.
 */
public class HttpClient {
    private final OkHttpClient client = new OkHttpClient();
    private final String userAgent;

    HttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Sends one request and waits for its answer.
     *
     * @param body the request body, or null for none
     * @return the status code and the body of the answer
     */
    public Result execute(String method, String url, Map<String, String> headers, byte[] body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", userAgent);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String contentType = headers.get("Content-Type");
        RequestBody requestBody = body == null ? null : RequestBody.create(body, contentType == null ? null : MediaType.parse(contentType));
        builder.method(method, requestBody);
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new Result(response.code(), responseBody == null ? new byte[0] : responseBody.bytes());
        }
    }

    /**
     * A received answer.
     */
    public static class Result {
        public final int status;
        public final byte[] body;

        Result(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }
}
