/*
 * Gathers platform hooks: reading named raw text resources, creating the HTTP client and network
 * link helpers, and loading the native library. readResource accepts only a fixed set of names and
 * returns the resource text with every line ending in a newline, or null for an unknown name, an
 * empty stream or any exception.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.NetworkLinkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class Platform {
    static String readResource(Context context, String name) {
        try {
            int id;

            // Only names listed here resolve; any other logs an error and returns null without
            // touching resources.
            switch (name) {
                case "es2_base": id = R.raw.es2_base; break;
                case "es2_bgra_bgra": id = R.raw.es2_bgra_bgra; break;
                case "es2_bgra_nv12": id = R.raw.es2_bgra_nv12; break;
                case "es2_nv12_nv12": id = R.raw.es2_nv12_nv12; break;
                case "es2_nv12_bgra": id = R.raw.es2_nv12_bgra; break;
                case "es2_rgba_bgra": id = R.raw.es2_rgba_bgra; break;
                case "es2_y420p_bgra": id = R.raw.es2_y420p_bgra; break;
                case "es2_imc4_bgra": id = R.raw.es2_imc4_bgra; break;
                case "es2_y420p_nv12": id = R.raw.es2_y420p_nv12; break;
                case "es3_base": id = R.raw.es3_base; break;
                case "es3_bgra_bgra": id = R.raw.es3_bgra_bgra; break;
                case "es3_bgra_nv12": id = R.raw.es3_bgra_nv12; break;
                case "es3_nv12_nv12": id = R.raw.es3_nv12_nv12; break;
                case "es3_nv12_bgra": id = R.raw.es3_nv12_bgra; break;
                case "es3_rgba_bgra": id = R.raw.es3_rgba_bgra; break;
                case "es3_y420p_bgra": id = R.raw.es3_y420p_bgra; break;
                case "es3_imc4_bgra": id = R.raw.es3_imc4_bgra; break;
                case "es3_y420p_nv12": id = R.raw.es3_y420p_nv12; break;
                default:
                    Logging.e("Read resource error, no resource lookup, name=" + name);
                    return null;
            }

            try (InputStream source = context.getResources().openRawResource(id)) {
                // If available() reports 0 bytes the block is skipped and the method returns null
                // rather than an empty string.
                if (source.available() > 0) {
                    StringBuilder sourceBuilder = new StringBuilder();
                    // Decoded with the device's default charset.
                    Charset charset = Charset.defaultCharset();
                    InputStreamReader reader = new InputStreamReader(source, charset);

                    // Closing the BufferedReader also closes the wrapped reader and stream.
                    try (BufferedReader br = new BufferedReader(reader)) {
                        String nextLine;

                        while ((nextLine = br.readLine()) != null) {
                            // readLine strips \n, \r or \r\n and each line gets a \n back, so
                            // a\r\nb becomes a\nb\n.
                            sourceBuilder.append(nextLine);
                            sourceBuilder.append("\n");
                        }
                    }

                    return sourceBuilder.toString();
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing resource id, is logged and ends in null.
            Logging.e("Read resource exception, name=" + name + " : " + e);
        }

        return null;
    }

    static HttpClient createHttpClient(Context context) {
        return HttpClientFactory.create(context);
    }

    static NetworkLinkInfo createNetworkLinkInfo(Context context) {
        return new NetworkLinkInfo(context);
    }

    static void loadBroadcastLibrary() {
        String name = LIBRARY_NAME;

        try {
            System.loadLibrary(name);
            Logging.d("Found library " + name);
        } catch (UnsatisfiedLinkError ex) {
            Logging.e("Failed to load " + name, ex);
        }
    }

    /**
     * The native library that loadBroadcastLibrary loads.
     */
    public static final String LIBRARY_NAME = "broadcastcore";
}
