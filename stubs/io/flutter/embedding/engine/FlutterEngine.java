// Stand-in for the Flutter embedding's FlutterEngine, which no registry here serves. The real one
// runs the Dart code that draws the app's screens; this one is only the handle the app passes on.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    /**
     * Empty here; the real constructor starts the native engine.
     */
    public FlutterEngine(Context context) {
    }
}
