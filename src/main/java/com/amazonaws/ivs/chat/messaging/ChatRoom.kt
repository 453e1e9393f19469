/*
 * Runs one chat connection over a WebSocket, moving from a fetched token to an open socket, then
 * sending requests and dispatching what the server pushes back. connect() and reconnectIfNeeded()
 * call requestToken(), whose callback hands the token to initWebSocket(), and socketListener then
 * drives every later state change and decodes each incoming frame. Outgoing requests are
 * serialized, sent and stored in pendingRequests under their requestId. Incoming messages, events
 * and errors remove the matching entry and fire its onConfirmed or onRejected callback. Mutable
 * state is guarded by the room's monitor, and disconnectReason together with isRefreshingToken
 * decides whether a closed or failed socket leads to another token request, bounded by
 * maxReconnectAttempts.
 */
package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatEntity
import com.amazonaws.ivs.chat.messaging.entities.ChatError
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.logger.ChatLogLevel
import com.amazonaws.ivs.chat.messaging.logger.ChatLogger
import com.amazonaws.ivs.chat.messaging.logger.SystemLogger
import com.amazonaws.ivs.chat.messaging.parser.JsonParser
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import com.amazonaws.ivs.chat.messaging.utils.enableAssertions
import com.amazonaws.ivs.chat.messaging.utils.makeWebSocketUrl
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The [ChatRoom] is a WebSocket connection that supports receiving messages and events, sending messages,
 * deleting messages and disconnecting users. The [ChatRoom] reconnects with a new token when the token expires.
 */
