/*
 * Builds the chat WebSocket endpoint from a region name, or passes a full URL through unchanged.
 */
package com.amazonaws.ivs.chat.messaging.utils

val regionRegex = "^[a-zA-Z0-9-._~]+$".toRegex()

fun makeWebSocketUrl(regionOrUrl: String): String {
    return if (regionOrUrl.startsWith("wss://") || regionOrUrl.startsWith("ws://")) {
        regionOrUrl
    } else {
        if (regionOrUrl.matches(regionRegex)) {
            "wss://edge.ivschat.$regionOrUrl.amazonaws.com"
        } else {
            // Slashes, spaces and similar characters fail the regex here rather than ending up
            // inside the host name.
            throw IllegalArgumentException("Region contains invalid characters")
        }
    }
}
