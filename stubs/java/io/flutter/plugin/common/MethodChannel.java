// Stand-in for the Flutter engine's MethodChannel: Dart's method calls on a named channel, and their answers.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

/**
 * Answers travel as lists rather than codec-encoded bytes, and unlike Flutter's channel this one
 * cannot invoke methods on Dart or take a codec.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(Arrays.asList("success", value));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    reply.reply(Arrays.asList("error", code, errorMessage, details));
                }

                @Override
                public void notImplemented() {
                    reply.reply(Collections.singletonList("notImplemented"));
                }
            };
            // As in Flutter, an exception from the handler is Dart's error, not the platform's crash.
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
