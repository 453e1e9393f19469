/*
 * Replays a JSON array of steps against the app launched by Robolectric, printing each step, its
 * result and any new events, so a scenario is watched rather than asserted. run reads the whole
 * file first and fails with an AssertionError if it can't, then builds MainActivity and keeps its
 * context and Dart executor for the steps. Each step is dispatched by name: some change the
 * emulated cameras and microphones, some talk to Dart channels, and some drive a chat service or
 * remote stage participants. After every step the main looper is drained and only unprinted events
 * are shown. Remote stages and the chat service are released in a finally block even when a step
 * throws.
 */
package com.zennero.devdarshan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.chat.messaging.ChatServiceStandIn;
import com.example.ivs_broadcaster.streams.strategy.PublishStrategy;
import com.webengage.webengage_plugin.WebengageInitializer;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app as Android does (Robolectric, from the manifest) and plays the Dart side
 * from a steps file, printing each step, its result and every event that reaches Dart:
 * {@code mvn -B -q test -Dtest=AppLaunch -Dsteps=src/test/resources/launch-steps.json}.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    /**
     * Insertion order keeps the printed channel order the same as the order of the listen steps.
     */
    private final Map<String, List<Object>> events = new LinkedHashMap<>();
    /**
     * How many events of each channel have already been printed. showEvents resumes from this
     * index.
     */
    private final Map<String, Integer> shown = new HashMap<>();
    /**
     * A camera id maps to itself and a microphone name maps to its AudioDeviceInfo, so
     * removeDevice tells the kind apart by the stored value's type.
     */
    private final Map<String, Object> devices = new HashMap<>();
    private final List<Stage> remotes = new ArrayList<>();
    /**
     * Set only by a startChatService step. roomEvent steps and the event printing in showEvents
     * use it, so that step must come first.
     */
    private ChatServiceStandIn chatService;
    private Context context;
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        // Comes from -Dsteps. If the property is missing, Paths.get(null) throws and the catch
        // turns that into the AssertionError.
        String path = System.getProperty("steps");
        JSONArray steps;
        try {
            steps = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError("Can't read the steps file " + path + ": " + e);
        }

        // The activity starts before any step runs, so devices added by steps arrive as changes
        // rather than as the initial list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getApplicationContext();
        dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("engagement configuration: " + WebengageInitializer.getConfig());
        try {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                System.out.println("step " + (i + 1) + ": " + step);
                // Prints whatever the step returned, for a call step the reply list from Dart.
                System.out.println("  result: " + run(step));
                // Draining here lets main-looper work started by the step run before its events
                // are printed.
                shadowOf(Looper.getMainLooper()).idle();
                showEvents();
            }
        } finally {
            for (Stage remote : remotes) {
                remote.release();
            }
            if (chatService != null) {
                chatService.shutdown();
            }
        }
    }

    private Object run(JSONObject step) throws Exception {
        // A missing step name gives an empty name, which matches no case and fails in default.
        String name = step.optString("step");
        switch (name) {
            case "addCamera": {
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                // Any facing other than "front" gives a back camera.
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, step.getString("facing").equals("front")
                        ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
                String id = step.getString("id");
                shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
                // The id is stored as its own value so removeDevice can pass it straight to
                // removeCamera.
                devices.put(id, id);
                return "camera " + id + " added";
            }
            case "addMicrophone": {
                // The type is upper-cased and prefixed, so "wired_headset" resolves to
                // TYPE_WIRED_HEADSET. A name with no such field fails inside reflection.
                int type = ReflectionHelpers.getStaticField(AudioDeviceInfo.class, "TYPE_" + step.getString("type").toUpperCase());
                AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
                // Robolectric's builder makes output devices; an input carries the input port type.
                int inputType = ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class, "convertDeviceTypeToInternalInputDevice",
                        ClassParameter.from(int.class, type));
                // Overwrites the port's type and name fields in place. The name set here is also
                // the key that removeDevice uses.
                ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mType", inputType);
                ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mName", step.getString("name"));
                // true notifies registered audio device callbacks, so the running app hears of the
                // new microphone.
                shadowOf(context.getSystemService(AudioManager.class)).addInputDevice(info, true);
                devices.put(step.getString("name"), info);
                return "microphone " + step.getString("name") + " added";
            }
            case "removeDevice": {
                // A name key is preferred and the id is used only when no name is given.
                String key = step.has("name") ? step.getString("name") : step.getString("id");
                Object device = devices.remove(key);
                if (device instanceof AudioDeviceInfo) {
                    shadowOf(context.getSystemService(AudioManager.class)).removeInputDevice((AudioDeviceInfo) device, true);
                } else {
                    shadowOf(context.getSystemService(CameraManager.class)).removeCamera((String) device);
                }
                return key + " removed";
            }
            case "listen":
                // Keeps the live list so events from later steps can be printed. A repeat listen
                // on the same channel replaces the list.
                events.put(step.getString("channel"), dart.listen(step.getString("channel"), null));
                return "listening on " + step.getString("channel");
            case "call":
                // Arguments pass through plain so Dart's side receives maps and nulls instead of
                // JSON types. The reply list becomes the step's result.
                return dart.invokeMethod(step.getString("channel"), step.getString("method"), plain(step.opt("arguments")));
            case "wait": {
                // Chat answers arrive on the socket's threads, stage answers on the main looper.
                long end = System.currentTimeMillis() + step.getLong("ms");
                // Polls by wall clock: each round drains posted callbacks, then sleeps so socket
                // threads can work. For example, ms 100 gives about five rounds.
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                return "waited " + step.getLong("ms") + " ms";
            }
            case "startChatService":
                chatService = new ChatServiceStandIn();
                chatService.startAtChatHost();
                return "chat service serving the chat host";
            case "roomEvent":
                // The attributes object is converted by plain and handed over as a map of name to
                // value.
                chatService.sendEvent(step.getString("name"), (Map<String, String>) plain(step.getJSONObject("attributes")));
                return "room event " + step.getString("name") + " sent";
            case "addRemoteParticipant": {
                // Each remote participant is a separate Stage with the step's token and a publish
                // strategy, kept so the finally block can release it.
                Stage remote = new Stage(context, step.getString("token"), new PublishStrategy(context));
                remotes.add(remote);
                remote.join();
                remote.refreshStrategy();
                return "remote participant joined";
            }
            default:
                throw new AssertionError("Unknown step: " + step);
        }
    }

    private void showEvents() {
        events.forEach((channel, list) -> {
            // Prints from the last shown index to the end, then records the new size, so each
            // event prints once.
            for (int i = shown.getOrDefault(channel, 0); i < list.size(); i++) {
                System.out.println("  event on " + channel + ": " + list.get(i));
            }
            shown.put(channel, list.size());
        });
        if (chatService != null) {
            // poll without a timeout returns null once a queue is empty, which ends each loop.
            // Each of the three queues is emptied in turn.
            for (String user = chatService.opened.poll(); user != null; user = chatService.opened.poll()) {
                System.out.println("  chat service: socket opened for " + user);
            }
            for (String frame = chatService.received.poll(); frame != null; frame = chatService.received.poll()) {
                System.out.println("  chat service received: " + frame);
            }
            for (String user = chatService.closed.poll(); user != null; user = chatService.closed.poll()) {
                System.out.println("  chat service: socket closed for " + user);
            }
        }
    }

    // JSON arguments become the maps, strings, numbers and booleans that Dart's codec delivers.
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        // Nested objects convert recursively. A JSONArray or a scalar value is returned unchanged.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).opt(key)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null.
        return value == JSONObject.NULL ? null : value;
    }
}
