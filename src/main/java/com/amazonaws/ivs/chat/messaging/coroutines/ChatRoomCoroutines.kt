package com.amazonaws.ivs.chat.messaging.coroutines

import com.amazonaws.ivs.chat.messaging.ChatException
import com.amazonaws.ivs.chat.messaging.ChatRoom
import com.amazonaws.ivs.chat.messaging.ChatToken
import com.amazonaws.ivs.chat.messaging.ChatTokenCallback
import com.amazonaws.ivs.chat.messaging.RequestCallback
import com.amazonaws.ivs.chat.messaging.entities.ChatError
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Convenience factory method for creating the [ChatRoom] with Kotlin coroutines
 *
 * @param regionOrUrl chat service region as lowercase string or WebSocket URL
 * @param tokenProvider suspend function that provides a ChatToken when needed; a thrown
 * exception is reported as a token failure
 * @param [maxReconnectAttempts] the number of times the ChatRoom will attempt to reconnect.
 * default - 3
 * @param id (optional) identifier of the ChatRoom instance, a random UUID by default
 */
fun ChatRoom(
    regionOrUrl: String,
    tokenProvider: suspend () -> ChatToken,
    maxReconnectAttempts: Int = 3,
    id: String = UUID.randomUUID().toString(),
): ChatRoom {
    // Main dispatcher, so tokenProvider runs on the main thread. The Job parents every token
    // request launched below, so cancelling this scope cancels any request still waiting.
    val scope = CoroutineScope(Dispatchers.Main + Job())
    // Bridges the suspending token provider to the callback-based token API
    val wrapper: (ChatTokenCallback) -> Unit =
        { callback ->
            scope.launch {
                try {
                    callback.onSuccess(tokenProvider.invoke())
                } catch (e: Throwable) {
                    callback.onFailure(e)
                }
            }
        }
    return ChatRoom(regionOrUrl, wrapper, maxReconnectAttempts, id).also {
        // Stored on the room, so the launched token requests share the room's scope.
        it.scope = scope
    }
}

/**
 * Convenience method for sending the message.
 *
 * @param request A [SendMessageRequest] with information about new message
 *
 * @return the confirmed [ChatMessage]
 * @throws [ChatException] if the message was rejected
 */
suspend fun ChatRoom.awaitSendMessage(request: SendMessageRequest) =
    suspendCancellableCoroutine<ChatMessage> { continuation ->
        sendMessage(request, object : RequestCallback<SendMessageRequest, ChatMessage> {
            // The callback must fire at most once; resuming a continuation twice throws
            // IllegalStateException. If the caller was cancelled first, this resume is ignored and
            // the sent request is not withdrawn.
            override fun onConfirmed(request: SendMessageRequest, response: ChatMessage) {
                continuation.resume(response)
            }

            // The rejection surfaces as a ChatException thrown from the await call.
            override fun onRejected(request: SendMessageRequest, error: ChatError) {
                continuation.resumeWithException(ChatException(error))
            }
        })
    }

/**
 * Convenience method for deleting the message.
 *
 * @param request A [DeleteMessageRequest] with information about deleted message
 *
 * @return the confirmed [DeleteMessageEvent]
 * @throws [ChatException] if the request was rejected
 */
suspend fun ChatRoom.awaitDeleteMessage(request: DeleteMessageRequest) =
    suspendCancellableCoroutine<DeleteMessageEvent> { continuation ->
        deleteMessage(request, object : RequestCallback<DeleteMessageRequest, DeleteMessageEvent> {
            override fun onConfirmed(request: DeleteMessageRequest, response: DeleteMessageEvent) {
                continuation.resume(response)
            }

            override fun onRejected(request: DeleteMessageRequest, error: ChatError) {
                continuation.resumeWithException(ChatException(error))
            }
        })
    }

/**
 * Convenience method for disconnecting the user.
 *
 * @param request A [DisconnectUserRequest] with information about user
 *
 * @return the confirmed [DisconnectUserEvent]
 * @throws [ChatException] if the request was rejected
 */
