/*
 * Hosts the Flutter UI: configureFlutterEngine registers the generated plugins, and onCreate
 * closes a duplicate instance started by a launcher intent while the task already holds
 * activities. The window's decor view is shown in onStart and hidden in onStop.
 */
package com.obretra.kite3;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

  private void debugLog(String msg)
  {
    boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    if (debuggable)
    {
      // The hash code in the tag tells apart log lines from separate instances.
      Log.i("KiteAndroid" + this.hashCode(), msg);
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {

    debugLog("configureFlutterEngine");

    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    debugLog("onCreate");
    // Notification taps send this same launcher-style intent, so they also avoid stacking a second
    // copy.
    if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
      debugLog("onCreate abort");
      finish();
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    debugLog("onStart");
    getWindow().getDecorView().setVisibility(View.VISIBLE);
  }

  @Override
  protected void onStop()
  {
    debugLog("onStop");
    getWindow().getDecorView().setVisibility(View.GONE);
    super.onStop();
  }

}
