/*
 * Tags a received chat item as a message, an event or an error.
 */
package com.amazonaws.ivs.chat.messaging.entities

data class ChatEntity(val type: Type) {

    enum class Type { MESSAGE, EVENT, ERROR }
}
