// Stand-in for the engagement SDK's configuration and its builder (its service can't be had).
package com.webengage.sdk.android;

public class WebEngageConfig {
    // The builder's values as they were at build(), so a later change to the builder doesn't reach it.
    private final String values;

    private WebEngageConfig(Builder builder) {
        values = "key=" + builder.key + ", autoGCMRegistration=" + builder.autoGCMRegistration
                + ", locationTracking=" + builder.locationTracking + ", debugMode=" + builder.debugMode
                + ", autoGAIDTracking=" + builder.autoGAIDTracking;
    }

    @Override
    public String toString() {
        return "WebEngageConfig{" + values + "}";
    }

    public static class Builder {
        private String key;
        private boolean autoGCMRegistration;
        private LocationTrackingStrategy locationTracking;
        private boolean debugMode;
        private boolean autoGAIDTracking;

        public Builder setWebEngageKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setAutoGCMRegistrationFlag(boolean flag) {
            this.autoGCMRegistration = flag;
            return this;
        }

        public Builder setLocationTrackingStrategy(LocationTrackingStrategy strategy) {
            this.locationTracking = strategy;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setAutoGAIDTracking(boolean flag) {
            this.autoGAIDTracking = flag;
            return this;
        }

        public WebEngageConfig build() {
            return new WebEngageConfig(this);
        }
    }
}
