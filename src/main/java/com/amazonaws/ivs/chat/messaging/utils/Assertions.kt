package com.amazonaws.ivs.chat.messaging.utils

/**
 * Turns on the room's lock checks; off in release builds.
 */
var enableAssertions = false
