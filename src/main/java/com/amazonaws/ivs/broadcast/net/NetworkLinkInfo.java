package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells the native core what kind of network link the device is on.
 */
public class NetworkLinkInfo {
    public enum LinkType {
        NONE,
        WIFI,
        CELLULAR,
        ETHERNET,
        OTHER
    }

    private final ConnectivityManager connectivityManager;

    public NetworkLinkInfo(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public LinkType getLinkType() {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return LinkType.NONE;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return LinkType.WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return LinkType.CELLULAR;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return LinkType.ETHERNET;
        }
        return LinkType.OTHER;
    }
}
