/*
 * Takes log messages at three levels; the throwable passed to error defaults to null.
 */
package com.amazonaws.ivs.chat.messaging.logger

interface ChatLogger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String, throwable: Throwable? = null)
}
