// Stands in for the chat messaging service: one room on a local WebSocket server (mockwebserver).
package com.amazonaws.ivs.chat.messaging;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ChatServiceStandIn {
    /** Every text frame the service received, as sent. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The user id of every socket that opened, and of every socket that closed, in order. */
    public final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

    private final MockWebServer server = new MockWebServer();
    // Open sockets of the room and the user each belongs to.
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();

    /** Port 0 picks a free port; a null factory serves plain ws. */
    public void start(int port, SSLSocketFactory sslSocketFactory) throws IOException {
        if (sslSocketFactory != null) {
            server.useHttps(sslSocketFactory, false);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String token = request.getHeader("sec-websocket-protocol");
                // Any non-empty token is accepted here without being verified, unlike the real
                // chat service.
                if (token == null || token.isEmpty()) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Connection(userOf(token)))
                        .setHeader("sec-websocket-protocol", token);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** Serves wss on port 443 with the chat host's key that the build makes (pom.xml, chat-tls). */
    public void startAtChatHost() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/chat-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        start(443, context.getSocketFactory());
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** An event from the backend to everyone in the room. */
    public void sendEvent(String name, Map<String, String> attributes) {
        JsonObject event = event(name, attributes);
        for (WebSocket socket : sockets.keySet()) {
            socket.send(event.toString());
        }
    }

    /** Tells the user's sockets that their token has expired. */
    public void expireToken(String userId) {
        JsonObject error = error(null, 401, "Token expired");
        sockets.forEach((socket, user) -> {
            if (user.equals(userId)) {
                socket.send(error.toString());
            }
        });
    }

    // The user id is the token up to its first '.', so a refreshed token keeps its user.
    private static String userOf(String token) {
        return token.split("\\.", 2)[0];
    }

    private static JsonObject entity(String type) {
        JsonObject entity = new JsonObject();
        entity.addProperty("Type", type);
        entity.addProperty("Id", UUID.randomUUID().toString());
        entity.addProperty("SendTime", Instant.now().toString());
        return entity;
    }

    private static JsonObject event(String name, Map<String, String> attributes) {
        JsonObject event = entity("EVENT");
        event.addProperty("EventName", name);
        JsonObject attrs = new JsonObject();
        attributes.forEach(attrs::addProperty);
        event.add("Attributes", attrs);
        return event;
    }

    private static JsonObject error(String requestId, int code, String message) {
        JsonObject error = entity("ERROR");
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorMessage", message);
        error.addProperty("RequestId", requestId);
        return error;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    // Sends to everyone in the room; only the sender's copy carries the request id.
    private void broadcast(JsonObject entity, WebSocket sender, String requestId) {
        for (WebSocket socket : sockets.keySet()) {
            JsonObject copy = entity.deepCopy();
            if (socket == sender) {
                copy.addProperty("RequestId", requestId);
            }
            socket.send(copy.toString());
        }
    }

    private class Connection extends WebSocketListener {
        private final String userId;

        Connection(String userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(webSocket, userId);
            opened.add(userId);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            String action = text(request, "Action");
            String requestId = text(request, "RequestId");
            // Each action needs its one field; a request without it is refused.
            String field = action.equals("SEND_MESSAGE") ? "Content"
                    : action.equals("DELETE_MESSAGE") ? "Id"
                    : action.equals("DISCONNECT_USER") ? "UserId" : null;
            // Any connected user may take any of the three actions here, while the real service
            // refuses an action that the token's capabilities don't grant.
            if (field == null || text(request, field).isEmpty()) {
                webSocket.send(error(requestId, 400, "Invalid request: " + text).toString());
                return;
            }
            String target = text(request, field);
            String reason = text(request, "Reason");
            if (action.equals("SEND_MESSAGE")) {
                JsonObject message = entity("MESSAGE");
                JsonObject sender = new JsonObject();
                sender.addProperty("UserId", userId);
                message.add("Sender", sender);
                message.addProperty("Content", target);
                if (request.has("Attributes")) {
                    message.add("Attributes", request.get("Attributes"));
                }
                broadcast(message, webSocket, requestId);
                return;
            }
            Map<String, String> attributes = new HashMap<>();
            attributes.put(action.equals("DELETE_MESSAGE") ? "MessageID" : "UserId", target);
            if (!reason.isEmpty()) {
                attributes.put("Reason", reason);
            }
            broadcast(event("aws:" + action, attributes), webSocket, requestId);
            if (action.equals("DISCONNECT_USER")) {
                sockets.forEach((socket, user) -> {
                    if (user.equals(target)) {
                        socket.close(1000, "Disconnected by moderator");
                    }
                });
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone(webSocket);
        }

        private void gone(WebSocket webSocket) {
            if (sockets.remove(webSocket) != null) {
                closed.add(userId);
            }
        }
    }
}
