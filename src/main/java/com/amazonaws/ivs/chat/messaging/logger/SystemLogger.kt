/*
 * Writes ChatLogger output to Android Log under one tag, prefixing each level with a colored
 * emoji; error also forwards the optional throwable.
 */
package com.amazonaws.ivs.chat.messaging.logger

import android.util.Log

class SystemLogger(private val tag: String = "IVSChat") : ChatLogger {
    override fun debug(message: String) {
        Log.d(tag, "🟤 $message")
    }

    override fun info(message: String) {
        Log.i(tag, "🟢 $message")
    }
    override fun error(message: String, throwable: Throwable?) {
        Log.e(tag, "🔴 $message", throwable)
    }
}
