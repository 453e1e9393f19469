/*
 * Configures and starts the WebEngage SDK once, when the Flutter application process is created.
 */
package com.zennero.devdarshan

import com.webengage.sdk.android.LocationTrackingStrategy
import com.webengage.sdk.android.WebEngageConfig
import com.webengage.webengage_plugin.WebengageInitializer
import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        // Disables automatic GCM registration, tracks location at best accuracy, and turns on
        // debug mode and advertising-ID tracking.
        val config = WebEngageConfig.Builder()
        .setWebEngageKey("YOUR_WEBENGAGE_LICENSE_CODE")
        .setAutoGCMRegistrationFlag(false)
        .setLocationTrackingStrategy(LocationTrackingStrategy.ACCURACY_BEST)
        .setDebugMode(true)
        .setAutoGAIDTracking(true)
        .build()

        WebengageInitializer.initialize(this, config)
    }
}
