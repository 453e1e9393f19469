/*
 * Exercises device discovery, the device presets and the Bluetooth SCO callback against
 * Robolectric's shadow camera and audio services. The static addCamera and addMicrophone helpers
 * register fake hardware and are also called from the other test classes. setUp clears the
 * StageAudioManager singleton, and tearDown stops SCO and drops the callback, so state does not
 * carry between tests. Discovery is read both by listing and through a listener, and the main
 * looper is idled so change callbacks are delivered before asserting.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The static singleton field is cleared by reflection so no manager from an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(StageAudioManager.class, "gInstance", null);
    }

    @After
    public void tearDown() {
        // These run after every test, including the ones that never started SCO.
        Bluetooth.stopBluetoothSco(context);
        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // LENS_FACING is the only characteristic set; the tests below show discovery naming the
        // cameras from it as Back Camera and Front Camera.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    static AudioDeviceInfo addMicrophone(Context context, int type) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder only knows output types; an input device carries the input port type.
        int inputType = ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class, "convertDeviceTypeToInternalInputDevice", ClassParameter.from(int.class, type));
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mType", inputType);
        // The true flag makes the shadow notify registered device callbacks, which is how the
        // discovery listener and stage audio hear the addition.
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).addInputDevice(info, true);
        return info;
    }

    private static List<String> names(Collection<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device device : devices) {
            names.add(device.getDescriptor().friendlyName);
        }
        return names;
    }

    @Test
    public void discoveryListsDevicesAndReportsChanges() {
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
        addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        addMicrophone(context, AudioDeviceInfo.TYPE_TELEPHONY);
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        List<Device> devices = discovery.listLocalDevices();
        // The telephony input does not appear in the list. Cameras come before microphones, and
        // the built-in microphone is marked default.
        assertEquals(List.of("Back Camera", "Built-in Microphone"), names(devices));
        assertTrue(devices.get(0) instanceof ImageDevice);
        assertTrue(devices.get(1) instanceof AudioDevice);
        assertTrue(devices.get(1).getDescriptor().isDefault);

        List<String> events = new ArrayList<>();
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override
            public void onDevicesAdded(DeviceDiscovery d, Collection<Device> added) {
                events.add("added " + names(added));
            }

            @Override
            public void onDevicesRemoved(DeviceDiscovery d, Collection<Device> removed) {
                events.add("removed " + names(removed));
            }
        });
        // Each addition and removal after the listener is registered arrives as its own event once
        // the looper is idled.
        addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT);
        AudioDeviceInfo headset = addMicrophone(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).removeInputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("added [Front Camera]", "added [Bluetooth Microphone (robolectric)]", "removed [Bluetooth Microphone (robolectric)]"), events);

        // After release the listener hears nothing, so the third camera raises no fourth event.
        discovery.release();
        addCamera(context, "2", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
    }

    @Test
    public void presetDevicesPickFrontOrBackCameraAndDefaultMicrophone() {
        // With no hardware registered, both presets return empty arrays.
        assertEquals(0, Presets.Devices.FRONT_CAMERA(context).length);
        assertEquals(0, Presets.Devices.MICROPHONE(context).length);

        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
        Device.Descriptor[] back = Presets.Devices.BACK_CAMERA(context);
        assertEquals(1, back.length);
        assertEquals(Device.Descriptor.Position.BACK, back[0].position);
        assertEquals(0, Presets.Devices.FRONT_CAMERA(context).length);

        // A Bluetooth microphone alone does not satisfy MICROPHONE; once the built-in one exists,
        // it is returned and marked default.
        addMicrophone(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertEquals(0, Presets.Devices.MICROPHONE(context).length);
        addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        Device.Descriptor[] mic = Presets.Devices.MICROPHONE(context);
        assertEquals(1, mic.length);
        assertTrue(mic[0].isDefault);

        addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT);
        Device.Descriptor[] front = Presets.Devices.FRONT_CAMERA(context);
        // FRONT_CAMERA returns the front camera followed by the microphone, so it has two entries
        // once both exist.
        assertEquals(2, front.length);
        assertEquals(Device.Descriptor.Position.FRONT, front[0].position);
        assertEquals(Device.Descriptor.DeviceType.MICROPHONE, front[1].type);
    }

    @Test
    public void bluetoothCallbackHearsScoStateBroadcasts() {
        List<String> heard = new ArrayList<>();
        Bluetooth.registerBluetoothScoConnectedCallback(new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                heard.add("connected");
            }

            @Override
            public void onBluetoothScoDisconnected() {
                heard.add("disconnected");
            }
        });
        // Callbacks fire only between start and stop: the broadcast sent after stopBluetoothSco is
        // not heard, and SCO then reports off.
        Bluetooth.startBluetoothSco(context);
        sendScoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        sendScoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(List.of("connected", "disconnected"), heard);

        Bluetooth.stopBluetoothSco(context);
        sendScoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(2, heard.size());
        assertFalse(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
    }

    private void sendScoState(int state) {
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        // Idling the main looper delivers the broadcast to the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
