package com.amazonaws.ivs.chat.messaging

/**
 * Why the room left CONNECTED; only CLIENT_DISCONNECT and a plain SERVER_DISCONNECT end without a
 * reconnect.
 */
enum class DisconnectReason {
    SERVER_DISCONNECT, CLIENT_DISCONNECT, FETCH_TOKEN_ERROR, SOCKET_ERROR
}
