/*
 * Request to delete one message by id, with an optional reason.
 */
package com.amazonaws.ivs.chat.messaging.requests

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Delete message request containing message view id
 */
data class DeleteMessageRequest(
    @SerializedName("Id") val messageId: String,
    val reason: String? = null,
) {
    internal val action = RequestAction.DELETE_MESSAGE

    /**
     * Declared outside the constructor, so equals ignores it and copy draws a fresh UUID.
     */
    val requestId: String = UUID.randomUUID().toString()
}
