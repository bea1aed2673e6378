/*
 * Drives the holdings widget provider under Robolectric. Each test places a widget through the
 * shadow widget manager and sets the provider's static status and figure fields. It then calls
 * onUpdate directly or sends a broadcast, and reads back the inflated widget view and the work
 * WorkManager holds. The provider keeps its status in static fields, so setUp resets them, and
 * WorkManager is rebuilt with a synchronous executor so that enqueued work is settled as soon as a
 * call returns. The static text and colour helpers are reused by the updater and notification
 * tests.
 */
package com.obretra.kite3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HoldingsWidgetProviderTest {

    /**
     * Expected text colours: green for a positive figure, red for a negative one and grey for
     * zero, as pnlColourFollowsTheSign checks.
     */
    static final int GREEN = Color.parseColor("#4caf50"), RED = Color.parseColor("#df514c"), GREY = Color.parseColor("#424250");

    Application app;
    AppWidgetManager manager;
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The helper replaces the WorkManager singleton, and the synchronous executor runs its
        // work on the calling thread, so the get() calls below see final states without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        // statusCode is static and survives from one test to the next, so each test starts from
        // 101, the logged-out state, and not from whatever an earlier test left.
        HoldingsWidgetProvider.statusCode = 101;
    }

    /**
     * Both helpers cast the found view to TextView, so an id naming any other kind of view fails
     * with a ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    /**
     * A unique name can list more than one entry, so the last is taken as the current one. A name
     * that was never enqueued gives an empty list and so null, which the show-broadcast test
     * relies on.
     */
    WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    void update(int id) {
        // Calls onUpdate on the provider the shadow manager bound to this widget, for this one id,
        // on the test thread, the way the system would on an update.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[]{id});
    }

    void broadcast(Intent intent) {
        // sendBroadcast only queues delivery on the main looper; idling the looper runs the
        // receivers, so the checks that follow see their effects.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onUpdateDrawsTheStatusAndSchedulesWork() throws Exception {
        int id = widgets.createWidget(HoldingsWidgetProvider.class, R.layout.holdings_widget);
        View view = widgets.getViewFor(id);
        // Anything enqueued while the widget was being created is cancelled here, so the ENQUEUED
        // work checked at the end must come from the update calls below.
        WorkManager.getInstance(app).cancelAllWork();

        HoldingsWidgetProvider.statusCode = 200;
        HoldingsWidgetProvider.totalPnl = "1.25L";
        HoldingsWidgetProvider.totalPnlPercent = "12.50";
        HoldingsWidgetProvider.investedValue = "10.5L";
        HoldingsWidgetProvider.currentValue = "11.75L";
        HoldingsWidgetProvider.todayPnl = "-4.5k";
        HoldingsWidgetProvider.todayPnlPercent = "-0.40";
        HoldingsWidgetProvider.lastUpdated = "10:15 AM";
        // With status 200 each figure goes to its view as given. The two percentages get a % sign
        // appended and a colour from their sign, so 12.50 is green and -0.40 is red.
        update(id);

        assertEquals("1.25L", text(view, R.id.total_pnl));
        assertEquals("12.50%", text(view, R.id.total_pnl_percent));
        assertEquals(GREEN, color(view, R.id.total_pnl_percent));
        assertEquals("10.5L", text(view, R.id.invested_value));
        assertEquals("11.75L", text(view, R.id.current_value));
        assertEquals("-4.5k", text(view, R.id.today_pnl_value));
        assertEquals("-0.40%", text(view, R.id.today_pnl_percent));
        assertEquals(RED, color(view, R.id.today_pnl_percent));
        assertEquals("10:15 AM", text(view, R.id.time));
        assertEquals(View.GONE, view.findViewById(R.id.error_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.total_pnl_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.today_pnl_layout).getVisibility());

        // Statuses 101 and 403 both hide both figure rows and show the error container; only the
        // message text differs.
        HoldingsWidgetProvider.statusCode = 101;
        update(id);
        assertEquals("Login to view portfolio summary", text(view, R.id.error_message));
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_container).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.total_pnl_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.today_pnl_layout).getVisibility());

        HoldingsWidgetProvider.statusCode = 403;
        update(id);
        assertEquals("Session expired, login to view portfolio summary", text(view, R.id.error_message));

        // The always_pending work must carry a positive initial delay. The periodic work repeats
        // every 3600000 ms, one hour, runs only with a connected network, and its input marks each
        // run as a background update.
        WorkInfo pending = work("always_pending_work");
        assertEquals(WorkInfo.State.ENQUEUED, pending.getState());
        assertTrue(pending.getInitialDelayMillis() > 0);
        WorkInfo periodic = work("updateWidget");
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());
        assertEquals(3600000L, periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.getConstraints().getRequiredNetworkType());
        // WorkInfo gives no access to a request's input data, so the flag is read from the
        // WorkSpec stored in WorkManager's own database.
        assertTrue(WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(periodic.getId().toString()).input.getBoolean("isBackgroundUpdate", false));
    }

    @Test
    public void enabledSchedulesAndDisabledCancels() throws Exception {
        ComponentName provider = new ComponentName(app, HoldingsWidgetProvider.class);
        // The component routes the broadcast to this provider. Enabling enqueues both unique works
        // and stores the enabled flag as the string "true", not as a boolean.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        assertEquals(WorkInfo.State.ENQUEUED, work("always_pending_work").getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("updateWidget").getState());
        assertEquals("true", app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.widget_enabled", null));

        // Disabling cancels both works, which stay listed in the CANCELLED state, and writes the
        // string "false".
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        assertEquals(WorkInfo.State.CANCELLED, work("always_pending_work").getState());
        assertEquals(WorkInfo.State.CANCELLED, work("updateWidget").getState());
        assertEquals("false", app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.widget_enabled", null));
    }

    @Test
    public void updateBroadcastRunsTheUpdaterOnce() {
        // Starting from 200 makes the later check meaningful, because only a run of the updater
        // can turn the status into 101.
        HoldingsWidgetProvider.statusCode = 200;
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, HoldingsWidgetProvider.class)));
        // Without a stored session the updater's run ends with status 101.
        assertEquals(101, HoldingsWidgetProvider.statusCode);
    }

    @Test
    public void showBootAndReplacedRedrawAndScheduleWhileAWidgetExists() throws Exception {
        // With no widget placed, this broadcast schedules nothing, so no periodic work exists yet.
        broadcast(new Intent("com.obretra.kite3.ACTION_HWIDGET_SHOW"));
        assertNull(work("updateWidget"));

        int id = widgets.createWidget(HoldingsWidgetProvider.class, R.layout.holdings_widget);
        View view = widgets.getViewFor(id);
        // Each action is checked from the same start: all work is cleared and the widget is drawn
        // in the 101 state. Setting 403 before the broadcast and finding its message afterwards
        // proves the broadcast itself redrew the widget and rescheduled both works. The action is
        // passed as the assertion message so that a failure names it.
        for (String action : new String[]{"com.obretra.kite3.ACTION_HWIDGET_SHOW", Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            WorkManager.getInstance(app).cancelAllWork();
            HoldingsWidgetProvider.statusCode = 101;
            update(id);
            HoldingsWidgetProvider.statusCode = 403;
            broadcast(new Intent(action));
            assertEquals(action, "Session expired, login to view portfolio summary", text(view, R.id.error_message));
            assertEquals(action, WorkInfo.State.ENQUEUED, work("updateWidget").getState());
            assertEquals(action, WorkInfo.State.ENQUEUED, work("always_pending_work").getState());
        }
    }

    @Test
    public void tapRefreshesInDebuggableBuildsAndOpensTheAppOtherwise() {
        int id = widgets.createWidget(HoldingsWidgetProvider.class, R.layout.holdings_widget);
        View view = widgets.getViewFor(id);
        // In a build that is not debuggable, the click's pending intent opens MainActivity.
        view.findViewById(R.id.widget_container).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The click intent is fixed when the views are built, so the widget is updated again after
        // the flag changes. Earlier broadcasts are then cleared so that get(0) is the one this
        // click sends.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        update(id);
        shadowOf(app).clearBroadcastIntents();
        view.findViewById(R.id.widget_container).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.getAction());
        assertEquals(HoldingsWidgetProvider.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void formatAmountUsesCroreLakhAndThousand() {
        // 12345678 is 1.2345678 crore, shown as 1.23Cr; 250000 is 2.5 lakh; 4500 becomes 4.5k with
        // a lowercase k. The sign is kept, amounts under 1000 are shown plainly, and zero gives
        // 0.0 rather than 0.
        assertEquals("1.23Cr", HoldingsWidgetProvider.formatAmount(12345678));
        assertEquals("2.5L", HoldingsWidgetProvider.formatAmount(250000));
        assertEquals("4.5k", HoldingsWidgetProvider.formatAmount(4500));
        assertEquals("-4.5k", HoldingsWidgetProvider.formatAmount(-4500));
        assertEquals("999.5", HoldingsWidgetProvider.formatAmount(999.5));
        assertEquals("0.0", HoldingsWidgetProvider.formatAmount(0));
    }

    @Test
    public void pnlColourFollowsTheSign() {
        RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.holdings_widget);
        HoldingsWidgetProvider.setPnlTextColor(rv, R.id.total_pnl_percent, "3.10");
        HoldingsWidgetProvider.setPnlTextColor(rv, R.id.today_pnl_percent, "-0.01");
        HoldingsWidgetProvider.setPnlTextColor(rv, R.id.total_pnl, "0.00");
        // apply inflates the layout and replays the colour actions, so the colours can be read
        // from real TextViews. The string 0.00 counts as zero and is grey.
        View view = rv.apply(app, null);
        assertEquals(GREEN, color(view, R.id.total_pnl_percent));
        assertEquals(RED, color(view, R.id.today_pnl_percent));
        assertEquals(GREY, color(view, R.id.total_pnl));
    }
}
