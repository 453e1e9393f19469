/*
 * Checks the range checks in the stage video, audio, mixer canvas and jitter-buffer configuration
 * setters, and the contents of the broadcast presets, under Robolectric with a plain Application.
 * Each bounds test sets values at the edges of an accepted range and expects
 * IllegalArgumentException one step outside it. It then reads the getter back to show that a
 * refused call left the last accepted value in place.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationTest {
    @Test
    public void stageVideoConfigurationBounds() {
        StageVideoConfiguration config = new StageVideoConfiguration();
        // 2,500,000 and 100,000 are accepted as the bitrate ends; the asserts below show that one
        // past either end throws.
        config.setMaxBitrate(2500000);
        config.setMinBitrate(100000);
        assertThrows(IllegalArgumentException.class, () -> config.setMaxBitrate(2500001));
        assertThrows(IllegalArgumentException.class, () -> config.setMinBitrate(99999));
        // A target framerate of 10 is accepted and 31 is refused.
        config.setTargetFramerate(10);
        assertThrows(IllegalArgumentException.class, () -> config.setTargetFramerate(31));
        // 720x1280 is accepted, but 800 wide against 1280 and a side of 159 are both refused.
        config.setSize(new BroadcastConfiguration.Vec2(720, 1280));
        assertThrows(IllegalArgumentException.class, () -> config.setSize(new BroadcastConfiguration.Vec2(800, 1280)));
        assertThrows(IllegalArgumentException.class, () -> config.setSize(new BroadcastConfiguration.Vec2(159, 640)));
        // Fps and size are set together: 30 with 1920x1080 is accepted, while 5 with no size and 0
        // with 1920x300 are refused. The refused calls leave the fps at 30.
        config.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(1920, 1080));
        assertThrows(IllegalArgumentException.class, () -> config.setCameraCaptureQuality(5, null));
        assertThrows(IllegalArgumentException.class, () -> config.setCameraCaptureQuality(0, new BroadcastConfiguration.Vec2(1920, 300)));
        assertEquals(30, config.getCameraCaptureQualityFps());
        // Zero fps with a null size is accepted and leaves the stored size null.
        config.setCameraCaptureQuality(0, null);
        assertNull(config.getCameraCaptureQualitySize());
    }

    @Test
    public void stageAudioConfigurationBounds() {
        StageAudioConfiguration config = new StageAudioConfiguration();
        // The default audio bitrate is 64000. 12000 and 128000 are the accepted ends, and after
        // the refused 11999 and 128001 the value stays 128000.
        assertEquals(64000, config.getMaxBitrate());
        config.setMaxBitrate(12000);
        config.setMaxBitrate(128000);
        assertThrows(IllegalArgumentException.class, () -> config.setMaxBitrate(11999));
        assertThrows(IllegalArgumentException.class, () -> config.setMaxBitrate(128001));
        assertEquals(128000, config.getMaxBitrate());
    }

    @Test
    public void stageConfigurationCanvasBounds() {
        StageConfiguration config = new StageConfiguration();
        // 1920x1080 fits the canvas; 1920x1200 and 159x640 are refused, and the height still reads
        // 1080.
        config.setMixerCanvasSize(1920, 1080);
        assertThrows(IllegalArgumentException.class, () -> config.setMixerCanvasSize(1920, 1200));
        assertThrows(IllegalArgumentException.class, () -> config.setMixerCanvasSize(159, 640));
        assertEquals(1080, config.getMixerCanvasSize().y, 0);
    }

    @Test
    public void jitterBufferDelayBounds() {
        SubscribeConfiguration subscribe = new SubscribeConfiguration();
        JitterBufferConfiguration config = subscribe.jitterBuffer;
        // A new subscribe configuration starts on the DEFAULT preset. Custom delays of 0 and 10000
        // ms are accepted, and after the refused 10001 and -1 the stored delay is still the last
        // accepted 0.
        assertEquals(JitterBufferConfiguration.JitterBufferDelay.JitterBufferMinDelayPreset.DEFAULT, config.getMinDelay().preset);
        config.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.CUSTOM(10000));
        config.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.CUSTOM(0));
        assertThrows(IllegalArgumentException.class, () -> config.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.CUSTOM(10001)));
        assertThrows(IllegalArgumentException.class, () -> config.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.CUSTOM(-1)));
        assertEquals(0, ((JitterBufferConfiguration.CustomJitterBufferDelay) config.getMinDelay()).delayInMS);
    }

    @Test
    public void presetConfigurations() {
        BroadcastConfiguration portrait = Presets.Configuration.STANDARD_PORTRAIT;
        BroadcastConfiguration landscape = Presets.Configuration.STANDARD_LANDSCAPE;
        // The standard portrait and landscape presets carry the same size with width and height
        // swapped.
        assertEquals(portrait.video.getSize().x, landscape.video.getSize().y, 0);
        assertEquals(portrait.video.getSize().y, landscape.video.getSize().x, 0);

        // The lambda edits both the video size and a mixer slot name, yet the asserts show the
        // portrait preset still reads width 720 and slot name default afterwards.
        BroadcastConfiguration changed = portrait.changing(config -> {
            config.video.setSize(100, 100);
            config.mixer.slots[0].setName("changed");
            return config;
        });
        assertEquals(100, changed.video.getSize().x, 0);
        assertEquals(720, portrait.video.getSize().x, 0);
        assertEquals("default", portrait.mixer.slots[0].name);

        assertEquals(1200000, Presets.Configuration.BASIC_PORTRAIT.video.initialBitrate);
        assertEquals(854, Presets.Configuration.BASIC_PORTRAIT.video.getSize().y, 0);
        // The gaming landscape preset has two slots: a game slot 1280 wide and a second slot at
        // 980,520. In gaming portrait the second slot sits at y 1080.
        BroadcastConfiguration.Mixer.Slot[] slots = Presets.Configuration.GAMING_LANDSCAPE.mixer.slots;
        assertEquals(2, slots.length);
        assertEquals("game", slots[0].name);
        assertEquals(1280, slots[0].size.x, 0);
        assertEquals(980, slots[1].position.x, 0);
        assertEquals(520, slots[1].position.y, 0);
        assertEquals(1080, Presets.Configuration.GAMING_PORTRAIT.mixer.slots[1].position.y, 0);
    }
}
