/*
 * Covers three parts of the player under Robolectric. Configuration merges experiment groups into
 * its settings and its JSON form. HlsSource posts load and error callbacks through a Handler.
 * HardwareInfo reports values from the host's EGL and runtime. ShadowHlsSource replaces
 * HlsSource's id and URI lookups with values derived from the handle, so the test can predict
 * them.
 */
package com.amazonaws.ivs.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.player.Experiments.Experiment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = PlayerTest.ShadowHlsSource.class)
public class PlayerTest {
    /** The native source's answers, derived from its handle. */
    @Implements(HlsSource.class)
    public static class ShadowHlsSource {
        @Implementation
        protected String getId(long source) {
            // Handle 7 gives id "source-7".
            return "source-" + source;
        }

        @Implementation
        protected String getUri(long source) {
            return "https://example.com/" + source + ".m3u8";
        }
    }

    private static Configuration configured(String aspect, String hevc, String superRes) {
        // Only these three experiments get groups; any other experiment is left unset.
        Map<Experiment, String> groups = new EnumMap<>(Experiment.class);
        groups.put(Experiment.RESOLUTION_FILTER_ASPECT_RATIO_MODE, aspect);
        groups.put(Experiment.HEVC, hevc);
        groups.put(Experiment.SUPER_RES, superRes);
        Configuration configuration = new Configuration();
        configuration.overrideWith(new Experiments(groups));
        return configuration;
    }

    private static JSONArray codecs(Configuration configuration) throws Exception {
        // The codec list is read from the configuration's JSON text, under the media object.
        return new JSONObject(configuration.toString()).getJSONObject("media").getJSONArray(Configuration.KEY_CODEC);
    }

    @Test
    public void configurationDefaultsAndExperimentOverrides() throws Exception {
        Configuration defaults = new Configuration();
        // Defaults give no resolution filter mode, super resolution off and an empty codec list.
        assertNull(defaults.getString(Configuration.Group.ADAPTIVE_BITRATE, Configuration.KEY_RESOLUTION_FILTER_MODE));
        assertFalse(defaults.getBoolean(Configuration.Group.SUPER_RESOLUTION, Configuration.KEY_ENABLE));
        assertEquals(0, codecs(defaults).length());
        // An experiment map with no groups leaves every default unchanged.
        defaults.overrideWith(new Experiments(new EnumMap<>(Experiment.class)));
        assertEquals(0, codecs(defaults).length());

        // Treatment groups set the aspect-ratio filter and enable super resolution. They also add
        // an HEVC entry whose settings skip the platform support checks.
        Configuration treated = configured("treatment", "forceOn", "treatment_v0.0");
        assertEquals(Configuration.VALUE_ASPECT_RATIO,
                treated.getString(Configuration.Group.ADAPTIVE_BITRATE, Configuration.KEY_RESOLUTION_FILTER_MODE));
        assertTrue(treated.getBoolean(Configuration.Group.SUPER_RESOLUTION, Configuration.KEY_ENABLE));
        JSONObject hevc = codecs(treated).getJSONObject(0);
        assertEquals("hvc1", hevc.getString("codecString"));
        assertTrue(hevc.getJSONObject("setting").getBoolean("skipPlatformSupportChecks"));

        // Control groups keep the defaults for filtering and super resolution, but the HEVC
        // holdback still adds a codec entry, marked disableUse.
        Configuration held = configured("control", "holdback", "control_v0.0");
        assertNull(held.getString(Configuration.Group.ADAPTIVE_BITRATE, Configuration.KEY_RESOLUTION_FILTER_MODE));
        assertFalse(held.getBoolean(Configuration.Group.SUPER_RESOLUTION, Configuration.KEY_ENABLE));
        assertEquals(1, codecs(held).length());
        assertTrue(codecs(held).getJSONObject(0).getJSONObject("setting").getBoolean("disableUse"));
    }

    @Test
    public void hlsSourcePostsCallbacksToItsHandler() {
        List<Source> loaded = new ArrayList<>();
        List<Source.LoadError> errors = new ArrayList<>();
        HlsSource source = new HlsSource(new Handler(Looper.getMainLooper()), new Source.Listener() {
            @Override
            public void onLoad(Source s) {
                loaded.add(s);
            }

            @Override
            public void onError(Source.LoadError error) {
                errors.add(error);
            }
        });
        // The shadow builds this source's id and URI from handle 7.
        source.setHandle(7);
        source.handleLoad();
        source.handleError(1, 404, "not found");
        source.handleError(99, 500, "odd");
        // The load and the two errors are only posted, so the lists stay empty until the main
        // looper runs.
        assertTrue(loaded.isEmpty() && errors.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(source), loaded);
        Source.LoadError error = errors.get(0);
        assertEquals("source-7", error.getId());
        assertEquals(Uri.parse("https://example.com/7.m3u8"), error.getUri());
        // Error type 1 maps to NETWORK, while 99 falls back to UNKNOWN, as the next check on the
        // second error shows.
        assertEquals(ErrorType.NETWORK, error.getErrorType());
        assertEquals(404, error.getCode());
        assertEquals("not found", error.getMessage());
        assertEquals(ErrorType.UNKNOWN, errors.get(1).getErrorType());

        // Once released the source has no handle, and an error carries empty details.
        source.release();
        // An error reported after release still reaches the listener.
        source.handleError(2, 0, "late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", errors.get(2).getId());
        assertEquals(Uri.EMPTY, errors.get(2).getUri());
    }

    @Test
    public void hardwareInfoOnTheHost() {
        // The host's EGL gives a display and context but no GL strings.
        HardwareInfo info = HardwareInfo.create(RuntimeEnvironment.getApplication());
        assertNotNull(info);
        assertNull(info.getGPUVendor());
        assertArrayEquals(new String[0], info.getGPUExtensions());
        // The core count equals the processors the JVM reports.
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getTotalCoreCount());

        info.release();
        // After release the GL strings read as empty strings, whereas the vendor was null before.
        assertEquals("", info.getGPUVendor());
        assertEquals("", info.getGPURenderer());
        assertEquals("", info.getGlVersion());
    }
}
