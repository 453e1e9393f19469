package com.amazonaws.ivs.broadcast;

/**
 * Settings for the subscription to one remote participant.
 */
public class SubscribeConfiguration {
    public final JitterBufferConfiguration jitterBuffer = new JitterBufferConfiguration();
}
