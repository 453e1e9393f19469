/*
 * Tests the stage audio manager singleton: its presets and configuration, and its refusal to
 * change them while a stage or device discovery is unreleased. It also checks that the system
 * audio mode switches to communication when a Bluetooth microphone is attached. Each test resets
 * the static instance, then drives Stage and its session, read by reflection, against shadow
 * devices from DevicesTest. The last test checks which device exchanges and mixer bindings the
 * session refuses with an invalid-parameter error.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StageAudioManagerTest {
    private Context context;
    private StageAudioManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(StageAudioManager.class, "gInstance", null);
        manager = StageAudioManager.getInstance(context);
    }

    @Test
    public void presetsAndConfigurationAreRefusedWhileStageOrDiscoveryIsUnreleased() {
        // A fresh manager reports VOICE_COMMUNICATION; STUDIO switches it to voice performance,
        // music content and media usage.
        assertEquals(StageAudioManager.Source.VOICE_COMMUNICATION, manager.getSource());
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        assertEquals(StageAudioManager.Source.VOICE_PERFORMANCE, manager.getSource());
        assertEquals(StageAudioManager.ContentType.MUSIC, manager.getContentType());
        assertEquals(StageAudioManager.Usage.MEDIA, manager.getUsage());
        // setConfiguration sets source, content type and usage directly rather than through a
        // preset.
        manager.setConfiguration(StageAudioManager.Source.GENERIC, StageAudioManager.ContentType.SPEECH, StageAudioManager.Usage.GAME);
        assertEquals(StageAudioManager.Usage.GAME, manager.getUsage());

        // An unreleased stage blocks preset changes, and a live discovery blocks mode management
        // and configuration. Once both are released, VIDEO_CHAT applies with voice communication
        // usage.
        Stage stage = new Stage(context, "token", null);
        assertThrows(IllegalStateException.class, () -> manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT));
        stage.release();
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        assertThrows(IllegalStateException.class, () -> manager.setAudioModeManagementEnabled(false));
        assertThrows(IllegalStateException.class, () -> manager.setConfiguration(StageAudioManager.Source.GENERIC,
                StageAudioManager.ContentType.MUSIC, StageAudioManager.Usage.MEDIA));
        discovery.release();
        manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT);
        assertEquals(StageAudioManager.Usage.VOICE_COMMUNICATION, manager.getUsage());
    }

    @Test
    public void joiningStartsTheAudioThatCountsBluetoothMicrophonesForTheDefaultOne() {
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        Stage stage = new Stage(context, StageTest.token("s1", "p1", true, true), null);
        // Idling lets the work queued by join run before the Bluetooth microphone is added.
        stage.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Heard through the device callbacks that the stage's audio start registered.
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        Session session = ReflectionHelpers.getField(stage, "session");
        // With a Bluetooth microphone counted, attaching the default built-in microphone puts the
        // system in communication mode, even under the STUDIO preset.
        session.attachDevice(DeviceDiscovery.readLocalDevices(context).get(0));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode());
        stage.release();
    }

    @Test
    public void publishingBluetoothMicrophoneSwitchesToCommunicationMode() {
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // A stage that joined under the default preset and was released leaves the mode normal.
        Stage first = new Stage(context, "token", null);
        // onJoinStarted is called directly instead of through join.
        manager.onJoinStarted(first);
        first.release();
        // The preset can change here only because first has already been released.
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Stage stage = new Stage(context, "token", null);
        Session session = ReflectionHelpers.getField(stage, "session");
        List<Device> devices = DeviceDiscovery.readLocalDevices(context);
        Device builtIn = devices.get(0);
        Device bluetooth = devices.get(1);
        assertTrue(builtIn.getDescriptor().isDefault);
        assertEquals(Device.Descriptor.Position.BLUETOOTH, bluetooth.getDescriptor().position);

        // The default microphone alone, with no Bluetooth microphone counted, leaves the mode.
        session.attachDevice(builtIn);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // Attaching the Bluetooth microphone switches to communication mode, and detaching it
        // returns the mode to normal.
        session.attachDevice(bluetooth);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        session.detachDevice(bluetooth);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        stage.release();
    }

    @Test
    public void sessionRefusesExchangesItCannotMake() {
        DevicesTest.addCamera(context, "0", CameraCharacteristics.LENS_FACING_FRONT);
        DevicesTest.addCamera(context, "1", CameraCharacteristics.LENS_FACING_BACK);
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        List<Device> devices = DeviceDiscovery.readLocalDevices(context);
        Device front = devices.get(0);
        Device back = devices.get(1);
        Session session = new Session(context, null);
        // initMixer runs before any binding on session.mixer below.
        session.initMixer();

        session.detachDevice(front);
        // An exchange needs the old device attached: with front detached the call is refused, and
        // so is exchanging a camera for the microphone.
        assertInvalidParameter(() -> session.exchangeDevices(front, back.getDescriptor(), null));
        session.attachDevice(front);
        assertInvalidParameter(() -> session.exchangeDevices(front, devices.get(2).getDescriptor(), null));
        session.exchangeDevices(front, back.getDescriptor(), null);
        // After a valid exchange front no longer binds, while back, its replacement, binds to the
        // default slot.
        assertInvalidParameter(() -> session.mixer.bind(front, "default"));
        session.mixer.bind(back, "default");
        session.release();
    }

    private static void assertInvalidParameter(Runnable call) {
        // Both kinds of refusal surface as a BroadcastException that carries
        // ERROR_INVALID_PARAMETER.
        BroadcastException e = assertThrows(BroadcastException.class, call::run);
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, e.getError());
    }
}
