package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * What Platform hands to the native core to read the device's network link from.
 */
public class NetworkLinkInfo {
    private final ConnectivityManager connectivityManager;

    public NetworkLinkInfo(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