class ChatRoom @JvmOverloads constructor(
    /**
     * The region or URL used to create the websocket URL.
     */
    regionOrUrl: String,

    /**
     * The callback used to fetch the token required to establish the connection to [ChatRoom]. If the fetch fails then
     * a reconnect is attempted while reconnect attempts remain.
     */
    private val tokenProvider: (callback: ChatTokenCallback) -> Unit,

    /**
     * The max number of attempts to reconnect to [ChatRoom] before it gives up. The reconnect attempts counter will be reset
     * when the connection is successfully open.
     */
    private val maxReconnectAttempts: Int = 3,

    /**
     * A unique id for this [ChatRoom], used in log output.
     */
    val id: String = UUID.randomUUID().toString()

    ) {
    /**
     * An enum describing the connection state.
     */
    enum class State {
        /**
         * CONNECTING is set when a token is requested and CONNECTED only in socketListener.onOpen;
         * a failure or close either returns to DISCONNECTED or re-enters CONNECTING through
         * reconnectIfNeeded().
         */
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * The optional listener notified of state changes, messages and events.
     */
    var listener: ChatRoomListener? = null

    /**
     * These lambdas are invoked right after the matching listener callback, on the same thread
     * that delivered the socket frame or state change.
     */
    internal var receiveMessageListener: ((ChatMessage) -> Unit)? = null
    internal var receiveEventListener: ((ChatEvent) -> Unit)? = null
    internal var deleteMessageListener: ((DeleteMessageEvent) -> Unit)? = null
    internal var disconnectUserListener: ((DisconnectUserEvent) -> Unit)? = null
    internal var stateChangeListener: ((State) -> Unit)? = null

    /**
     * Cancelled only by disconnect(); nothing here launches work in it.
     */
    internal var scope: CoroutineScope? = null

    /**
     * Keyed by requestId; an entry is added right after its frame is sent and removed when a reply
     * with that id arrives. It is cleared on disconnect, socket failure and socket close, so
     * callbacks of cleared requests never fire. A second request with the same id replaces the
     * first holder.
     */
    private val pendingRequests = mutableMapOf<String, RequestHolder>()
    private var token: ChatToken? = null
    private var socket: WebSocket? = null

    /**
     * Reset to SERVER_DISCONNECT by connect() and by onOpen (unless the client disconnected), set
     * to CLIENT_DISCONNECT by disconnect(), FETCH_TOKEN_ERROR by a token failure and SOCKET_ERROR
     * by a socket failure; its value at the time of the change is passed to onDisconnected.
     */
    private var disconnectReason: DisconnectReason = DisconnectReason.SERVER_DISCONNECT

    private var currentState: State = State.DISCONNECTED
    /**
     * Counts consecutive reconnects; connect() and onOpen reset it to zero.
     */
    private var reconnectAttemptCount: Int = 0
    /**
     * Set when the server reports error code 401, so that the close that follows triggers a new
     * token request instead of ending the session.
     */
    private var isRefreshingToken = false
    /**
     * Derived once from regionOrUrl at construction and reused for every reconnect.
     */
    private var socketUrl: String = makeWebSocketUrl(regionOrUrl)

    /**
     * A log line is written when logLevel is at or below the line's level, so DEBUG lets debug,
     * info and error lines through.
     */
    var logger: ChatLogger = SystemLogger()
    var logLevel: ChatLogLevel = ChatLogLevel.DEBUG

    /**
     * The state of the connection.
     */
    val state : State get() = currentState

    /**
     * Connects to the room: requests a token and opens the WebSocket with it. Throws if the room is not disconnected.
     */
    fun connect() {
        // The state check and the reset happen under the lock, so two concurrent connect() calls
        // cannot both start a token request.
        synchronized(this) {
            if (currentState != State.DISCONNECTED) {
                logError("State must be ${State.DISCONNECTED} but is ${currentState}")
                throw IllegalStateException("State must be ${State.DISCONNECTED} but is ${currentState}")
            }
            // Clears values left by an earlier session so they do not steer the new session's
            // reconnect decisions.
            isRefreshingToken = false
            disconnectReason = DisconnectReason.SERVER_DISCONNECT
            reconnectAttemptCount = 0
            requestToken()
        }
    }

    /**
     * Disconnects the WebSocket. You must call this method when you want to disconnect from the websocket. Calling disconnect
     * sets the [disconnectReason] client disconnect. This will be communicated to the listener in the [ChatRoomListener.onDisconnected]
     * callback.
     */
    fun disconnect() {
        // This check only logs; disconnect() proceeds in any state, so calling it while CONNECTING
        // marks CLIENT_DISCONNECT and a token that arrives later opens no socket.
        if (currentState != State.CONNECTED) {
            logError("Is not connected")
        }
        synchronized(this) {
            // Set before closing the socket so the onClosing or onFailure callbacks that follow
            // see CLIENT_DISCONNECT and do not reconnect.
            disconnectReason = DisconnectReason.CLIENT_DISCONNECT
            pendingRequests.clear()
            socket?.close(1000, null)
            scope?.cancel("User called disconnect()")
            setState(State.DISCONNECTED)
        }
    }

    /**
     * Sends a message to the [ChatRoom]. Throws if the room is not connected.
     */
    @JvmOverloads
    fun sendMessage(
        request: SendMessageRequest,
        callback: RequestCallback<SendMessageRequest, ChatMessage>? = null
    ) {
        // Serialization runs before the lock and the state check, so an unserializable request
        // throws IllegalArgumentException even when disconnected.
        val json = try {
            JsonParser.toJson(request)
        } catch (e: Exception) {
            logError("Did fail to serialize send message request to JSON: $request", e)
            throw IllegalArgumentException("Request serialization failed", e)
        }

        synchronized(this) {
            if (currentState == State.CONNECTED) {
                // Sending and recording the pending entry share one lock; the reply handlers take
                // the same lock to remove entries, so a reply cannot be looked up before its entry
                // is stored.
                socket?.send(json)
                pendingRequests[request.requestId] = RequestHolder.SendMessage(request, callback)
            } else {
                logError("Is not connected")
                throw IllegalStateException("Room is not connected")
            }
        }
        logInfo("Did submit send message request: $json")
    }

    /**
     * Deletes a message. Throws if the room is not connected.
     */
    @JvmOverloads
    fun deleteMessage(
        request: DeleteMessageRequest,
        callback: RequestCallback<DeleteMessageRequest, DeleteMessageEvent>? = null
    ) {
        // Same send pattern as sendMessage: serialize, then send and record under the lock only
        // when CONNECTED.
        val json = try {
            JsonParser.toJson(request)
        } catch (e: Exception) {
            logError("Did fail to serialize delete message request to JSON: $request", e)
            throw IllegalArgumentException("Serialization failed: ${e}")
        }

        synchronized(this) {
            if (currentState == State.CONNECTED) {
                socket?.send(json)
                pendingRequests[request.requestId] = RequestHolder.DeleteMessage(request, callback)
            } else {
                logError("Is not connected")
                throw IllegalStateException("Room is not connected")
            }
        }
        logInfo("Did submit delete message request: $json")

    }

    /**
     * Disconnects a user from the [ChatRoom]. Throws if the room is not connected.
     */
    @JvmOverloads
    fun disconnectUser(
        request: DisconnectUserRequest,
        callback: RequestCallback<DisconnectUserRequest, DisconnectUserEvent>? = null
    ) {
        // Same send pattern as sendMessage, stored as a DisconnectUser holder so only a
        // disconnect-user event or an error can resolve it.
        val json = try {
            JsonParser.toJson(request)
        } catch (e: Exception) {
            logError("Did fail to serialize disconnect user request to JSON: $request", null)
            throw IllegalArgumentException("Serialization failed: $e", e)
        }

        synchronized(this) {
            if (currentState == State.CONNECTED) {
                socket?.send(json)
                pendingRequests[request.requestId] = RequestHolder.DisconnectUser(request, callback)
            } else {
                logError("Is not connected")
                throw IllegalStateException("Room is not connected")
            }
        }
        logInfo("Did submit disconnect user request $json")
    }

    /**
     * The state is swapped under the lock and listeners are notified afterwards; a repeated state
     * returns early, so for example a second DISCONNECTED after disconnect() produces no second
     * onDisconnected.
     */
    private fun setState(newState: State) {
        val oldState = synchronized(this) {
            val oldState = currentState
            if (newState == oldState) {
                return
            }

            currentState = newState
            logInfo("Changed state: $oldState -> $newState")
            oldState
        }

        // When reached from connect(), onOpen or reconnectIfNeeded(), the caller still holds the
        // room's lock, so listener code runs while it is held.
        listener?.run {
            when (newState) {
                State.CONNECTING -> {
                    logDebug("Calling onConnecting")
                    onConnecting(this@ChatRoom)
                }
                State.CONNECTED -> {
                    logDebug("Calling onConnected")
                    onConnected(this@ChatRoom)
                }
                State.DISCONNECTED -> {
                    logDebug("Calling onDisconnected")
                    onDisconnected(this@ChatRoom, disconnectReason)
                }
            }
        }
        stateChangeListener?.invoke(newState)
    }

    /**
     * Sets the state to connecting and asks the token provider for a token; the WebSocket is opened once the token
     * arrives. Must be called while holding the lock on this room.
     */
    private fun requestToken() {
        // The lock check is enforced only when enableAssertions is on.
        if (enableAssertions && !Thread.holdsLock(this)) {
            throw AssertionError("Thread ${Thread.currentThread().name} needs to hold lock on ${this}")
        }

        // CONNECTING is announced before the provider is called, so listeners see it even when the
        // provider answers on the same thread.
        setState(State.CONNECTING)
        logDebug("Requesting token")

        try {
            // The provider may answer on any thread; each callback takes the room's lock itself.
            tokenProvider(object: ChatTokenCallback {
                override fun onSuccess(token: ChatToken) {
                    logDebug("Did receive token: $token")
                    synchronized(this@ChatRoom) {
                        // A token that arrives after disconnect() opens no socket.
                        if (disconnectReason == DisconnectReason.CLIENT_DISCONNECT) {
                            return@synchronized
                        }
                        this@ChatRoom.token = token
                        initWebSocket(token.token)
                    }
                }

                override fun onFailure(throwable: Throwable) {
                    logError("Did receive error while fetching token", throwable)
                    synchronized(this@ChatRoom) {
                        // With the default maxReconnectAttempts of 3, three consecutive token
                        // failures each trigger a retry, and the fourth sets DISCONNECTED.
                        disconnectReason = DisconnectReason.FETCH_TOKEN_ERROR
                        reconnectIfNeeded()
                    }
                }
            })
        } catch (e: Exception) {
            // An exception thrown synchronously by the provider is logged and rethrown to whoever
            // called requestToken(), such as connect().
            logError("Did catch exception while fetching token", e)
            throw e
        }
    }

    private fun initWebSocket(
        token: String
    ) {
        if (enableAssertions && !Thread.holdsLock(this)) {
            throw AssertionError("Thread ${Thread.currentThread().name} needs to hold lock on ${this}")
        }
        try {
            logDebug("Connecting to web socket $socketUrl")
            val request = Request.Builder()
                .url(socketUrl)
                .addHeader("sec-websocket-protocol", token)
                .build()

            // Opening is asynchronous; success or failure arrives later through socketListener.
            socket = httpClient.newWebSocket(request, socketListener)
        } catch (e: Exception) {
            // An exception while building or starting the request goes straight to DISCONNECTED
            // without a reconnect attempt.
            logError("Connection to socket failed $socketUrl", e)
            setState(State.DISCONNECTED)
        }
    }

    /**
     * Receives socket callbacks: onOpen completes a connection, onFailure and onClosing drop the
     * socket, token and pending requests and then let reconnectIfNeeded() decide, and onMessage
     * routes each text frame by its type field.
     */
    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@ChatRoom) {
                setState(State.CONNECTED)
                reconnectAttemptCount = 0
                // The new socket ends a token refresh or a socket-error outage, so a later server
                // close does not reconnect.
                isRefreshingToken = false
                if (disconnectReason != DisconnectReason.CLIENT_DISCONNECT) {
                    disconnectReason = DisconnectReason.SERVER_DISCONNECT
                }
            }
            logInfo("Connected")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@ChatRoom) {
                socket = null
                token = null
                pendingRequests.clear()
                // A socket error allows a reconnect attempt, within maxReconnectAttempts, unless the
                // client asked to disconnect.
                if (disconnectReason != DisconnectReason.CLIENT_DISCONNECT) {
                    disconnectReason = DisconnectReason.SOCKET_ERROR
                }
                logError("Socket failure: $response", t)
                reconnectIfNeeded()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@ChatRoom) {
                socket = null
                token = null
                pendingRequests.clear()
                logInfo("Did receive socket onClosing event: disconnect reason $disconnectReason, socket code $code, socket reason: $reason" )
                // Answers the server's close with the normal close code so the closing handshake
                // completes.
                webSocket.close(1000, null)
                // Here disconnectReason is left as it was, so a plain server close ends in
                // DISCONNECTED unless a 401 refresh set isRefreshingToken.
                reconnectIfNeeded()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                // Each frame is decoded twice: once as ChatEntity to read its type, then again as
                // the concrete class in the chosen handler; a frame of any other type is dropped.
                when (JsonParser.fromJson(text, ChatEntity::class.java).type) {
                    ChatEntity.Type.MESSAGE -> receiveMessageJson(text)
                    ChatEntity.Type.EVENT -> receiveEventJson(text)
                    ChatEntity.Type.ERROR -> receiveErrorJson(text)
                    else -> { /* no-op */ }
                }
            } catch (e: Exception) {
                logError("Did fail to decode received JSON: $text", e)
            }
        }

        private fun receiveMessageJson(json: String) {
            val message = try {
                JsonParser.fromJson(json, ChatMessage::class.java)
            } catch (e: Exception) {
                logError("Did fail to decode received message from JSON: $json", e)
                return
            }
            logInfo("Did receive message: $json")

            listener?.run {
                logDebug("Calling onMessageReceived $message")
                onMessageReceived(this@ChatRoom, message)
            }
            // Listeners get every message first; only a message whose requestId matches a pending
            // SendMessage entry then fires onConfirmed, and the string template turns a null id
            // into the text null before the lookup.
            receiveMessageListener?.invoke(message)

            (synchronized(this@ChatRoom) { pendingRequests.remove("${message.requestId}") } as? RequestHolder.SendMessage)?.let { holder ->
                logDebug("Calling sendMessage onConfirmed callback $message")
                holder.callback?.onConfirmed(holder.request, message)
            }
        }

        private fun receiveEventJson(json: String) {
            val event = try {
                JsonParser.fromJson(json, ChatEvent::class.java)
            } catch (e: Exception) {
                logError("Did fail to decode received event from JSON: $json", e)
                return
            }
            logInfo("Did receive event: $json")

            // Delete and disconnect events are converted to their own classes and may confirm a
            // pending request; all other event names go only to the generic event callbacks.
            when (event.eventName) {
                DeleteMessageEvent.NAME -> {
                    val deleteMessageEvent = DeleteMessageEvent.from(event)
                    listener?.run {
                        logDebug("Calling onMessageDeleted $deleteMessageEvent")
                        onMessageDeleted(this@ChatRoom, deleteMessageEvent)
                    }
                    deleteMessageListener?.invoke(deleteMessageEvent)

                    // The entry is removed before its kind is checked, so an entry of another kind
                    // with the same id is dropped without a callback.
                    val request = synchronized(this@ChatRoom) { pendingRequests.remove(event.requestId) }

                    if (request is RequestHolder.DeleteMessage) {
                        logDebug("Calling deleteMessage onConfirmed callback $deleteMessageEvent")
                        request.callback?.onConfirmed(request.request, deleteMessageEvent)
                    }
                }
                DisconnectUserEvent.NAME -> {
                    val disconnectUserEvent = DisconnectUserEvent.from(event)
                    listener?.run {
                        logDebug("Calling onUserDisconnected $disconnectUserEvent")
                        onUserDisconnected(this@ChatRoom, disconnectUserEvent)
                    }
                    disconnectUserListener?.invoke(disconnectUserEvent)

                    val request = synchronized(this@ChatRoom) { pendingRequests.remove(event.requestId) }

                    if (request is RequestHolder.DisconnectUser) {
                        logDebug("Calling disconnectUser onConfirmed callback $disconnectUserEvent")
                        request.callback?.onConfirmed(request.request, disconnectUserEvent)
                    }
                }
                else -> {
                    listener?.run {
                        logDebug("Calling onEventReceived $event")
                        onEventReceived(this@ChatRoom, event)
                    }
                    receiveEventListener?.invoke(event)
                }
            }
        }

        private fun receiveErrorJson(json: String) {
            val error = try {
                JsonParser.fromJson(json, ChatError::class.java)
            } catch (e: Exception) {
                logError("Did fail to decode received error from JSON: $json", e)
                return
            }
            logError("Did receive error: $json", null)
            // A 401 sets the refresh flag and closes the socket; the server's close then reaches
            // onClosing, where reconnectIfNeeded() requests a fresh token.
            val isTokenExpired = error.errorCode == 401
            if (isTokenExpired) {
                isRefreshingToken = true
                socket?.close(1000, "Refreshing token")
                logDebug("Received token expiration error $error. Reconnecting socket.")
            }

            // Errors are matched to pending requests by requestId, and the holder's kind picks
            // which onRejected callback runs.
            val holder = synchronized(this@ChatRoom) { pendingRequests.remove("${error.requestId}") }
            if (holder is RequestHolder.SendMessage) {
                logDebug("Calling sendMessage onRejected callback ${holder.request} $error")
                holder.callback?.onRejected(holder.request, error)
            } else if (holder is RequestHolder.DeleteMessage) {
                logDebug("Calling deleteMessage onRejected callback ${holder.request} $error")
                holder.callback?.onRejected(holder.request, error)
            } else if (holder is RequestHolder.DisconnectUser) {
                logDebug("Calling disconnectUser onRejected callback ${holder.request} $error")
                holder.callback?.onRejected(holder.request, error)
            } else if (!isTokenExpired) {
                logError("Received error without matching request $error", null)
            }
        }
    }

    @Synchronized
    private fun reconnectIfNeeded() {
        // Cases: CLIENT_DISCONNECT never reconnects; SERVER_DISCONNECT reconnects only while
        // isRefreshingToken is true; FETCH_TOKEN_ERROR and SOCKET_ERROR always try to reconnect.
        val serverDisconnect = !isRefreshingToken && disconnectReason == DisconnectReason.SERVER_DISCONNECT
        // If the user called disconnect then there is no need to refresh the token
        if (disconnectReason != DisconnectReason.CLIENT_DISCONNECT && !serverDisconnect) {
            // With maxReconnectAttempts of 3, the counter reaches 1, 2 and 3 on three retries, and
            // a fourth request ends in DISCONNECTED; a value of 0 gives no retries at all.
            if (reconnectAttemptCount < maxReconnectAttempts) {
                reconnectAttemptCount += 1

                logInfo("Attempting re-connection $reconnectAttemptCount")
                // @Synchronized holds the lock that requestToken() requires.
                requestToken()
            } else {
                logInfo("The max reconnect limit has been reached")
                setState(State.DISCONNECTED)
            }
        } else {
            logInfo("Reconnect not needed: disconnect reason $disconnectReason")
            setState(State.DISCONNECTED)
        }
    }

    internal fun logDebug(message: String) {
        // The current state is included in every line, read without the lock.
        if (logLevel <= ChatLogLevel.DEBUG) {
            logger.debug("Room $id ($currentState) $message")
        }
    }

    internal fun logInfo(message: String) {
        if (logLevel <= ChatLogLevel.INFO) {
            logger.info("Room $id ($currentState) $message")
        }
    }

    internal fun logError(message: String, t: Throwable? = null) {
        if (logLevel <= ChatLogLevel.ERROR) {
            logger.error("Room $id ($currentState) $message", t)
        }
    }
}
