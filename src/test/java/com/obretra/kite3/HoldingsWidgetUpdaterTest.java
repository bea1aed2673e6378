/*
 * Runs the HoldingsWidgetUpdater worker against a local HTTPS server that holds one session and
 * two holdings, then checks what the widget shows. setUp starts the server, rebuilds WorkManager
 * with a synchronous executor and places a widget. It then sends the show broadcast, which draws
 * the session-expired state at status 403 and enqueues the periodic update work. Any later change
 * to the status therefore comes from the worker. Session tokens are written to the shared
 * preferences the worker reads, and tearDown stops the server so that the next test can bind port
 * 443 again.
 */
package com.obretra.kite3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import broker.BrokerApiServer;
import broker.BrokerApiServer.Holding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Runs the worker against the broker stand-in, which the test JVM reaches as api.broker.example. */
@RunWith(RobolectricTestRunner.class)
public class HoldingsWidgetUpdaterTest {

    Application app;
    BrokerApiServer server;
    SharedPreferences prefs;
    ShadowAppWidgetManager widgets;
    View view;

    @Before
    public void setUp() throws Exception {
        // The keystore path comes from a system property. The session starts as access-1 and
        // refresh-1, and each holding is given as quantity, average price, last price and previous
        // close.
        server = new BrokerApiServer(System.getProperty("broker.keystore"), "changeit", 443, "access-1", "refresh-1",
                Arrays.asList(new Holding(10, 123.45, 130.2, 128.1), new Holding(3, 2500.5, 2410.75, 2450.25)));
        server.start();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(HoldingsWidgetProvider.class, R.layout.holdings_widget);
        view = widgets.getViewFor(id);
        HoldingsWidgetProvider.statusCode = 403;
        app.sendBroadcast(new Intent("com.obretra.kite3.ACTION_HWIDGET_SHOW"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void storeSession(String accessToken, String refreshToken) {
        // commit() writes synchronously, so the session is stored before the worker reads it.
        prefs.edit().putString("flutter.widget_user_agent", "Kite3 test").putString("flutter.access_token", accessToken)
                .putString("flutter.refresh_token", refreshToken).commit();
    }

    void runOnDemand() {
        // A request built with from() has no constraints, so it runs at once on the synchronous
        // executor; idling the main looper then runs anything the run posted there.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(HoldingsWidgetUpdater.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return HoldingsWidgetProviderTest.text(view, id);
    }

    void assertSummaryShown() {
        // Worked from the server's holdings: invested is 10 × 123.45 + 3 × 2500.5 = 8736, expected
        // as 8.73k, so the third decimal is dropped rather than rounded. Current value is 1302 +
        // 7232.25 = 8534.25, giving 8.53k, and the total P&L of -201.75 is -2.31% of 8736.
        // Previous close is 1281 + 7350.75 = 8631.75, so today's P&L is -97.5, or -1.13%.
        assertEquals(200, HoldingsWidgetProvider.statusCode);
        assertEquals("8.73k", text(R.id.invested_value));
        assertEquals("8.53k", text(R.id.current_value));
        assertEquals("-201.75", text(R.id.total_pnl));
        assertEquals("-2.31%", text(R.id.total_pnl_percent));
        assertEquals("-97.5", text(R.id.today_pnl_value));
        assertEquals("-1.13%", text(R.id.today_pnl_percent));
        assertTrue(text(R.id.time).matches("\\d{1,2}:\\d{2} (AM|PM)"));
        assertEquals(View.GONE, view.findViewById(R.id.error_container).getVisibility());
    }

    void assertLoginShown() {
        assertEquals(101, HoldingsWidgetProvider.statusCode);
        assertEquals("Login to view portfolio summary", text(R.id.error_message));
    }

    @Test
    public void storedSessionShowsTheSummary() {
        storeSession("access-1", "refresh-1");
        runOnDemand();
        assertSummaryShown();
    }

    @Test
    public void noSessionShowsTheLoginMessage() {
        runOnDemand();
        assertLoginShown();
    }

    @Test
    public void refusedAccessTokenIsRefreshedAndARefusedRefreshEndsTheSession() {
        // The server refuses "expired" with 403, so the worker trades refresh-1 for a new pair.
        // The server replaces both tokens with random ones, and the worker must store exactly
        // those.
        storeSession("expired", "refresh-1");
        runOnDemand();
        assertSummaryShown();
        assertEquals(server.accessToken(), prefs.getString("flutter.access_token", null));
        assertEquals(server.refreshToken(), prefs.getString("flutter.refresh_token", null));
        assertNotEquals("refresh-1", server.refreshToken());

        // refresh-1 has now been replaced on the server, so the refresh is refused as well. The
        // session ends, both stored tokens become empty strings, and the 200 set just before shows
        // that this run changed the status to 101.
        storeSession("expired", "refresh-1");
        HoldingsWidgetProvider.statusCode = 200;
        runOnDemand();
        assertLoginShown();
        assertEquals("", prefs.getString("flutter.access_token", null));
        assertEquals("", prefs.getString("flutter.refresh_token", null));
    }

    @Test
    public void backgroundRunKeepsToMarketHours() throws Exception {
        storeSession("access-1", "refresh-1");
        // A background run only fetches when the hour in UTC+05:30 is from 6 through 17. The
        // expected outcome is picked from the same clock before the run.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30")).get(Calendar.HOUR_OF_DAY);
        // The provider scheduled the periodic work when the widget was placed; its network is now up.
        UUID periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateWidget").get().get(0).getId();
        // Marking the periodic request's constraints as met makes the test driver run it now.
        // Outside those hours the run leaves the 403 state drawn in setUp.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(periodic);
        shadowOf(Looper.getMainLooper()).idle();
        if (hour >= 6 && hour <= 17) {
            assertSummaryShown();
        } else {
            assertEquals(403, HoldingsWidgetProvider.statusCode);
            assertEquals("Session expired, login to view portfolio summary", text(R.id.error_message));
        }
    }
}
