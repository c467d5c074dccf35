/*
 * Stand-in for Flutter's FlutterActivity, the host of the Dart UI: onCreate shows a plain view where
 * Flutter draws, creates the engine and hands it to configureFlutterEngine; onDestroy hands it to
 * cleanUpFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        this.flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(this.flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(this.flutterEngine);
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return this.flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
