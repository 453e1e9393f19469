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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PLUGIN = "ivs_broadcaster";
    // Robolectric names every audio device "robolectric", and has no built-in microphone to add.
    private static final String WIRED = "Wired Headset Microphone (robolectric)";

    private Application app;
    private MainActivity activity;
    private DartExecutor dart;
    private List<Object> stageEvents;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(audioManager()).addInputDevice(microphone(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        stageEvents = dart.listen(PLUGIN + "/stage_events", null);
    }

    @Test
    public void startConfiguresEngagementAndAttachesPlugin() {
        assertTrue(app instanceof MainApplication);
        assertSame(app, WebengageInitializer.getApplication());
        assertEquals("WebEngageConfig{key=YOUR_WEBENGAGE_LICENSE_CODE, autoGCMRegistration=false, "
                + "locationTracking=ACCURACY_BEST, debugMode=true, autoGAIDTracking=true}",
                WebengageInitializer.getConfig().toString());
        // The plugin's controller starts with Dart's listen and sends the devices it found.
        assertEquals(Arrays.asList("Front Camera", "Back Camera", WIRED), lastStage().get("devices"));
        assertEquals(Arrays.asList("notImplemented"), dart.invokeMethod(PLUGIN, "noSuchMethod", null));
        // releaseStage before joinStage has no stage: the handler's exception is Dart's error.
        assertEquals("error", dart.invokeMethod(PLUGIN, "releaseStage", null).get(0));
    }

    @Test
    public void sendToBackgroundMovesTaskBack() {
        assertTrue(dart.invokeMethod("android_app_retain", "other", null).isEmpty());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertTrue(dart.invokeMethod("android_app_retain", "sendToBackground", null).isEmpty());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void selectSpeakerTogglesSpeakerphone() {
        AudioManager audio = audioManager();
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
        shadowOf(audioManager()).addInputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Front Camera", "Back Camera", WIRED, "Bluetooth Microphone (robolectric)"),
                lastStage().get("devices"));
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Front Camera", WIRED, "Bluetooth Microphone (robolectric)"), lastStage().get("devices"));
    }

    private Map<?, ?> lastStage() {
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
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
