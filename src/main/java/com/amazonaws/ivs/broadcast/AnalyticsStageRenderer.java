package com.amazonaws.ivs.broadcast;

/**
 * A renderer that also receives the stage's analytics events.
 */
public interface AnalyticsStageRenderer extends StageRenderer {
    void onAnalyticsEvent(String eventName, String eventData);
}
