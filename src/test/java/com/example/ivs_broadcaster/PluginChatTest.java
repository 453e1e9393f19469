/*
 * Drives the plugin's chat methods through the Flutter method channel while a ChatServiceStandIn
 * serves the chat host, and checks both what Dart hears back and what the service saw. Each test
 * starts the service, launches MainActivity under Robolectric and subscribes to the room and stage
 * event channels before making any call. Events from socket threads only become visible once the
 * main looper is drained, so event checks go through awaitMain rather than looking once.
 */
package com.example.ivs_broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.ivs.chat.messaging.ChatServiceStandIn;
import com.zennero.devdarshan.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The plugin's chat (join, send, leave) against the chat service stand-in at the region's chat host. */
@RunWith(RobolectricTestRunner.class)
public class PluginChatTest {
    /**
     * Its opened, received and closed queues are polled with timeouts, so a test blocks until the
     * socket activity happens or gets null when the wait runs out.
     */
    private final ChatServiceStandIn service = new ChatServiceStandIn();
    private DartExecutor dart;
    private List<Object> stageEvents;
    private List<Object> roomEvents;

    @Before
    public void startAppAndService() throws Exception {
        service.startAtChatHost();
        // setup() runs the activity's whole start lifecycle, so the Flutter engine and its plugins
        // exist before the channels are listened to.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // The returned list fills as events reach Dart. Subscribing before any call means early
        // events are not missed.
        roomEvents = dart.listen("ivs_broadcaster/room_events", null);
        stageEvents = dart.listen("ivs_broadcaster/stage_events", null);
    }

    @After
    public void stopService() throws Exception {
        // Leaving stops the Bluetooth link that joinStage started, which outlives the test's app.
        call("leaveStage", null);
        service.shutdown();
    }

    @Test
    public void joinConnectsTheRoomThenTheStageAndLeaveDisconnects() throws Exception {
        // The payload allows subscribing but not publishing. Only this middle segment is built,
        // and it is framed by fixed first and last segments.
        String payload = "{\"resource\":\"stage\",\"jti\":\"p1\",\"capabilities\":{\"allow_publish\":false,\"allow_subscribe\":true}}";
        Map<String, Object> stage = new HashMap<>();
        stage.put("token", "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".sig");
        stage.put("shouldPublish", false);
        stage.put("isPrivateCall", false);
        // With now false the stage does not connect at once: no CONNECTED state appears after
        // idling, and only the later join call brings the stage up.
        stage.put("now", false);
        assertEquals("success", call("joinStage", stage).get(0));
        idle();
        assertFalse(stageEvents.toString().contains("state=CONNECTED"));

        // join answers success with a null result. The token's user is what the service reports as
        // opened.
        assertEquals(Arrays.asList("success", null), call("join", join("2030-01-01T00:00:00.000")));
        assertEquals("alice", service.opened.poll(10, TimeUnit.SECONDS));
        // The stage's connection is awaited only after the room socket has opened, showing that
        // the deferred stage join waits for the room.
        awaitMain(() -> stageEvents.toString().contains("state=CONNECTED"));

        Map<String, String> attributes = new HashMap<>();
        attributes.put("viewers", "2");
        // The equality check below expects exactly one map of the event name and its attributes,
        // so it also proves nothing else arrived on the room channel.
        service.sendEvent("liveRoom:update", attributes);
        awaitMain(() -> !roomEvents.isEmpty());
        Map<String, Object> event = new HashMap<>();
        event.put("event", "liveRoom:update");
        event.put("data", attributes);
        assertEquals(Arrays.asList(event), roomEvents);

        // envSwitch true puts the dev marker into the sent frame, and false switches it to prod.
        // The number passed to send appears as userId inside escaped quotes, so it travels as JSON
        // nested in a string.
        call("envSwitch", true);
        call("send", "42");
        String heartbeat = service.received.poll(10, TimeUnit.SECONDS);
        // The frame doubles as the failure message, so a failure prints what was actually
        // received.
        assertTrue(heartbeat, heartbeat.contains("::dev::") && heartbeat.contains("\\\"userId\\\":42,"));
        call("envSwitch", false);
        call("send", "42");
        assertTrue(service.received.poll(10, TimeUnit.SECONDS).contains("::prod::"));

        call("leave", null);
        assertEquals("alice", service.closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void joinWithAnUnparsableDateAnswersAnErrorAndMakesNoRoom() throws Exception {
        // A date the parser rejects becomes Dart's error: the code CHAT_ERROR, the parser's
        // message and null details.
        assertEquals(Arrays.asList("error", "CHAT_ERROR", "Unparseable date: \"next week\"", null), call("join", join("next week")));
        // Half a second with no opened socket is taken as proof that no room was made.
        assertNull(service.opened.poll(500, TimeUnit.MILLISECONDS));
    }

    private List<Object> call(String method, Object arguments) {
        // Returns the reply as a list whose first item is success, error or notImplemented,
        // followed by that reply's values.
        return dart.invokeMethod("ivs_broadcaster", method, arguments);
    }

    /**
     * Only expiryIso varies. sessionExpiryIso is always a parsable string, so a parse failure in
     * the second test comes from expiryIso.
     */
    private static Map<String, Object> join(String expiry) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("token", "alice.token");
        arguments.put("sessionExpiryIso", "2030-01-01T00:00:00.000");
        arguments.put("expiryIso", expiry);
        return arguments;
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper. It does not wait for work
        // other threads have yet to post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The room's callbacks come on the socket's threads and post their work to the main looper.
    private static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, draining the looper each round. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
