package com.amazonaws.ivs.chat.messaging

/**
 * Handed to the token provider, which answers exactly one of the two.
 */
interface ChatTokenCallback {
    fun onSuccess(token: ChatToken)
    fun onFailure(throwable: Throwable)
}
