/*
 * Checks ChatRoom's suspending API against a running chat service. A room built with a suspend
 * token provider connects, and a sent message comes back both as the result of awaitSendMessage
 * and as the first item of receivedMessages(). A refused send throws ChatException carrying the
 * code and the request id.
 */
package com.amazonaws.ivs.chat.messaging.coroutines

import android.os.Looper
import com.amazonaws.ivs.chat.messaging.ChatException
import com.amazonaws.ivs.chat.messaging.ChatRoom
import com.amazonaws.ivs.chat.messaging.ChatServiceStandIn
import com.amazonaws.ivs.chat.messaging.ChatToken
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRoomCoroutinesTest {
    /**
     * The service starts when the test instance is built; JUnit builds one instance per test and
     * tearDown shuts it down.
     */
    private val service = ChatServiceStandIn().apply { start(0, null) }

    @After
    fun tearDown() = service.shutdown()

    @Test
    fun sendsReceivesAndRejectsThroughCoroutines() {
        val tokenProvider: suspend () -> ChatToken = { ChatToken("alice", null, null) }
        val room = ChatRoom(service.url(), tokenProvider)
        room.connect()
        // The token provider runs on Dispatchers.Main, the paused main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The socket opens off the main thread, so the state is polled up to 500 times at 10 ms,
        // about five seconds in total.
        repeat(500) { if (room.state != ChatRoom.State.CONNECTED) Thread.sleep(10) }
        runBlocking {
            withTimeout(5_000) {
                // UNDISPATCHED starts collecting at once, up to its first suspension, so the
                // collector is waiting before the message is sent.
                val received = async(start = CoroutineStart.UNDISPATCHED) { room.receivedMessages().first() }
                // Gives other ready coroutines a turn before the send.
                yield()
                val message = room.awaitSendMessage(SendMessageRequest("hi"))
                // Content and sender are compared in one assertion by pairing them.
                assertEquals("hi" to "alice", message.content to message.sender.userId)
                assertEquals(message, received.await())

                val refused = SendMessageRequest("")
                try {
                    room.awaitSendMessage(refused)
                    fail("an empty message is refused")
                } catch (e: ChatException) {
                    // The exception carries the service's 400 code and the id of the refused
                    // request.
                    assertEquals(400 to refused.requestId, e.code to e.requestId)
                }
            }
        }
        room.disconnect()
    }
}
