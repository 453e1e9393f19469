// Stand-in for the Flutter engine's FlutterApplication (the engine can't be had): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
