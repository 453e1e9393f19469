// Stand-in for the Flutter engine's EventChannel: a stream of platform events that Dart listens to.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        new MethodChannel(messenger, name).setMethodCallHandler((call, result) -> {
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, event -> messenger.send(name, event));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
    }

    public interface EventSink {
        void success(Object event);
    }
}
