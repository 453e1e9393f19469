package com.zennero.devdarshan

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
         // The channel name must match the Dart side. Only sendToBackground is handled, and other
         // calls are answered as not implemented.
         MethodChannel(flutterEngine.dartExecutor, "android_app_retain").setMethodCallHandler {
            call, result ->
                 if (call.method == "sendToBackground") {
                      // Sends the whole task to the background without finishing the activity.
                      moveTaskToBack(true)
                      result.success(null)
                 } else {
                      result.notImplemented()
                 }
         }
    }

}
