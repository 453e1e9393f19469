/*
 * Pairs each request with an optional callback whose type parameters fix which response type
 * confirms it.
 */
package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest

/**
 * Being sealed, a when over the three subclasses can be exhaustive without an else branch.
 */
internal sealed class RequestHolder {

    /**
     * A send is confirmed with the resulting ChatMessage, as the callback's response type sets.
     */
    class SendMessage(val request: SendMessageRequest, val callback: RequestCallback<SendMessageRequest, ChatMessage>?) : RequestHolder()
    class DeleteMessage(val request: DeleteMessageRequest, val callback: RequestCallback<DeleteMessageRequest, DeleteMessageEvent>?) : RequestHolder()
    class DisconnectUser(val request: DisconnectUserRequest, val callback: RequestCallback<DisconnectUserRequest, DisconnectUserEvent>?) : RequestHolder()
}
