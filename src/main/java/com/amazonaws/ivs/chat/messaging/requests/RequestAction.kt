package com.amazonaws.ivs.chat.messaging.requests

/**
 * Sent by name as the request's Action.
 */
enum class RequestAction {
    SEND_MESSAGE, DELETE_MESSAGE, DISCONNECT_USER
}
