package com.example.ivs_broadcaster.streams;

import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.ParticipantInfo;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageRenderer;
import com.amazonaws.ivs.broadcast.StageStream;
import com.amazonaws.ivs.chat.messaging.ChatRoom;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the stage to Flutter. The connection state and the last error live in the shared map,
 * which also holds the controller's "devices" and is sent whole on sink. Participant and stream
 * events go one message each on the second sink.
 */
public class StageListener implements StageRenderer {
    HashMap<String, Object> map = new HashMap<>();
    EventChannel.EventSink sink;
    boolean isPrivateCall;
    boolean isDev;
    ChatRoom chatRoom;
    EventChannel.EventSink participantEvents;

    public StageListener(FlutterPlugin.FlutterPluginBinding binding, EventChannel.EventSink sink, boolean isPrivateCall, EventChannel.EventSink participantEvents) {
        this.sink = sink;
        this.isPrivateCall = isPrivateCall;
        this.participantEvents = participantEvents;
    }

    @Override
    public void onConnectionStateChanged(Stage stage, Stage.ConnectionState state, BroadcastException exception) {
        map.put("state", state.name());
        map.put("error", exception == null ? null : exception.getMessage());
        sendState();
    }

    @Override
    public void onError(BroadcastException exception) {
        map.put("error", exception.getMessage());
        sendState();
    }

    @Override
    public void onParticipantJoined(Stage stage, ParticipantInfo participantInfo) {
        send(message("participantJoined", participantInfo));
    }

    @Override
    public void onParticipantLeft(Stage stage, ParticipantInfo participantInfo) {
        send(message("participantLeft", participantInfo));
    }

    @Override
    public void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.PublishState publishState) {
        HashMap<String, Object> message = message("publishState", participantInfo);
        message.put("state", publishState.name());
        send(message);
    }

    @Override
    public void onParticipantSubscribeStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.SubscribeState subscribeState) {
        HashMap<String, Object> message = message("subscribeState", participantInfo);
        message.put("state", subscribeState.name());
        send(message);
    }

    @Override
    public void onStreamsAdded(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
        send(message("streamsAdded", participantInfo, streams));
    }

    @Override
    public void onStreamsRemoved(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
        send(message("streamsRemoved", participantInfo, streams));
    }

    @Override
    public void onStreamsMutedChanged(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
        send(message("streamsMuted", participantInfo, streams));
    }

    private void sendState() {
        if (sink != null) {
            sink.success(map);
        }
    }

    private void send(HashMap<String, Object> message) {
        if (participantEvents != null) {
            participantEvents.success(message);
        }
    }

    private static HashMap<String, Object> message(String event, ParticipantInfo participantInfo) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("event", event);
        message.put("participantId", participantInfo.participantId);
        message.put("isLocal", participantInfo.isLocal);
        return message;
    }

    // Each stream as its type, mute flag and the friendly name of the device it comes from.
    private static HashMap<String, Object> message(String event, ParticipantInfo participantInfo, List<StageStream> streams) {
        HashMap<String, Object> message = message(event, participantInfo);
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (StageStream stream : streams) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("type", stream.getStreamType().name());
            item.put("muted", stream.getMuted());
            item.put("device", stream.getDevice().getDescriptor().friendlyName);
            list.add(item);
        }
        message.put("streams", list);
        return message;
    }
}
