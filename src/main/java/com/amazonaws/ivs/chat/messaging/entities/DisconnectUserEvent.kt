/*
 * Turns a generic ChatEvent named aws:DISCONNECT_USER into a typed DisconnectUserEvent. It keeps
 * the event's id, send time, request id and attributes, and reads the disconnected user's ID and
 * optional reason from them.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

/** DisconnectUserEvent events contain information about a user that has been disconnected. */
data class DisconnectUserEvent(
    val id: String,
    val userId :String,
    val reason : String?,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null,
) {
    companion object {
        const val NAME = "aws:DISCONNECT_USER"

        fun from(event: ChatEvent): DisconnectUserEvent {
            if (event.eventName != NAME) {
                throw IllegalArgumentException("Event `type` should be $NAME")
            }
            val id = event.id
            // The lookup uses the exact key UserId. A null attribute map or a missing key throws
            // IllegalArgumentException, while a missing Reason just gives null.
            val userId = event.attributes?.get("UserId") ?: throw IllegalArgumentException("Missing 'UserId' attribute")
            val reason = event.attributes?.get("Reason")
            return DisconnectUserEvent(
                id = id,
                userId = userId,
                reason = reason,
                sendTime = event.sendTime,
                requestId = event.requestId,
                attributes = event.attributes,
            )
        }
    }
}
