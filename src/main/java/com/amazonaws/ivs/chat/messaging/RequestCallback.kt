package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatError

/**
 * Both methods default to no-ops, so implementers override only the outcomes they need.
 */
interface RequestCallback<Request : Any, Response : Any> {

    /**
     * Called when the [request] was confirmed and [response] is available.
     */
    fun onConfirmed(request: Request, response: Response) {}

    /**
     * Called when the [request] was rejected with [error].
     */
    fun onRejected(request: Request, error: ChatError) {}
}
