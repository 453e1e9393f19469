/*
 * Launches MainActivity under Robolectric with two cameras and a wired microphone, then calls the
 * app's method channels from the Dart side and checks replies, emulated Android state and the
 * events Dart receives. start adds the devices before the activity exists, so the plugin's first
 * device list includes them. Most checks read the newest stage event, or rebuild the local
 * participant's published streams from participant events. Many calls post work to the paused main
 * looper, so each is followed by idle before asserting.
 */
package com.zennero.devdarshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.webengage.webengage_plugin.WebengageInitializer;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PLUGIN = "ivs_broadcaster";
    // Robolectric starts with no microphone, so setUp adds one; its builder names every device "robolectric".
    private static final String WIRED = "Wired Headset Microphone (robolectric)";

    private Application app;
    private MainActivity activity;
    private DartExecutor dart;
    private List<Object> stageEvents;
    /**
     * Holds every participant event since start. published() replays the whole list, so event
     * order decides its result.
     */
    private List<Object> participantEvents;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Camera 0 faces front and camera 1 faces back. The plugin reports them as Front Camera
        // and Back Camera in that order.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        // false means no callbacks fire, since nothing is listening yet. The microphone is found
        // when the app starts.
        shadowOf(audioManager()).addInputDevice(microphone(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        stageEvents = dart.listen(PLUGIN + "/stage_events", null);
        participantEvents = dart.listen(PLUGIN + "/participant_events", null);
    }

    // joinStage starts Bluetooth SCO, whose receiver is kept process-wide: leaving stops it before
    // the next test's application.
    @After
    public void leave() {
        // Runs even when a test never joined, and the reply is not checked.
        dart.invokeMethod(PLUGIN, "leaveStage", null);
    }

    @Test
    public void startConfiguresEngagementAndAttachesPlugin() {
        assertTrue(app instanceof MainApplication);
        // The initializer holds the very application object Robolectric created.
        assertSame(app, WebengageInitializer.getApplication());
        assertEquals("WebEngageConfig{key=YOUR_WEBENGAGE_LICENSE_CODE, autoGCMRegistration=false, "
                + "locationTracking=ACCURACY_BEST, debugMode=true, autoGAIDTracking=true}",
                WebengageInitializer.getConfig().toString());
        // The plugin's controller starts with Dart's listen and sends the devices it found.
        assertEquals(Arrays.asList("Front Camera", "Back Camera", WIRED), lastStage().get("devices"));
        // Unknown methods answer notImplemented with no further items.
        assertEquals(Arrays.asList("notImplemented"), dart.invokeMethod(PLUGIN, "noSuchMethod", null));
        // releaseStage before joinStage has no stage: the handler's exception is Dart's error.
        assertEquals("error", dart.invokeMethod(PLUGIN, "releaseStage", null).get(0));
    }

    @Test
    public void sendToBackgroundMovesTaskBack() {
        // android_app_retain is a separate channel. Here only sendToBackground is handled.
        assertEquals(Arrays.asList("notImplemented"), dart.invokeMethod("android_app_retain", "other", null));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(Arrays.asList("success", null), dart.invokeMethod("android_app_retain", "sendToBackground", null));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void selectSpeakerTogglesSpeakerphone() {
        AudioManager audio = audioManager();
        // Each selectSpeaker call flips the speakerphone. Turning it on also puts the audio mode
        // into communication.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("success", dart.invokeMethod(PLUGIN, "selectSpeaker", null).get(0));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        dart.invokeMethod(PLUGIN, "selectSpeaker", null);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void addedAndRemovedDevicesSendTheNewList() {
        AudioDeviceInfo headset = microphone(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // true fires the plugin's device callback, and idle lets the new list reach Dart with the
        // Bluetooth microphone appended last.
        shadowOf(audioManager()).addInputDevice(headset, true);
        idle();
        assertEquals(Arrays.asList("Front Camera", "Back Camera", WIRED, "Bluetooth Microphone (robolectric)"),
                lastStage().get("devices"));
        // Removing the back camera drops it from the next list, and the remaining devices keep
        // their order.
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
        idle();
        assertEquals(Arrays.asList("Front Camera", WIRED, "Bluetooth Microphone (robolectric)"), lastStage().get("devices"));
    }

    @Test
    public void joinStageNowPublishesThenLeavesAndReleases() {
        // With now true the join connects at once. The reply's second item is Success, and after
        // idle the stage reports CONNECTED.
        assertEquals(Arrays.asList("success", "Success"), joinStage());
        assertEquals("CONNECTED", lastStage().get("state"));
        assertTrue(participantEvents.contains(local("participantJoined", null)));
        assertTrue(participantEvents.contains(local("publishState", "PUBLISHED")));
        // The default publish uses the wired microphone and the front camera, each unmuted.
        assertEquals("{AUDIO=" + WIRED + ", VIDEO=Front Camera}", published().toString());

        assertEquals("success", dart.invokeMethod(PLUGIN, "leaveStage", null).get(0));
        idle();
        assertEquals("DISCONNECTED", lastStage().get("state"));
        // After release, a further leave is not judged by its reply. Its failure appears as the
        // error text of the latest stage event.
        assertEquals("success", dart.invokeMethod(PLUGIN, "releaseStage", null).get(0));
        dart.invokeMethod(PLUGIN, "leaveStage", null);
        idle();
        assertTrue(((String) lastStage().get("error")).endsWith("Calling leave after Stage is destroyed"));
    }

    @Test
    public void publishModeReplacesWhatIsPublished() {
        joinStage();
        // audio keeps video published but muted, video mutes audio, and view removes both streams.
        // Any other mode, such as "anything", publishes both unmuted.
        publishMode("audio");
        assertEquals("{AUDIO=" + WIRED + ", VIDEO=Front Camera muted}", published().toString());
        publishMode("video");
        assertEquals("{AUDIO=" + WIRED + " muted, VIDEO=Front Camera}", published().toString());
        publishMode("view");
        assertEquals("{}", published().toString());
        publishMode("anything");
        assertEquals("{AUDIO=" + WIRED + ", VIDEO=Front Camera}", published().toString());
    }

    @Test
    public void switchCameraAndSelectAudioDeviceChangeWhatIsPublished() {
        joinStage();
        // switchCamera moves video from front to back, and later mode changes keep the back
        // camera.
        dart.invokeMethod(PLUGIN, "switchCamera", null);
        idle();
        assertEquals("{AUDIO=" + WIRED + ", VIDEO=Back Camera}", published().toString());
        publishMode("video");
        assertEquals("{AUDIO=" + WIRED + " muted, VIDEO=Back Camera}", published().toString());

        // Back to both unmuted before the microphone changes, so the expected map has no muted
        // flag.
        publishMode("publish");
        shadowOf(audioManager()).addInputDevice(microphone(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        idle();
        // selectAudioDevice takes the device name exactly as it appears in Dart's device list.
        assertEquals("success", dart.invokeMethod(PLUGIN, "selectAudioDevice", "Bluetooth Microphone (robolectric)").get(0));
        idle();
        assertEquals("{AUDIO=Bluetooth Microphone (robolectric), VIDEO=Back Camera}", published().toString());
    }

    @Test
    public void refreshStrategyPicksUpDeviceChanges() {
        // With no stage yet there is nothing to refresh, and the call still answers.
        assertEquals("success", dart.invokeMethod(PLUGIN, "refreshStrategy", null).get(0));
        joinStage();
        // The front camera is the one being published. Removing it and refreshing leaves only
        // audio.
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        dart.invokeMethod(PLUGIN, "refreshStrategy", null);
        idle();
        assertEquals("{AUDIO=" + WIRED + "}", published().toString());
    }

    private List<Object> joinStage() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("token", token());
        arguments.put("shouldPublish", true);
        arguments.put("isPrivateCall", false);
        // now true asks for an immediate connect, unlike the deferred join in the chat test.
        arguments.put("now", true);
        List<Object> answer = dart.invokeMethod(PLUGIN, "joinStage", arguments);
        idle();
        return answer;
    }

    private void publishMode(String mode) {
        dart.invokeMethod(PLUGIN, "publishMode", mode);
        idle();
    }

    // What the local participant publishes now, by stream type, as Dart has heard it.
    private Map<String, String> published() {
        // The TreeMap orders keys, so AUDIO always prints before VIDEO.
        Map<String, String> streams = new TreeMap<>();
        for (Object item : participantEvents) {
            Map<?, ?> event = (Map<?, ?>) item;
            // Only local events carrying streams count. streamsRemoved deletes a type, and any
            // other such event sets or replaces it, adding " muted" when the flag is true. For
            // example, a VIDEO stream on Front Camera followed by its streamsRemoved leaves {}.
            if (Boolean.TRUE.equals(event.get("isLocal")) && event.containsKey("streams")) {
                for (Object s : (List<?>) event.get("streams")) {
                    Map<?, ?> stream = (Map<?, ?>) s;
                    String type = (String) stream.get("type");
                    if (event.get("event").equals("streamsRemoved")) {
                        streams.remove(type);
                    } else {
                        streams.put(type, stream.get("device") + (Boolean.TRUE.equals(stream.get("muted")) ? " muted" : ""));
                    }
                }
            }
        }
        return streams;
    }

    /**
     * Builds the exact map a local event carries so contains() can match by equality. state is
     * added only when one is given.
     */
    private static Map<String, Object> local(String event, String state) {
        Map<String, Object> message = new HashMap<>();
        message.put("event", event);
        message.put("participantId", "me");
        message.put("isLocal", true);
        if (state != null) {
            message.put("state", state);
        }
        return message;
    }

    // An unsigned token for participant "me" on stage "live", allowed to publish and subscribe.
    private static String token() {
        // URL-safe base64 without padding, the form token segments use. The header names alg none
        // and the last segment is the fixed text sig.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"resource\":\"live\",\"jti\":\"me\",\"capabilities\":{\"allow_publish\":true,\"allow_subscribe\":true}}";
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<?, ?> lastStage() {
        // The newest stage event. Callers read it after idling so the state reflects the latest
        // call.
        return (Map<?, ?>) stageEvents.get(stageEvents.size() - 1);
    }

    private AudioManager audioManager() {
        return app.getSystemService(AudioManager.class);
    }

    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private static AudioDeviceInfo microphone(int type) {
        // Only the type is set, and it decides the reported prefix: TYPE_BLUETOOTH_SCO shows up as
        // "Bluetooth Microphone (robolectric)".
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
