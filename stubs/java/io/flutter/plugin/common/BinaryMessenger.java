// Stand-in for the Flutter engine's messenger between Dart and the platform; messages pass as objects, not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the platform to the Dart side of the channel. */
    void send(String channel, Object message);

    /** Sets the handler for messages Dart sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
