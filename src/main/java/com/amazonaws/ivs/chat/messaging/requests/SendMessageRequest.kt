package com.amazonaws.ivs.chat.messaging.requests

import java.util.UUID

/**
 * Send message request containing message content
 */
data class SendMessageRequest @JvmOverloads constructor(
    val content: String,
    /**
     * Metadata as String key-value pairs.
     */
    val attributes: Map<String, String>? = null,
) {
    internal val action = RequestAction.SEND_MESSAGE

    /**
     * Not a constructor property, so two requests with equal content still compare equal.
     */
    val requestId: String = UUID.randomUUID().toString()
}
