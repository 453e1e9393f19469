package com.amazonaws.ivs.broadcast;

import android.system.Os;

/**
 * A configuration for a stage when publishing.
 *
 * Holds the mixer settings, the mixer canvas size, and the video and audio configurations.
 */
public class StageConfiguration
{
    /**
     * The mixer configuration for this stage.
     */
    public BroadcastConfiguration.Mixer mixer = new BroadcastConfiguration.Mixer();

    /**
     * The canvas size for the mixer.
     */
    private BroadcastConfiguration.Vec2 mixerCanvasSize = new BroadcastConfiguration.Vec2(720.0f, 1280.0f);

    /**
     * The force node hint.
     */
    private String forceNode = "";

    /**
     * The video configuration for this stage
     */
    public StageVideoConfiguration videoConfiguration = new StageVideoConfiguration();

    /**
     * The audio configuration for this stage
     */
    public StageAudioConfiguration audioConfiguration = new StageAudioConfiguration();

    /**
     * When IVS_FORCE_NODE is not set in the process environment, forceNode keeps its empty
     * default.
     */
    public StageConfiguration()
    {
        // If IVS_FORCE_NODE is defined in environment, use it
        final String environ = Os.getenv("IVS_FORCE_NODE");
        if (environ != null) {
            forceNode = environ;
        }
    }

    /**
     * Get the size of the mixer canvas.
     *
     * @return the size, in pixels, of the mixer canvas
     */
    public BroadcastConfiguration.Vec2 getMixerCanvasSize() {
        return mixerCanvasSize;
    }

    /**
     * Set the mixer's canvas size, in pixels
     *
     * @param width width of the canvas
     * @param height height of the canvas
     */
    public void setMixerCanvasSize(int width, int height) {
        // The int sizes become a Vec2 and are checked by the Vec2 overload, so both paths share
        // one rule.
        this.setMixerCanvasSize(new BroadcastConfiguration.Vec2(width, height));
    }

    /**
     * Set the mixer's canvas size, in pixels
     * @param size size of the mixer canvas 
     */
    public void setMixerCanvasSize(BroadcastConfiguration.Vec2 size) {
        // Each side must be 160 to 1920 inclusive, and the area at most 1920*1080 = 2,073,600. For
        // example, 1920x1080 passes, but 1920x1200 fails on area although both sides are in range.
        // A rejected size throws before the assignment, keeping the old canvas.
        if(size.x < 160 || size.x > 1920 || size.y < 160 || size.y > 1920 || size.x * size.y > 1920 * 1080)
            throw new IllegalArgumentException("Size width (" + size.x + ") and height (" + size.y + ") must be between 160 and 1920, and total pixels must be fewer than 2,073,600");

        this.mixerCanvasSize = size;
    }
}
