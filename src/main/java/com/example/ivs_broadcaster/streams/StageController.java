/*
 * Connects Flutter method-channel calls to one IVS Stage and one IVS chat room held in fields, and
 * pushes device lists and chat events back through event sinks. The four strategy objects are
 * built once in the constructor and reused: joinStage creates the stage with the publish or viewer
 * strategy, publishMode swaps among all four, and the camera and audio-device calls change
 * strategy fields and then ask the stage to refresh them. Device names and chat events are
 * delivered through the listener's sink and the roomEvents sink. The stage is joined either right
 * away on the main looper or later, once the chat room reports it is connected.
 */
package com.example.ivs_broadcaster.streams;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.ivs.broadcast.Bluetooth;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageAudioManager;
import com.amazonaws.ivs.chat.messaging.ChatRoom;
import com.amazonaws.ivs.chat.messaging.ChatRoomListener;
import com.amazonaws.ivs.chat.messaging.ChatToken;
import com.amazonaws.ivs.chat.messaging.DisconnectReason;
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent;
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage;
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent;
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent;
import com.amazonaws.ivs.chat.messaging.logger.ChatLogger;
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest;
import com.example.ivs_broadcaster.streams.strategy.AudioStrategy;
import com.example.ivs_broadcaster.streams.strategy.PublishStrategy;
import com.example.ivs_broadcaster.streams.strategy.VideoStrategy;
import com.example.ivs_broadcaster.streams.strategy.ViewerStrategy;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Bridges Flutter method calls to one IVS Stage and one chat room at a time, and reports the local
 * devices (cameras and microphones) through the stage listener's sink.
 */
public class StageController implements DeviceDiscovery.OnDevicesChangedListener {

    /**
     * Kept so each call can reach the application context; every Stage, strategy and audio manager
     * here is built from that context.
     */
    FlutterPlugin.FlutterPluginBinding binding;
    DeviceDiscovery deviceDiscovery;
    PublishStrategy publishStrategy;
    ViewerStrategy viewerStrategy;
    AudioStrategy audioStrategy;
    VideoStrategy videoStrategy;
    /**
     * Null until joinStage runs. releaseStage, selectAudioDevice, switchCamera and publishMode
     * call it without a null check, so joinStage must come first.
     */
    Stage stage;
    /**
     * Starts empty and is set only by selectAudioDevice, which copies it into the publish and
     * audio strategies.
     */
    String deviceName = "";
    /**
     * Null while no chat room is open; send skips sending and leave returns at once when it is
     * null.
     */
    ChatRoom chatRoom;
    /**
     * Shared with the stage as its renderer; its map and sink carry the device list, and its flags
     * (isPrivateCall, isDev) are set from the calls below.
     */
    StageListener listener;
    EventChannel.EventSink stageEvents;
    EventChannel.EventSink roomEvents;

    /**
     * participantEvents goes only to the listener, and stageEvents to both the field and the
     * listener.
     */
    public StageController(FlutterPlugin.FlutterPluginBinding binding, EventChannel.EventSink stageEvents, EventChannel.EventSink participantEvents, EventChannel.EventSink roomEvents) {
        this.binding = binding;
        this.stageEvents = stageEvents;
        this.roomEvents = roomEvents;

        publishStrategy = new PublishStrategy(binding.getApplicationContext());
        viewerStrategy = new ViewerStrategy();
        audioStrategy = new AudioStrategy(binding.getApplicationContext());
        videoStrategy = new VideoStrategy(binding.getApplicationContext());
        listener = new StageListener(binding, stageEvents, false, participantEvents);
        deviceDiscovery = new DeviceDiscovery(binding.getApplicationContext());
        // Sends the current device list once before the change listener is registered, so the map
        // holds devices even if none are ever added or removed.
        onDeivceDetect();
        deviceDiscovery.addOnDevicesChangedListener(this);
    }

    /**
     * Maps each local device to its friendly name, stores the list under "devices" in the
     * listener's shared map, and emits the whole map, other keys included, only when that sink is
     * attached; with no sink the list waits in the map.
     */
    public void onDeivceDetect(){
        List<Device> devices = deviceDiscovery.listLocalDevices();
        List<String> deviceNames = devices.stream().map((it) -> it.getDescriptor().friendlyName).collect(Collectors.toList());
        listener.map.put("devices", deviceNames);
        if(this.listener.sink != null){
            listener.sink.success(listener.map);
        }
    }

