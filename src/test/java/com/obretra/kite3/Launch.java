/*
 * Runs as a single Robolectric test with no assertions, so it passes whenever start-up and the
 * first widget draw finish without throwing; the printed lines are its only output.
 */
package com.obretra.kite3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: does the launcher's and the home screen's part. Opens MainActivity from a launcher
 * intent, places one holdings widget and prints what both show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // On a device androidx.startup starts WorkManager; Robolectric runs no such provider.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // resumed is printed as not finishing, which would read false if the activity closed
        // itself, as a launch that is not the task root does. content shown is the decor view's
        // isShown.
        System.out.println("MainActivity running: resumed=" + !activity.isFinishing()
                + ", content shown=" + activity.getWindow().getDecorView().isShown());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's first draw, so the printed message is whatever
        // that draw put into the error view.
        int id = widgets.createWidget(HoldingsWidgetProvider.class, R.layout.holdings_widget);
        TextView message = widgets.getViewFor(id).findViewById(R.id.error_message);
        System.out.println("Holdings widget shows: " + message.getText());
    }
}
