/*
 * Named chat event with a send time and optional string attributes.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

data class ChatEvent(
    val id: String,
    val eventName: String,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
) {

    /**
     * Case-insensitive prefix test, so "AWS:x" and "aws:x" both count as system events.
     */
    val isSystemEvent: Boolean get() = eventName.startsWith("aws:", ignoreCase = true)
}
