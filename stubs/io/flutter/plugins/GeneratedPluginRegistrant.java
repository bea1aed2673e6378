// Stand-in for the GeneratedPluginRegistrant that the Flutter tool writes from the app's plugin
// list. This build has no plugins, so it only records the engines it was handed.
package io.flutter.plugins;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static final List<FlutterEngine> registered = new ArrayList<>();

    /**
     * Records the engine, which the generated class never does.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        registered.add(flutterEngine);
    }
}
