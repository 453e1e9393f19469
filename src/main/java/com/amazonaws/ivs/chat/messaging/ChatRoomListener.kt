/*
 * Declares the callbacks a chat room makes while it is connecting, once it is connected, and when
 * it disconnects with a reason. It also declares the callbacks for received messages, events,
 * message deletions and user disconnections. None has a default body, so an implementer must
 * define all seven.
 */
package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent

/**
 * Receives the [ChatRoom]'s state changes, messages and events.
 */
interface ChatRoomListener {
    fun onConnecting(room: ChatRoom)
    fun onConnected(room: ChatRoom)
    fun onDisconnected(room: ChatRoom, reason: DisconnectReason)
    fun onMessageReceived(room: ChatRoom, message: ChatMessage)
    fun onEventReceived(room: ChatRoom, event: ChatEvent)
    fun onMessageDeleted(room: ChatRoom, event: DeleteMessageEvent)
    fun onUserDisconnected(room: ChatRoom, event: DisconnectUserEvent)
}
