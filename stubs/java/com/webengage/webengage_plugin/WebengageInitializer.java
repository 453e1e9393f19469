// Stand-in for the engagement SDK's Flutter initializer: keeps what it was given instead of reaching its service.
package com.webengage.webengage_plugin;

import android.app.Application;

import com.webengage.sdk.android.WebEngageConfig;

public class WebengageInitializer {
    private static Application application;
    private static WebEngageConfig config;

    public static void initialize(Application application, WebEngageConfig config) {
        WebengageInitializer.application = application;
        WebengageInitializer.config = config;
    }

    public static Application getApplication() {
        return application;
    }

    public static WebEngageConfig getConfig() {
        return config;
    }
}
