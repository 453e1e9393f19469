/*
 * Tests several broadcast pieces under Robolectric: shader resource lookup, the reference count on
 * the media projection wrapper, participant and surface descriptors, and the mute listener on a
 * local audio stream. Real objects are built wherever possible. The projection binder is a dynamic
 * proxy, and the participant image source is built through its constructor by reflection.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.projection.IMediaProjection;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeDrivenPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readResourceReadsKnownShadersOnly() {
        // Known shader names return their source text; an unknown name such as es4_base returns
        // null.
        String vertex = Platform.readResource(context, "es2_base");
        assertTrue(vertex.contains("gl_Position"));
        assertTrue(Platform.readResource(context, "es3_nv12_bgra").startsWith("#version 300 es\n"));
        assertNull(Platform.readResource(context, "es4_base"));
    }

    @Test
    public void mediaProjectionCountsRetainsAndReleases() {
        IMediaProjection binder = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        android.media.projection.MediaProjection projection = new android.media.projection.MediaProjection(context, binder);
        MediaProjection wrapper = new MediaProjection(projection);
        // retain returns the wrapper itself and adds a reference. The first release leaves the
        // projection held and the second drops it to null. A retain after that does not bring it
        // back.
        assertSame(wrapper, wrapper.retain());
        wrapper.release();
        assertSame(projection, wrapper.getProjection());
        wrapper.release();
        assertNull(wrapper.getProjection());
        wrapper.retain();
        wrapper.release();
        assertNull(wrapper.getProjection());
    }

    @Test
    public void participantAndSurfaceDescriptors() {
        // The audio descriptor has urn webrtc_source:p1:audio and type USER_AUDIO. The video one
        // uses the participant id as deviceId and lists an IMAGE stream.
        Device.Descriptor audio = ParticipantImageSource.createParticipantDescriptor("arn", "p1", true);
        assertEquals("webrtc_source:p1:audio", audio.urn);
        assertEquals("Participant p1 (Audio)", audio.friendlyName);
        assertEquals(Device.Descriptor.DeviceType.USER_AUDIO, audio.type);
        Device.Descriptor video = ParticipantImageSource.createParticipantDescriptor("arn", "p1", false);
        assertEquals("p1", video.deviceId);
        assertEquals(Device.Descriptor.StreamType.IMAGE, video.streams[0]);

        Handler handler = new Handler(Looper.getMainLooper());
        // Each new surface source takes the next id from 999 or above, so the second source's
        // deviceId and urn are the first's id plus one.
        SurfaceSource first = new SurfaceSource(context, null, null, handler, "a", 0, false);
        SurfaceSource second = new SurfaceSource(context, null, null, handler, "b", 0, false);
        int firstId = Integer.parseInt(first.getDescriptor().deviceId);
        assertTrue(firstId >= 999);
        assertEquals(Integer.toString(firstId + 1), second.getDescriptor().deviceId);
        assertEquals("surface:" + (firstId + 1), second.getDescriptor().urn);

        // The source is built by reflection from the video descriptor, and it hands back that same
        // descriptor object and the given participant id.
        ParticipantImageSource participant = ReflectionHelpers.callConstructor(ParticipantImageSource.class,
                ClassParameter.from(Device.Descriptor.class, video), ClassParameter.from(Context.class, context),
                ClassParameter.from(Handler.class, handler), ClassParameter.from(String.class, "p1"), ClassParameter.from(long.class, 0L));
        assertEquals("p1", participant.getParticipantId());
        assertSame(video, participant.getDescriptor());
    }

    @Test
    public void streamListenerHearsMuteChangeOnce() {
        DevicesTest.addMicrophone(context, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        AudioLocalStageStream stream = new AudioLocalStageStream(DeviceDiscovery.readLocalDevices(context).get(0));
        List<Boolean> heard = new ArrayList<>();
        stream.setListener(new StageStream.Listener() {
            @Override
            public void onRTCStats(Map<String, Map<String, String>> map) {
            }

            @Override
            public void onLocalAudioStats(LocalAudioStats stats) {
            }

            @Override
            public void onLocalVideoStats(List<LocalVideoStats> stats) {
            }

            @Override
            public void onRemoteAudioStats(RemoteAudioStats stats) {
            }

            @Override
            public void onRemoteVideoStats(RemoteVideoStats stats) {
            }

            @Override
            public void onMutedChanged(boolean isMuted) {
                heard.add(isMuted);
            }
        });
        // Setting the same mute state twice notifies the listener only once.
        stream.setMuted(true);
        stream.setMuted(true);
        assertTrue(stream.getMuted());
        assertEquals(List.of(true), heard);
        // A handle of 7 is set before unmuting, and the listener still hears the change to false.
        stream.setHandle(7);
        stream.setMuted(false);
        assertEquals(List.of(true, false), heard);
    }
}
