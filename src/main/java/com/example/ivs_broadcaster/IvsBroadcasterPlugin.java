package com.example.ivs_broadcaster;

import com.example.ivs_broadcaster.streams.StageController;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Passes each Dart method call on "ivs_broadcaster" to the StageController method of the same
 * name, and gives the controller its three event channels.
 */
public class IvsBroadcasterPlugin implements FlutterPlugin {
    private StageController stageController;
    private MethodChannel methodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        EventChannel.EventSink participantEvents = forwardingSink(messenger, "ivs_broadcaster/participant_events");
        EventChannel.EventSink roomEvents = forwardingSink(messenger, "ivs_broadcaster/room_events");
        // The controller keeps the sinks it is given and sends the device list as it starts, but a
        // sink exists only once Dart listens: so the controller starts when Dart listens on stage
        // events, and the other two channels forward to whoever listens on them at the time.
        new EventChannel(messenger, "ivs_broadcaster/stage_events").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                stageController = new StageController(binding, events, participantEvents, roomEvents);
            }

            // Nothing to forget: the controller goes on serving Dart's method calls on its stage.
            @Override
            public void onCancel(Object arguments) {
            }
        });

        methodChannel = new MethodChannel(messenger, "ivs_broadcaster");
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "joinStage": stageController.joinStage(call, result); break;
                case "leaveStage": stageController.leaveStage(call, result); break;
                case "releaseStage": stageController.releaseStage(call, result); break;
                case "selectAudioDevice": stageController.selectAudioDevice(call, result); break;
                case "selectSpeaker": stageController.selectSpeaker(call, result); break;
                case "switchCamera": stageController.switchCamera(call, result); break;
                case "envSwitch": stageController.envSwitch(call, result); break;
                case "refreshStrategy": stageController.refreshStrategy(call, result); break;
                case "send": stageController.send(call, result); break;
                case "publishMode": stageController.publishMode(call, result); break;
                case "join": stageController.join(call, result); break;
                case "leave": stageController.leave(call, result); break;
                default: result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        stageController = null;
    }

    private static EventChannel.EventSink forwardingSink(BinaryMessenger messenger, String name) {
        EventChannel.EventSink[] listener = new EventChannel.EventSink[1];
        new EventChannel(messenger, name).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                listener[0] = events;
            }

            @Override
            public void onCancel(Object arguments) {
                listener[0] = null;
            }
        });
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (listener[0] != null) {
                    listener[0].success(event);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (listener[0] != null) {
                    listener[0].error(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public void endOfStream() {
                if (listener[0] != null) {
                    listener[0].endOfStream();
                }
            }
        };
    }
}
