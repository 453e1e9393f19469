/*
 * User id with optional string attributes, which are null by default.
 */
package com.amazonaws.ivs.chat.messaging.entities

data class ChatUser(
    val userId: String,
    val attributes: Map<String, String>? = null
)
