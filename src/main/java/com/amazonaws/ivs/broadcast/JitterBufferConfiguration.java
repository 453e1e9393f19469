package com.amazonaws.ivs.broadcast;

/**
 * This class allows for adjusting certain configurations of the mixers internal JitterBuffer.
 * The JitterBuffer plays a key role in regulating incoming streams. The configs here allow for improving
 * latency by configuring the minimum buffer delay allowed.
 */
public class JitterBufferConfiguration {
    /**
     * Inclusive upper bound in ms for a custom delay. The error message divides it by 1000, so
     * 10000 is shown as "10k".
     */
    private static final int MAX_JITTER_BUFFER_MIN_DELAY = 10000;
    private static final int MIN_JITTER_BUFFER_MIN_DELAY = 0;

    /**
     * Starts on the DEFAULT preset, so getMinDelay returns null only if null was later passed to
     * setMinDelay.
     */
    private JitterBufferDelay minDelay = JitterBufferDelay.DEFAULT();

    /**
     * Returns the minimum delay value to be used by the JitterBuffer.
     */
    public JitterBufferDelay getMinDelay() {
        return minDelay;
    }

    /**
     * Sets how long the JitterBuffer should hold onto incoming audio buffers before releasing them.
     * The absolute lowest value allowed is 0-ms (no forced delay).
     * <p/>
     * Higher values will increase the likelihood of smooth audio playback. Lower values will decrease the overall
     * latency of the stage.
     * <p/>
     * Custom values should be in milliseconds (ms), between 0 and 10000.
     */
    public void setMinDelay(JitterBufferDelay minDelay) {
        // Only a custom delay carries a number to check. Presets and null are stored as given.
        if(minDelay instanceof CustomJitterBufferDelay){
            int customDelaySize = ((CustomJitterBufferDelay) minDelay).delayInMS;
            // Both bounds are inclusive: 0 and 10000 pass, while -1 and 10001 throw. When it
            // throws, the previous minDelay is kept.
            if (customDelaySize > MAX_JITTER_BUFFER_MIN_DELAY ||
                    customDelaySize < MIN_JITTER_BUFFER_MIN_DELAY) {
                throw new IllegalArgumentException("minDelay provided ("+customDelaySize+") must be between "+MIN_JITTER_BUFFER_MIN_DELAY+" and "+MAX_JITTER_BUFFER_MIN_DELAY/1000+"k");
            }
        }

        this.minDelay = minDelay;
    }

    /**
     * A JitterBufferDelay is the base type used to set a JitterBuffers minimum delay.
     * Use one of the presets, or, if you wish to set a custom delay, use the CustomJitterBufferDelay
     * and pass it an int value of your desired ms amount.
     */
    public static class JitterBufferDelay {
        /**
         * The default mode will let the SDK select an appropriate delay.
         */
        public static final JitterBufferDelay DEFAULT(){
            // Each call returns a new instance, so two DEFAULT() results are never == to each
            // other.
            return new JitterBufferDelay(JitterBufferMinDelayPreset.DEFAULT);
        }

        public static final JitterBufferDelay LOW(){
            return new JitterBufferDelay(JitterBufferMinDelayPreset.LOW);
        }

        public static final JitterBufferDelay MEDIUM(){
            return new JitterBufferDelay(JitterBufferMinDelayPreset.MEDIUM);
        }

        public static final JitterBufferDelay HIGH(){
            return new JitterBufferDelay(JitterBufferMinDelayPreset.HIGH);
        }


        /**
         * The value is not range-checked here. It is checked only when the result is passed to
         * setMinDelay.
         */
        public static final CustomJitterBufferDelay CUSTOM(int delayInMS){
            return new CustomJitterBufferDelay(delayInMS);
        }

        protected final JitterBufferMinDelayPreset preset;

        JitterBufferDelay(JitterBufferMinDelayPreset preset){
            this.preset = preset;
        }

        /**
         * Note: For use with presets, these numbers are to be used with the native APIs expectations.
         * If you add/remove/reorder this Enum be sure to check the Presets on the C++ layer.
         */
        protected enum JitterBufferMinDelayPreset{
            /**
             * The default mode will let the SDK select an appropriate delay.
             */
            DEFAULT(0),
            LOW(1),
            MEDIUM(2),
            HIGH(3),
            /**
             * CUSTOM only marks a CustomJitterBufferDelay. The millisecond amount is carried in
             * delayInMS, not in this value.
             */
            CUSTOM(4);

            public final int value;

            private JitterBufferMinDelayPreset(int value) {
                this.value = value;
            }
        }
    }

    /**
     * If a preset buffer delay does not meet your needs, the custom preset allows for you to specify a desired delay value
     * in milliseconds.
     */
    public static final class CustomJitterBufferDelay extends JitterBufferDelay {
        public final int delayInMS;
        /**
         * Package-private, so callers obtain instances through JitterBufferDelay.CUSTOM(int).
         */
        CustomJitterBufferDelay(int delayInMS) {
            super(JitterBufferMinDelayPreset.CUSTOM);
            this.delayInMS = delayInMS;
        }
    }
}
