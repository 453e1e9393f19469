// Stand-in for the Flutter engine's DartExecutor: the messenger, with the Dart side played by its caller.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> streams = new HashMap<>();

    @Override
    public void send(String channel, Object message) {
        // Dart drops messages on channels nobody listens to.
        List<Object> events = streams.get(channel);
        if (events != null) {
            events.add(copy(message));
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Plays Dart's invokeMethod. The answer fills the returned list when the platform answers:
     * ["success", value], ["error", code, message, details] or ["notImplemented"]; it stays empty
     * while unanswered. A channel with no handler answers notImplemented, as Dart's
     * MissingPluginException does.
     */
    @SuppressWarnings("unchecked")
    public List<Object> invokeMethod(String channel, String method, Object arguments) {
        List<Object> answer = new ArrayList<>();
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.add("notImplemented");
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply -> answer.addAll((List<Object>) reply));
        }
        return answer;
    }

    /** Plays Dart's receiveBroadcastStream().listen: the channel's events arrive in the returned list. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new ArrayList<>();
        streams.put(channel, events);
        invokeMethod(channel, "listen", arguments);
        return events;
    }

    // Like the codec, a message is taken as it is when sent: a map changed later keeps what was sent.
    private static Object copy(Object message) {
        if (message instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) message).forEach((k, v) -> map.put(k, copy(v)));
            return map;
        }
        if (message instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) message).forEach(v -> list.add(copy(v)));
            return list;
        }
        return message;
    }
}
