package io.flutter.plugins;

import com.example.ivs_broadcaster.IvsBroadcasterPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant: adds each plugin the app uses to the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new IvsBroadcasterPlugin());
    }
}
