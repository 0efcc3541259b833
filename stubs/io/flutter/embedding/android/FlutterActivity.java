/*
 * Stand-in for the Flutter embedding's FlutterActivity, which is on no registry here. Like the real
 * one it creates a FlutterEngine in onCreate and hands it to configureFlutterEngine. There is no Dart
 * VM and nothing is drawn: the engine's messenger is where the Dart app's method calls come in.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
