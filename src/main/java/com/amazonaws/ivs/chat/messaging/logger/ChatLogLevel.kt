package com.amazonaws.ivs.chat.messaging.logger

/**
 * Ordered from the most to the least verbose: a room logs the levels at or after its own.
 */
enum class ChatLogLevel {
    DEBUG, INFO, ERROR
}