suspend fun ChatRoom.awaitDisconnectUser(request: DisconnectUserRequest) =
    suspendCancellableCoroutine<DisconnectUserEvent> { continuation ->
        disconnectUser(request, object : RequestCallback<DisconnectUserRequest, DisconnectUserEvent> {
            override fun onConfirmed(request: DisconnectUserRequest, response: DisconnectUserEvent) {
                continuation.resume(response)
            }

            override fun onRejected(request: DisconnectUserRequest, error: ChatError) {
                continuation.resumeWithException(ChatException(error))
            }
        })
    }

/**
 * Convenience method for listening to the [ChatRoom.State] changes.
 *
 * @return [Flow] with states; the listener is removed when the collection is cancelled
 */
fun ChatRoom.stateChanges(): Flow<ChatRoom.State> = callbackFlow {
    // The room holds a single listener, so only one collector at a time gets states. A second
    // collector replaces this listener, and whichever closes first clears it for both.
    stateChangeListener = { state ->
        val result = trySend(state)
        if (result.isFailure) {
            // trySend never blocks the callback thread. It fails when the default buffer of 64 is
            // full or the flow is closed, and that state is dropped, not retried.
            logError("Did fail to send state to stateChanges flow: $state", result.exceptionOrNull())
        }
    }
    // Keeps the flow open until the collector is cancelled. Without awaitClose, callbackFlow
    // throws IllegalStateException when the block returns.
    awaitClose { stateChangeListener = null }
}

/**
 * Convenience method for listening to new [ChatMessage]s.
 *
 * @return [Flow] with new messages; the listener is removed when the collection is cancelled
 */
fun ChatRoom.receivedMessages(): Flow<ChatMessage> = callbackFlow {
    // One listener slot, as in stateChanges: concurrent collectors replace each other.
    receiveMessageListener = { message ->
        logDebug("Sending message to receivedMessages flow $message")
        val result = trySend(message)
        if (result.isFailure) {
            // The message is dropped when the buffer is full or the flow is closed.
            logError("Did fail to send message to receivedMessages flow: $message", result.exceptionOrNull())
        }
    }
    awaitClose { receiveMessageListener = null }
}

/**
 * Convenience method for listening to new [ChatEvent]s.
 *
 * @return [Flow] with new events; the listener is removed when the collection is cancelled
 */
fun ChatRoom.receivedEvents(): Flow<ChatEvent> = callbackFlow {
    // One listener slot, as in stateChanges: concurrent collectors replace each other.
    receiveEventListener = { event ->
        logDebug("Sending event to receivedEvents flow $event")
        val result = trySend(event)
        if (result.isFailure) {
            logError("Did fail to send event to receivedEvents flow: $event", result.exceptionOrNull())
        }
    }
    awaitClose { receiveEventListener = null }
}

/**
 * Convenience method for listening to new [DeleteMessageEvent]s.
 *
 * @return [Flow] with new events; the listener is removed when the collection is cancelled
 */
fun ChatRoom.deletedMessages(): Flow<DeleteMessageEvent> = callbackFlow {
    // One listener slot, as in stateChanges: concurrent collectors replace each other.
    deleteMessageListener = { event ->
        logDebug("Sending delete message event to deletedMessages flow $event")
        val result = trySend(event)
        if (result.isFailure) {
            logError("Did fail to send delete message event to deletedMessages flow: $event", result.exceptionOrNull())
        }
    }
    awaitClose { deleteMessageListener = null }
}

/**
 * Convenience method for listening to new [DisconnectUserEvent]s.
 *
 * @return [Flow] with new events; the listener is removed when the collection is cancelled
 */
fun ChatRoom.disconnectedUsers(): Flow<DisconnectUserEvent> = callbackFlow {
    // One listener slot, as in stateChanges: concurrent collectors replace each other.
    disconnectUserListener = { event ->
        logDebug("Sending disconnect user event to disconnectedUsers flow $event")
        val result = trySend(event)
        if (result.isFailure) {
            logError("Did fail to send disconnect user event to disconnectedUsers flow: $event", result.exceptionOrNull())
        }
    }
    awaitClose { disconnectUserListener = null }
}
