package com.amazonaws.ivs.chat.messaging.requests

import java.util.UUID

/**
 * Disconnect user request containing user view id
 */
data class DisconnectUserRequest(
    val userId: String,
    val reason: String? = null,
) {
    internal val action = RequestAction.DISCONNECT_USER

    /**
     * Body property: left out of equals and hashCode; each instance gets a fresh id.
     */
    val requestId: String = UUID.randomUUID().toString()
}
