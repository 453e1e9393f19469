/*
 * Turns a generic ChatEvent named aws:DELETE_MESSAGE into a typed DeleteMessageEvent. It keeps the
 * event's id, send time, request id and full attribute map, and reads the deleted message's ID and
 * optional reason from the attributes.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

/** DeleteMessageEvent events contain information about a chat message that has been deleted. */
data class DeleteMessageEvent(
    val id: String,
    val messageId :String,
    val reason : String?,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null,
) {
    companion object {
        const val NAME = "aws:DELETE_MESSAGE"

        fun from(event: ChatEvent): DeleteMessageEvent {
            if (event.eventName != NAME) {
                throw IllegalArgumentException("Event `type` should be $NAME")
            }
            val id = event.id
            // If the attribute map is null or has no MessageID key, this throws
            // IllegalArgumentException. An absent Reason is allowed and simply stays null.
            val messageId = event.attributes?.get("MessageID") ?: throw IllegalArgumentException("Missing 'MessageID' attribute")
            val reason = event.attributes?.get("Reason")
            return DeleteMessageEvent(
                id = id,
                messageId = messageId,
                reason = reason,
                sendTime = event.sendTime,
                requestId = event.requestId,
                attributes = event.attributes,
            )
        }
    }
}
