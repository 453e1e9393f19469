/*
 * Error details with id, numeric code, message text and an optional request id.
 */
package com.amazonaws.ivs.chat.messaging.entities

data class ChatError(
    val id: String,
    val errorCode: Int,
    val errorMessage: String,
    val requestId: String?
)
