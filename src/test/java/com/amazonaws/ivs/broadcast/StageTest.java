/*
 * Exercises Stage under Robolectric. Each test builds stages from hand-made tokens and a fixed
 * strategy, joins them on the main looper, and runs the queued work with idle(). It then compares
 * the ordered event log that a Recorder renderer kept. The @Before method registers a front camera
 * and a wired-headset input, so device discovery finds a camera and a microphone for
 * cameraAndMic() to pick by position. Two stages joined with the same stage id see each other as
 * participants, which lets one test cover the publish side and the subscribe side together.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StageTest {
    private Context context;

    @Before
    public void addDevices() {
        // The camera and audio shadows below are reached through this application context, so the
        // devices must be added to its services before any Stage or DeviceDiscovery is built from
        // it.
        context = RuntimeEnvironment.getApplication();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // cameraAndMic() takes index 0 as the camera, so this camera must be listed ahead of the
        // microphone.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", front);
        // The builder can't make a built-in microphone on this SDK (its type reads as unknown).
        shadowOf(context.getSystemService(AudioManager.class))
                .addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
    }

    @Test
    public void publishingTokenJoinsAndPublishesTheStrategysStreams() {
        Recorder r = new Recorder();
        LocalStageStream[] local = cameraAndMic();
        // Publish and subscribe are both allowed, and the strategy publishes the camera and the
        // microphone for every participant.
        Stage stage = new Stage(context, token("s1", "p1", true, true), new Fixed(local));
        stage.addRenderer(r);
        // join() only queues work on the paused main looper, so no renderer event exists until
        // idle() runs it.
        stage.join();
        idle();

        // The local participant's two streams are added before any publish attempt, and the
        // connection states come first.
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "joined p1", "added p1 2", "p1 ATTEMPTING_PUBLISH", "p1 PUBLISHED"), r.events);
        // The renderer receives the strategy's own local streams, in the order the strategy gave
        // them.
        assertEquals(Arrays.asList(local), r.streams);
        // Once published, the camera stream holds a handle other than zero.
        assertNotEquals(0, local[0].getHandle());
        stage.release();
    }

    @Test
    public void secondStageSubscribesUntilThePublisherStopsAndLeaves() {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        LocalStageStream[] local = cameraAndMic();
        // The camera is muted before joining, so the subscriber's first view of the video is
        // already muted.
        local[0].setMuted(true);
        Stage a = new Stage(context, token("s1", "p1", true, true), new Fixed(local));
        a.addRenderer(ra);
        a.join();
        idle();
        // No streams means shouldPublishFromParticipant returns false, so p2 only watches.
        Stage b = new Stage(context, token("s1", "p2", false, true), new Fixed());
        b.addRenderer(rb);
        b.join();
        idle();

        // p2 sees itself join first, then p1 as already published; p1's streams reach it only
        // after SUBSCRIBED.
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "joined p2", "joined p1", "p1 PUBLISHED",
                "p1 ATTEMPTING_SUBSCRIBE", "p1 SUBSCRIBED", "added p1 2"), rb.events);
        // Remote streams arrive audio first and video second, the reverse of the camera-then-mic
        // order that was published.
        assertTrue(rb.streams.get(0) instanceof AudioStageStream && rb.streams.get(1) instanceof ImageStageStream);
        assertTrue(ra.events.contains("joined p2"));
        // The camera's mute reaches the subscriber as a muted video stream, and so does its unmute.
        assertTrue(rb.streams.get(1).getMuted());
        // The unmute travels only when the looper runs, hence the idle() before the check.
        local[0].setMuted(false);
        idle();
        assertFalse(rb.streams.get(1).getMuted());

        // An empty strategy turns publishing off for p1, so both renderers lose p1's two streams.
        // On the publisher the removal is reported before NOT_PUBLISHED.
        a.replaceStrategy(new Fixed());
        idle();
        assertTrue(ra.streams.isEmpty() && rb.streams.isEmpty());
        assertEquals(Arrays.asList("removed p1 2", "p1 NOT_PUBLISHED"), ra.events.subList(ra.events.size() - 2, ra.events.size()));
        assertTrue(rb.events.contains("p1 NOT_SUBSCRIBED"));

        // Leaving ends the publisher's connection, and the other stage sees p1 leave as its last
        // event.
        a.leave();
        idle();
        assertEquals("DISCONNECTED", ra.events.get(ra.events.size() - 1));
        assertEquals("left p1", rb.events.get(rb.events.size() - 1));
        a.release();
        b.release();
    }

    @Test
    public void joinRulesAndLateRenderer() throws Exception {
        Stage malformed = new Stage(context, "not-a-token", new Fixed());
        // A token that cannot be parsed makes join() throw; only the exception class is checked
        // here.
        assertThrows(BroadcastException.class, malformed::join);

        Stage released = new Stage(context, token("s1", "p1", true, true), new Fixed());
        released.release();
        // A released stage refuses join() with ERROR_INVALID_STATE.
        assertEquals(ErrorType.ERROR_INVALID_STATE, assertThrows(BroadcastException.class, released::join).getError());

        Stage stage = new Stage(context, token("s1", "p2", true, true), new Fixed(cameraAndMic()));
        AtomicReference<BroadcastException> offMain = new AtomicReference<>();
        // The exception is caught inside the thread and carried back in the AtomicReference;
        // thread.join() makes it visible before the check. If nothing were thrown, the reference
        // would stay null and the check would fail.
        Thread thread = new Thread(() -> offMain.set(assertThrows(BroadcastException.class, stage::join)));
        thread.start();
        thread.join();
        assertEquals(ErrorType.ERROR_WRONG_THREAD, offMain.get().getError());

        // The off-thread refusal leaves the stage joinable from the main thread.
        stage.join();
        idle();
        Device mic = cameraAndMic()[1].getDevice();
        // Two audio streams on one microphone make replaceStrategy throw, and the stage keeps the
        // camera-and-mic strategy it already had.
        assertThrows(BroadcastException.class, () -> stage.replaceStrategy(new Fixed(new AudioLocalStageStream(mic), new AudioLocalStageStream(mic))));

        // A renderer added now is told the state so far, with the streams the refused strategy left.
        Recorder late = new Recorder();
        stage.addRenderer(late);
        // The late renderer gets only the present state, CONNECTED with no CONNECTING, then p2's
        // join, publish state and two streams.
        assertEquals(Arrays.asList("CONNECTED", "joined p2", "p2 PUBLISHED", "added p2 2"), late.events);

        // Leaving ends the subscriptions for every renderer, not just the first.
        Stage viewer = new Stage(context, token("s1", "p3", false, true), new Fixed());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        viewer.addRenderer(first);
        viewer.addRenderer(second);
        // Both renderers are attached before join, so each receives the subscription to p2.
        viewer.join();
        idle();
        viewer.leave();
        idle();
        assertTrue(first.events.contains("p2 NOT_SUBSCRIBED") && second.events.contains("p2 NOT_SUBSCRIBED"));
        viewer.release();
        malformed.release();
        stage.release();
    }

    /**
     * Runs every task queued on the main looper; the stage delivers its work and its callbacks
     * there.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The front camera and the microphone, as a strategy would find them.
    private LocalStageStream[] cameraAndMic() {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        List<Device> devices = discovery.listLocalDevices();
        // Discovery is released right after listing, and the listed devices are still used
        // afterwards.
        discovery.release();
        // Index 0 is the camera and index 1 the microphone, in the order addDevices() registered
        // them.
        return new LocalStageStream[] {new ImageLocalStageStream(devices.get(0)), new AudioLocalStageStream(devices.get(1))};
    }

    // An unsigned token; the service reads the stage, the participant and the capabilities.
    static String token(String stage, String participant, boolean publish, boolean subscribe) {
        // URL-safe base64 without padding, the encoding used for each JWT segment.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The participant id goes in the jti claim and the two capability flags under
        // capabilities. The values are joined in unescaped, so ids containing quotes would break
        // the JSON.
        String payload = "{\"resource\":\"" + stage + "\",\"jti\":\"" + participant + "\",\"capabilities\":{\"allow_publish\":"
                + publish + ",\"allow_subscribe\":" + subscribe + "}}";
        // The token is header, payload and a fixed third segment joined by dots; the third segment
        // is not computed from the other two.
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    // Publishes the given streams, nothing when there are none, and subscribes to everyone.
    private static class Fixed implements Stage.Strategy {
        /**
         * A fixed-size list view of the arguments, returned as-is for every participant.
         */
        private final List<LocalStageStream> streams;

        Fixed(LocalStageStream... streams) {
            this.streams = Arrays.asList(streams);
        }

        @Override
        public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participantInfo) {
            // Publishing is decided by the stream count alone, so new Fixed() yields a stage that
            // only subscribes.
            return !streams.isEmpty();
        }

        @Override
        public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participantInfo) {
            return Stage.SubscribeType.AUDIO_VIDEO;
        }

        @Override
        public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participantInfo) {
            return streams;
        }
    }

    private static class Recorder implements StageRenderer {
        /**
         * Events in the order the stage reported them, formatted so tests can compare whole lists.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Streams currently live for this renderer: added on onStreamsAdded and dropped on
         * onStreamsRemoved, so an empty list means everything seen was removed.
         */
        final List<StageStream> streams = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(Stage stage, Stage.ConnectionState state, BroadcastException exception) {
            events.add(state.name());
        }

        @Override
        public void onParticipantJoined(Stage stage, ParticipantInfo info) {
            events.add("joined " + info.participantId);
        }

        @Override
        public void onParticipantLeft(Stage stage, ParticipantInfo info) {
            events.add("left " + info.participantId);
        }

        @Override
        public void onParticipantPublishStateChanged(Stage stage, ParticipantInfo info, Stage.PublishState state) {
            // Publish and subscribe states share one "id STATE" format, for example "p1 PUBLISHED"
            // or "p1 SUBSCRIBED".
            events.add(info.participantId + " " + state);
        }

        @Override
        public void onParticipantSubscribeStateChanged(Stage stage, ParticipantInfo info, Stage.SubscribeState state) {
            events.add(info.participantId + " " + state);
        }

        @Override
        public void onStreamsAdded(Stage stage, ParticipantInfo info, List<StageStream> added) {
            streams.addAll(added);
            events.add("added " + info.participantId + " " + added.size());
        }

        @Override
        public void onStreamsRemoved(Stage stage, ParticipantInfo info, List<StageStream> removed) {
            // removeAll matches by equals, so the stage must pass the same stream objects it added
            // earlier.
            streams.removeAll(removed);
            events.add("removed " + info.participantId + " " + removed.size());
        }
    }
}
