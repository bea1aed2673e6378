// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: a plain
// Activity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new FlutterEngine(this));
    }

    /**
     * Empty here; the real FlutterActivity registers generated plugins by default.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
