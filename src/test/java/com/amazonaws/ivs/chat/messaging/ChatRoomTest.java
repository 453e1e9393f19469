/*
 * Drives ChatRoom against a chat service started fresh before each test and shut down after it.
 * Room listeners and request callbacks write "kind:value" strings into blocking queues, and next()
 * waits for each entry, so tests read events in the order the room delivered them. The service
 * offers queues of the users whose sockets opened and closed, plus the raw frames it received, so
 * client and server views can be lined up. Token fetches are counted to show when a reconnect
 * fetched a new token and when a disconnect was final.
 */
package com.amazonaws.ivs.chat.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ivs.chat.messaging.entities.ChatError;
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent;
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage;
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent;
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent;
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest;
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest;
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest;
import com.amazonaws.ivs.chat.messaging.utils.UrlKt;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatRoomTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own service and its own queues.
     */
    private final ChatServiceStandIn service = new ChatServiceStandIn();
    // What the listeners and callbacks saw, as "kind:value", in order.
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * Counts every token fetch by every room in the test; the count also supplies each token's
     * numeric suffix.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        service.start(0, null);
    }

    @After
    public void tearDown() throws Exception {
        service.shutdown();
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after five seconds with nothing queued, so an assertEquals on it fails
        // instead of hanging.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    // Hands out "<user>.<n>" tokens, a fresh one on every fetch.
    private ChatRoom room(String user, BlockingQueue<String> events) {
        // The provider answers at once through the callback; the null it returns is the lambda's
        // own result, not a token.
        ChatRoom room = new ChatRoom(service.url(), callback -> {
            // Alice's first fetch yields "alice.1", and the service reports her socket in opened
            // and closed as "alice".
            callback.onSuccess(new ChatToken(user + "." + fetches.incrementAndGet(), null, null));
            return null;
        });
        // The listener is attached before connect(), so the connecting event cannot be missed.
        room.setListener(recorder(events));
        return room;
    }

    private static ChatRoomListener recorder(BlockingQueue<String> events) {
        return new ChatRoomListener() {
            public void onConnecting(ChatRoom r) { events.add("connecting"); }
            public void onConnected(ChatRoom r) { events.add("connected"); }
            public void onDisconnected(ChatRoom r, DisconnectReason reason) { events.add("disconnected:" + reason); }
            public void onMessageReceived(ChatRoom r, ChatMessage m) { events.add("message:" + m.getContent()); }
            public void onEventReceived(ChatRoom r, ChatEvent e) { events.add("event:" + e.getEventName() + e.getAttributes()); }
            public void onMessageDeleted(ChatRoom r, DeleteMessageEvent e) { events.add("deleted:" + e.getMessageId()); }
            public void onUserDisconnected(ChatRoom r, DisconnectUserEvent e) { events.add("userDisconnected:" + e.getUserId()); }
        };
    }

    /**
     * A room is only handed out after both listener events and the service's own open, so later
     * frames are not raced.
     */
    private ChatRoom connected(String user, BlockingQueue<String> events) throws InterruptedException {
        ChatRoom room = room(user, events);
        room.connect();
        assertEquals("connecting", next(events));
        assertEquals("connected", next(events));
        // The service may see the socket open just after the room does.
        assertEquals(user, next(service.opened));
        return room;
    }

    /**
     * Generic so one helper serves send, delete and disconnect-user requests; a confirmation
     * records the response's toString.
     */
    private <Q, R> RequestCallback<Q, R> callback() {
        return new RequestCallback<Q, R>() {
            public void onConfirmed(Q request, R response) { seen.add("confirmed:" + response); }
            // A rejection records the code and the request id, so a test can match it to the
            // request it sent.
            public void onRejected(Q request, ChatError error) { seen.add("rejected:" + error.getErrorCode() + ":" + error.getRequestId()); }
        };
    }

    @Test
    public void connectsSendsAndDisconnects() throws Exception {
        ChatRoom room = connected("alice", seen);
        SendMessageRequest request = new SendMessageRequest("hello", Map.of("k", "v"));
        room.sendMessage(request, callback());
        // The sender's own message reaches its listener before the send is confirmed.
        assertEquals("message:hello", next(seen));
        String confirmed = next(seen);
        // The confirmed response carries the content, the sender, the request id and the
        // attributes map.
        assertTrue(confirmed.contains("content=hello") && confirmed.contains("userId=alice")
                && confirmed.contains("requestId=" + request.getRequestId()) && confirmed.contains("{k=v}"));
        // The frame the service received names the SEND_MESSAGE action.
        assertTrue(next(service.received).contains("\"Action\":\"SEND_MESSAGE\""));

        room.disconnect();
        assertEquals("disconnected:CLIENT_DISCONNECT", next(seen));
        assertEquals("alice", next(service.closed));
        // No event in the next 300 ms means no reconnect followed the client's disconnect.
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        // Only one token fetch happened, so the disconnect did not trigger a new fetch.
        assertEquals(1, fetches.get());
        assertEquals(ChatRoom.State.DISCONNECTED, room.getState());
    }

    @Test
    public void deleteAndDisconnectUserAreConfirmed() throws Exception {
        BlockingQueue<String> bobSeen = new LinkedBlockingQueue<>();
        ChatRoom alice = connected("alice", seen);
        // Bob's room takes the second token fetch.
        ChatRoom bob = connected("bob", bobSeen);

        alice.deleteMessage(new DeleteMessageRequest("m1", "spam"), callback());
        assertEquals("deleted:m1", next(seen));
        // The confirmation carries a DeleteMessageEvent with the message id and reason that were
        // sent.
        assertTrue(next(seen).matches("confirmed:DeleteMessageEvent\\(.*messageId=m1, reason=spam.*"));

        alice.disconnectUser(new DisconnectUserRequest("bob", "rude"), callback());
        assertEquals("userDisconnected:bob", next(seen));
        assertTrue(next(seen).startsWith("confirmed:DisconnectUserEvent("));
        // The deletion reaches every room, so bob's queue sees it before his own removal.
        assertEquals("deleted:m1", next(bobSeen));
        // A plain close from the service ends the room without a reconnect.
        assertEquals("userDisconnected:bob", next(bobSeen));
        assertEquals("disconnected:SERVER_DISCONNECT", next(bobSeen));
        assertEquals("bob", next(service.closed));
        assertNull(bobSeen.poll(300, TimeUnit.MILLISECONDS));
        // Still two fetches, so bob's room did not try to reconnect after being removed.
        assertEquals(2, fetches.get());
        alice.disconnect();
    }

    @Test
    public void refusedRequestReachesOnRejected() throws Exception {
        ChatRoom room = connected("alice", seen);
        SendMessageRequest request = new SendMessageRequest("", null);
        room.sendMessage(request, callback());
        // An empty message is refused with code 400, and the rejection echoes the request's id.
        assertEquals("rejected:400:" + request.getRequestId(), next(seen));
        room.disconnect();
    }

    @Test
    public void customEventReachesBothListeners() throws Exception {
        ChatRoom room = connected("alice", seen);
        // An internal listener is set beside the public one; both are fed the same event.
        room.setReceiveEventListener$ivs_chat_messaging_release(event -> {
            seen.add("internal:" + event.getEventName());
            return null;
        });
        service.sendEvent("app:GIFT", Map.of("from", "bob"));
        // The public listener receives the event first, then the internal one.
        assertEquals("event:app:GIFT{from=bob}", next(seen));
        assertEquals("internal:app:GIFT", next(seen));
        room.disconnect();
    }

    @Test
    public void clientDisconnectStaysFinal() throws Exception {
        // A token that arrives after disconnect() opens no socket.
        AtomicReference<ChatTokenCallback> pending = new AtomicReference<>();
        // The callback is kept unanswered so the token can be delivered after disconnect().
        ChatRoom early = new ChatRoom(service.url(), callback -> {
            pending.set(callback);
            return null;
        });
        early.setListener(recorder(seen));
        early.connect();
        early.disconnect();
        pending.get().onSuccess(new ChatToken("alice.0", null, null));
        // seen.toString() shows the whole queue, proving nothing else was reported.
        assertEquals("[connecting, disconnected:CLIENT_DISCONNECT]", seen.toString());
        assertNull(service.opened.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(ChatRoom.State.DISCONNECTED, early.getState());
        seen.clear();

        ChatRoom room = connected("alice", seen);
        // The room's socket and listener are private, so they are reached through reflection.
        WebSocket socket = (WebSocket) field("socket").get(room);
        room.disconnect();
        assertEquals("disconnected:CLIENT_DISCONNECT", next(seen));
        // The close handshake fails, as it can over TLS.
        ((WebSocketListener) field("socketListener").get(room)).onFailure(socket, new EOFException(), null);
        assertEquals(1, fetches.get());
        assertNull(service.opened.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(ChatRoom.State.DISCONNECTED, room.getState());
    }

    @Test
    public void socketErrorReconnectsAndAKickAfterThatIsFinal() throws Exception {
        ChatRoom room = connected("alice", seen);
        ((WebSocket) field("socket").get(room)).cancel();
        assertEquals("connecting", next(seen));
        assertEquals("connected", next(seen));
        assertEquals("alice", next(service.opened));

        // Bob's room takes the third fetch.
        ChatRoom bob = connected("bob", new LinkedBlockingQueue<>());
        // The overload without a callback still removes alice.
        bob.disconnectUser(new DisconnectUserRequest("alice", null));
        assertEquals("userDisconnected:alice", next(seen));
        assertEquals("disconnected:SERVER_DISCONNECT", next(seen));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        // Three fetches in all, so the kick after the earlier reconnect starts no new attempt.
        assertEquals(3, fetches.get());
        bob.disconnect();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ChatRoom.class.getDeclaredField(name);
        // Lifts the private access check on the field for reading.
        field.setAccessible(true);
        return field;
    }

    @Test
    public void expiredTokenFetchesAFreshOneAndAKickAfterThatIsFinal() throws Exception {
        ChatRoom room = connected("alice", seen);
        // Expiring the token makes the service close alice's socket; the room then fetches a
        // second token and reconnects.
        service.expireToken("alice");
        assertEquals("alice", next(service.closed));
        assertEquals("connecting", next(seen));
        assertEquals("connected", next(seen));
        assertEquals("alice", next(service.opened));
        assertEquals(2, fetches.get());

        ChatRoom bob = connected("bob", new LinkedBlockingQueue<>());
        bob.disconnectUser(new DisconnectUserRequest("alice", null));
        assertEquals("userDisconnected:alice", next(seen));
        assertEquals("disconnected:SERVER_DISCONNECT", next(seen));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(3, fetches.get());
        bob.disconnect();
    }

    @Test
    public void failingTokenProviderStopsAfterMaxReconnectAttempts() {
        // The provider fails on every call, and the third constructor argument caps reconnect
        // attempts at 2.
        ChatRoom room = new ChatRoom(service.url(), callback -> {
            fetches.incrementAndGet();
            callback.onFailure(new IllegalStateException("no token"));
            return null;
        }, 2);
        room.setListener(recorder(seen));
        // The provider fails inside the call itself, so the whole retry sequence ends before
        // connect() returns and no waiting is needed.
        room.connect();
        // The first fetch and two reconnect attempts.
        assertEquals(3, fetches.get());
        // After the attempts run out the room reports one FETCH_TOKEN_ERROR disconnect, with no
        // connected event.
        assertEquals("[connecting, disconnected:FETCH_TOKEN_ERROR]", seen.toString());
    }

    @Test
    public void makeWebSocketUrlTakesARegionOrAUrl() {
        // A region name is turned into a secure WebSocket host, while a value that is already a ws
        // URL is returned unchanged.
        assertEquals("wss://edge.ivschat.ap-south-1.amazonaws.com", UrlKt.makeWebSocketUrl("ap-south-1"));
        assertEquals("ws://127.0.0.1:1", UrlKt.makeWebSocketUrl("ws://127.0.0.1:1"));
        // A value that is neither a valid region nor a URL is refused.
        assertThrows(IllegalArgumentException.class, () -> UrlKt.makeWebSocketUrl("ap south/1"));
    }

    @Test
    public void wrongEventsAndRequestsWhileDisconnectedAreRefused() {
        // The attributes look like a deletion and a user disconnect, but the event name matches
        // neither, so both from() calls refuse it.
        ChatEvent other = new ChatEvent("e1", "app:GIFT", new Date(), null, Map.of("MessageID", "m1", "UserId", "bob"));
        assertThrows(IllegalArgumentException.class, () -> DeleteMessageEvent.Companion.from(other));
        assertThrows(IllegalArgumentException.class, () -> DisconnectUserEvent.Companion.from(other));
        ChatRoom room = room("alice", seen);
        // This room was never connected, so every request type throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> room.sendMessage(new SendMessageRequest("hi", null)));
        assertThrows(IllegalStateException.class, () -> room.deleteMessage(new DeleteMessageRequest("m1", null)));
        assertThrows(IllegalStateException.class, () -> room.disconnectUser(new DisconnectUserRequest("bob", null)));
    }
}