    public void joinStage(MethodCall call, MethodChannel.Result result){

        try{
            // Starting Bluetooth SCO routes audio to a headset when one is linked; any exception
            // is ignored so the join goes ahead without it.
            Bluetooth.startBluetoothSco(binding.getApplicationContext());
        }catch (Exception e){}

        String token = call.argument("token");

        // All three flags must be present, because each is unboxed to a primitive boolean.
        boolean shouldPublish = call.argument("shouldPublish");
        boolean isPrivateCall = call.argument("isPrivateCall");
        boolean now = call.argument("now");

        Log.d("StageController", String.valueOf(shouldPublish));

        // A publishing caller starts on publishStrategy and any other caller on viewerStrategy;
        // publishMode can change this later.
        if(shouldPublish){
            stage = new Stage(binding.getApplicationContext(), token, publishStrategy);
        }else{
            stage = new Stage(binding.getApplicationContext(), token, viewerStrategy);
        }

        listener.isPrivateCall = isPrivateCall;

        // The listener must be added as renderer before join so it sees the stage's events from
        // the start.
        stage.addRenderer(listener);

        // With now false, nothing joins here: the onConnected callback set up in join joins the
        // stage once the chat room connects.
        if(now){
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    stage.join();
                    Log.d("StageChat1", "Stage is joined");
                } catch (Exception e) {
                    Log.d("StageChat1", e.getMessage());
                }
                // Runs even when join threw, so the strategy is re-read in both cases.
                stage.refreshStrategy();
            });
        }

        // Reported before the posted join runs, so success means only that the stage was created.
        result.success("Success");
    }

    /**
     * SCO is stopped first; any exception from it or from leave is swallowed and success is still
     * reported, and the stage stays in its field.
     */
    public void leaveStage(MethodCall call, MethodChannel.Result result){
        try {
            Bluetooth.stopBluetoothSco(binding.getApplicationContext());

            if(stage != null){
                stage.leave();
            }
        }
        catch (Exception e){
        }
        result.success("StageController is leaving...");
    }

    public void releaseStage(MethodCall call, MethodChannel.Result result){
        stage.release();
        result.success("StageController is releeasing...");
    }

    /**
     * The argument must be the device name string. It is written to both strategies so audio-only
     * and publish modes pick the same microphone.
     */
    public void selectAudioDevice(MethodCall call, MethodChannel.Result result) {
        this.deviceName = (String) call.arguments;
        publishStrategy.deviceName = this.deviceName;
        audioStrategy.deviceName = this.deviceName;
        StageAudioManager stageAudioManager = StageAudioManager.getInstance(binding.getApplicationContext());
        // setPreset is refused while any Stage or DeviceDiscovery is unreleased, as the controller's
        // own discovery always is; the device is still selected.
        try{
            stageAudioManager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT);
        }catch (Exception e){}
        Log.d("StageController","selectAudioDevice " + this.deviceName);
        // The refresh makes the stage read the new device name from its current strategy.
        stage.refreshStrategy();
        result.success("StageController is selected device...");
    }

    /**
     * Clears the chosen device in both strategies but does not refresh the stage, so the change
     * takes effect at the next refresh.
     */
    public void selectSpeaker(MethodCall call, MethodChannel.Result result) {
        publishStrategy.deviceName = "";
        audioStrategy.deviceName = " ";

        StageAudioManager stageAudioManager = StageAudioManager.getInstance(binding.getApplicationContext());
        try{
            stageAudioManager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        }catch (Exception e){}

        // Toggle speakerphone
        AudioManager audioManager = (AudioManager) binding.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Reads the current state and sets the opposite: off becomes on and on becomes off.
            // Communication mode is set before the change.
            boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(!isSpeakerOn);
        }

        Log.d("StageController","selectAudioDevice " + this.deviceName);
        result.success("StageController is selected device...");
    }


    /**
     * Flips the publish strategy's camera flag and copies the result into the video strategy, so
     * both stay in step; for example, true becomes false in both.
     */
    public void switchCamera(MethodCall call, MethodChannel.Result result) {
        publishStrategy.isFrontCamera = !publishStrategy.isFrontCamera;
        videoStrategy.isFrontCamera = publishStrategy.isFrontCamera;
        stage.refreshStrategy();
        result.success("StageController is switchCamera device...");
    }


    public void envSwitch(MethodCall call, MethodChannel.Result result) {
        // The argument must be a Boolean. It chooses the tag that send puts in its heartbeat.
        listener.isDev = (boolean) call.arguments;
        result.success("StageController is env...");
    }

    /**
     * Unlike the other stage calls this one checks for null and catches errors, so it is harmless
     * before joinStage and always reports success.
     */
    public void refreshStrategy(MethodCall call, MethodChannel.Result result){
        try{
            if(stage != null){
                stage.refreshStrategy();
            }
        }catch (Exception e){
            Log.d("StageController", "refresing strategy");
        }
        result.success("StageController refreshStrategy i...");
    }

    public void send(MethodCall call, MethodChannel.Result result){
        Log.d("StageController", call.arguments.toString());
        // uid is written into the JSON with no quotes, so "42" gives "userId":42 and a non-numeric
        // uid gives invalid JSON.
        String uid = (String) call.arguments;
        String content = String.format("<>^S^E^R^V^E^R<>::prod::{\"type\":\"heartbeat\",\"category\":\"liveRoom\",\"data\":{\"userId\":%s, \"message\": \"ping\"}}", uid);
        // isDev swaps the "::prod::" segment for "::dev::"; the rest of the message is the same.
        if(listener.isDev){
            content = String.format("<>^S^E^R^V^E^R<>::dev::{\"type\":\"heartbeat\",\"category\":\"liveRoom\",\"data\":{\"userId\":%s, \"message\": \"ping\"}}", uid);
        }
        try{
            // With no chat room open nothing is sent, but success is still returned.
            if(chatRoom != null){
                chatRoom.sendMessage(new SendMessageRequest(content));
                Log.d("StageChat", "Message sent left");
            }
        }catch (Exception e){
            Log.d("StageChat", e.getMessage());
        }
        result.success("StageController is message sent mode " + uid);
    }

    public void publishMode(MethodCall call, MethodChannel.Result result){
        Log.d("StageController", call.arguments.toString());
        // The argument must be a non-null string. Any value other than "audio", "video" or "view",
        // such as "publish", selects publishStrategy.
        String mode = (String) call.arguments;
        if(mode.equals("audio")){
            stage.replaceStrategy(audioStrategy);
        }else if(mode.equals("video")){
            stage.replaceStrategy(videoStrategy);
        }else if(mode.equals("view")){
            stage.replaceStrategy(viewerStrategy);
        }else{
            stage.replaceStrategy(publishStrategy);
        }
        stage.refreshStrategy();
        result.success("StageController is publish mode " + mode);
    }

    public void join(MethodCall call, MethodChannel.Result result){
        // An open room is detached from every listener before it is disconnected, so a call to
        // join replaces the room without old callbacks firing.
        if(chatRoom != null) {
            chatRoom.setListener(null);
            chatRoom.setReceiveEventListener$ivs_chat_messaging_release(null);
            chatRoom.setReceiveMessageListener$ivs_chat_messaging_release(null);
            chatRoom.disconnect();
            chatRoom = null;
        }

        Log.d("StageChat1", "Chat room is destroying...");

        String token = call.argument("token");
        String sessionExpiryIso = call.argument("sessionExpiryIso");
        String expiryIso = call.argument("expiryIso");

        // Define ISO 8601 Date Format
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // Ensure UTC parsing

        try {
            // Parse ISO Strings into Date Objects
            Date sessionExpiry = isoFormat.parse(sessionExpiryIso);
            Date expiry = isoFormat.parse(expiryIso);
            // Create ChatRoom Instance
            ChatRoom chatRoom = new ChatRoom(
                    "ap-south-1",
                    callback -> {
                        // Supply the chat token received from the caller
                        callback.onSuccess(new ChatToken(token, sessionExpiry, expiry));
                        return null;
                    }
            );
            this.chatRoom = chatRoom;

            Log.d("StageChat1", "Session Expiry: " + sessionExpiry + ", Token Expiry: " + expiry);
            Log.d("StageChat1", "Chat is ready");

            // The listener gets the same room so it can use it from stage events.
            listener.chatRoom = chatRoom;
            chatRoom.setLogger(new ChatLogger(){
                @Override
                public void debug(@NonNull String s) {
                    Log.d("StageChat", s);
                }

                @Override
                public void info(@NonNull String s) {
                   Log.d("StageChat", s);
                }

                @Override
                public void error(@NonNull String s, @Nullable Throwable throwable) {
                    Log.d("StageChat1", s);
                }
            });

            // connect is called before the listener is set; if the connection finishes first,
            // onConnected is not seen and the stage is not joined from here.
            chatRoom.connect();
            chatRoom.setListener(new ChatRoomListener() {
                @Override
                public void onConnecting(@NonNull ChatRoom chatRoom) {
                    Log.d("StageChat1", "onConnecting");
                }

                @Override
                public void onConnected(@NonNull ChatRoom chatRoom) {
                    Log.d("StageChat1", "onConnected");

                    // Posting to the main looper runs the join on the main thread; this is the
                    // join left waiting by joinStage when now was false.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            stage.join();
                            stage.refreshStrategy();
                            Log.d("StageChat1", "Stage is joined");
                        } catch (Exception e) {
                            Log.d("StageChat1", e.getMessage());
                        }
                    });
                    if(chatRoom != null){
                        chatRoom.setReceiveMessageListener$ivs_chat_messaging_release(chatMessage -> {
                            Log.d("StageChat1", "onMessageReceived " + chatMessage.getId());
                            Log.d("StageChat1", "onMessageReceived " + chatMessage.getContent());
                            return null;
                        });
                        chatRoom.setReceiveEventListener$ivs_chat_messaging_release(chatEvent -> {
                            Log.d("StageChat1", "onEventReceived " + chatEvent.getId());
                            Log.d("StageChat1", "onEventReceived " + chatEvent.getEventName());
                            return null;
                        });
                    }
                }

                @Override
                public void onDisconnected(@NonNull ChatRoom chatRoom, @NonNull DisconnectReason disconnectReason) {
                    Log.d("StageChat1", "onDisconnected");
                }

                @Override
                public void onMessageReceived(@NonNull ChatRoom chatRoom, @NonNull ChatMessage chatMessage) {
                    Log.d("StageChat1", "onMessageReceived");
                }

                @Override
                public void onEventReceived(@NonNull ChatRoom chatRoom, @NonNull ChatEvent chatEvent) {
                    // Flutter event sinks must be called on the main thread, hence the post. Each
                    // event goes out as a map with "event" holding its name and "data" its
                    // attributes.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        HashMap map = new HashMap<String, Object>();
                        map.put("event", chatEvent.getEventName());
                        map.put("data", chatEvent.getAttributes());

                        if(roomEvents != null){
                            roomEvents.success(map);
                        }
                    });
                    Log.d("StageChat1", "onEventReceived 2 - " + chatEvent.getEventName());
                }

                @Override
                public void onMessageDeleted(@NonNull ChatRoom chatRoom, @NonNull DeleteMessageEvent deleteMessageEvent) {
                    Log.d("StageChat1", "onMessageDeleted");
                }

                @Override
                public void onUserDisconnected(@NonNull ChatRoom chatRoom, @NonNull DisconnectUserEvent disconnectUserEvent) {
                    Log.d("StageChat1", "onUserDisconnected");
                }
            });
        } catch (Exception e) {
            Log.d("StageChat1", "this is error " + e.getMessage());
            Log.d("StageChat1", "Chat is not ready");
            result.error("CHAT_ERROR", e.getMessage(), null);
            return;
        }
        result.success(null);
    }

    public void leave(MethodCall call, MethodChannel.Result result){
        // Calling leave with no room open is allowed and reports the same success.
        if(chatRoom == null){
            result.success("Chat is leaving...");
            return;
        }
        // Listeners are cleared before disconnect so no callback fires during teardown, and the
        // field is nulled so send and join treat the room as gone.
        chatRoom.setListener(null);
        chatRoom.setReceiveEventListener$ivs_chat_messaging_release(null);
        chatRoom.setReceiveMessageListener$ivs_chat_messaging_release(null);
        chatRoom.disconnect();
        chatRoom = null;
        Log.d("StageChat1", "Chat leave room is destroying...");

        result.success("Chat is leaving...");
    }

    /**
     * Any change, whether added or removed, resends the full current list rather than the changed
     * devices.
     */
    @Override
    public void onDevicesAdded(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> collection) {
        onDeivceDetect();
    }

    @Override
    public void onDevicesRemoved(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> collection) {
        onDeivceDetect();
    }
}
