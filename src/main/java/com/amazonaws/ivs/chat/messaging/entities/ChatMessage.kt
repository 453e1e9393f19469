/*
 * Message content from a sender with a send time; request id and attributes default to null.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

data class ChatMessage(
    val id: String,
    val sender: ChatUser,
    val content: String,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
)
