/*
 * Checks MainActivity's launch behaviour, with every test starting it from a launcher intent. A
 * first start stays open and registers plugins once, a start that is not the task root finishes
 * itself, and stopping hides the window content until the activity starts again.
 */
package com.obretra.kite3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launcherStartOpensTheAppAndRegistersPlugins() {
        // registered is static, so it is cleared here so that only this launch's registration is
        // counted.
        GeneratedPluginRegistrant.registered.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals(1, GeneratedPluginRegistrant.registered.size());
    }

    @Test
    public void secondLauncherStartFinishesItself() {
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        // Marking the activity as not the task root before create mimics a launcher start on top
        // of an existing task; create alone is enough for it to finish.
        shadowOf(second.get()).setIsTaskRoot(false);

        assertTrue(second.create().get().isFinishing());
    }

    @Test
    public void contentHiddenOnStopAndShownOnStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        View decor = controller.get().getWindow().getDecorView();

        // Stopping hides the decor view; restart runs the start step again, which must show it.
        controller.pause().stop();
        assertEquals(View.GONE, decor.getVisibility());
        controller.restart();
        assertEquals(View.VISIBLE, decor.getVisibility());
    }
}
