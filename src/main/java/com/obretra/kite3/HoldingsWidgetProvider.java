/*
 * Shows a home-screen portfolio summary built from static strings and a status code that
 * HoldingsWidgetUpdater fills in, and keeps that updater scheduled through WorkManager. The widget
 * callbacks first refresh the debug flag, then redraw every widget through updateAppWidgets and
 * call scheduleWork. scheduleWork enqueues a long-delayed one-time request and an hourly
 * network-bound periodic request, both unique with KEEP, so repeated calls do not stack. The
 * updater writes the fields and then broadcasts the custom show action, which onReceive handles by
 * redrawing. onEnabled and onDisabled also record a widget_enabled string in the
 * FlutterSharedPreferences file.
 */
package com.obretra.kite3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Home screen portfolio summary widget provider.
 */
public class HoldingsWidgetProvider extends AppWidgetProvider {

    /**
     * Display-ready strings that HoldingsWidgetUpdater overwrites after a successful fetch; they
     * live only in process memory, so a fresh process starts from these defaults.
     */
    public static String totalPnl = "0.0";
    /**
     * The percent strings must stay parseable by Double.parseDouble, because setPnlTextColor reads
     * their sign; the updater writes them with two decimals.
     */
    public static String totalPnlPercent = "0.0";
    public static String investedValue = "0.0";
    public static String currentValue = "0.0";

    public static String todayPnl = "0.0";
    public static String todayPnlPercent = "0.0";

    // Status can be 200, 403, 101(invalid data)
    public static int statusCode = 101;
    /**
     * Set to an "h:mm a" time by the updater and shown only while statusCode is 200.
     */
    public static String lastUpdated = "";

    // Formats amount as 1.2Cr 30L 4k
    public static String formatAmount(double amount) {
        // Thresholds use the absolute value, so negatives get the same suffix: -250000 is divided
        // by 100000 to -2.5, formatted "-2.500", cut to "-2.50", stripped to "-2.5", giving
        // "-2.5L".
        double absAmount = Math.abs(amount);

        String suffix = "";
        double divisor = 1.0;

        // Exact zero returns early; amounts under 1000 keep divisor 1 and no suffix.
        if (amount == 0) {
            return "0.0";
        } else if (absAmount >= 10000000) {
            divisor = 10000000;
            suffix = "Cr";
        } else if (absAmount >= 100000) {
            divisor = 100000;
            suffix = "L";
        } else if (absAmount >= 1000) {
            divisor = 1000;
            suffix = "k";
        }
        amount = amount / divisor;

        // Three decimals with the last digit cut keep two decimals, rounded at the third: 1234567
        // / 100000 = 12.34567 formats as "12.346", is cut to "12.34" and becomes "12.34L". The
        // fixed fractional part also meets stripTrailingZeros' precondition.
        String strAmount = String.format(Locale.ENGLISH, "%.3f", amount);
        strAmount = strAmount.substring(0, strAmount.length() - 1);
        strAmount = stripTrailingZeros(strAmount);

        return strAmount + suffix;
    }

    /**
     * Static and refreshed by updateDebugFlag at the start of each callback, so log sees the
     * current build flag.
     */
    private static boolean isDebug = false;
    private void log(String msg) {
        if (HoldingsWidgetProvider.isDebug)
            android.util.Log.i("HWIDGET_PROVIDER", msg);
    }

    // Colors the text by the sign of the pnl
    public static void setPnlTextColor(RemoteViews rv, int resId, String pnl) {
        // Throws NumberFormatException on non-numeric text; zero keeps the grey default.
        double pnlNum = Double.parseDouble(pnl);

        // Grey: #424250
        // Green: #4caf50
        // Red: #df514c
        String color = "#424250"; //grey

        if (pnlNum > 0)
            color = "#4caf50"; // green
        else if (pnlNum < 0)
            color = "#df514c"; // red

        rv.setTextColor(resId, Color.parseColor(color));
    }

    // Find app's debug flag status
    private void updateDebugFlag(Context context) {
        // Read from the application info flags
        HoldingsWidgetProvider.isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Removes every trailing '0', integer zeros included ("100" becomes "1"), so the input must
     * carry a fractional part. A point left bare is dropped too ("2.00" becomes "2").
     */
    public static String stripTrailingZeros(String value) {
        StringBuilder n = new StringBuilder(value);
        int position = n.length() - 1;

        while (position >= 0 && n.charAt(position) == '0') {
            position -= 1;
            n.setLength(position + 1);
        }
        if (position >= 0 && n.charAt(position) == '.')
            n.setLength(position);
        return n.toString();
    }

    private void updateAppWidgets(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        log("updateAppWidgets");

        // One RemoteViews is pushed to every id in appWidgetIds, so all instances show the same
        // content.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.holdings_widget);

        PendingIntent pendingIntent;
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // In debuggable builds a tap rebroadcasts ACTION_APPWIDGET_UPDATE to this provider, which
        // onReceive turns into an immediate updater run; otherwise a tap opens MainActivity.
        if (isDebug) {
            Intent intent = new Intent(context, HoldingsWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        }
        remoteViews.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        // Any status other than 200 shows the error panel: 403 gets the expired-session text, and
        // everything else, including the initial 101, gets the login prompt.
        if (statusCode == 200) {
            // Success
            remoteViews.setTextViewText(R.id.total_pnl, totalPnl);
            remoteViews.setTextViewText(R.id.total_pnl_percent, totalPnlPercent + "%");
            setPnlTextColor(remoteViews, R.id.total_pnl_percent, totalPnlPercent);

            remoteViews.setTextViewText(R.id.invested_value, investedValue);
            remoteViews.setTextViewText(R.id.current_value, currentValue);

            remoteViews.setTextViewText(R.id.today_pnl_value, todayPnl);
            remoteViews.setTextViewText(R.id.today_pnl_percent, todayPnlPercent + "%");
            setPnlTextColor(remoteViews, R.id.today_pnl_percent, todayPnlPercent);

            remoteViews.setTextViewText(R.id.time, lastUpdated);
            // show pnl visible hide error
            remoteViews.setViewVisibility(R.id.error_container, View.GONE);
            remoteViews.setViewVisibility(R.id.total_pnl_layout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.today_pnl_layout, View.VISIBLE);
        } else {
            // Hide pnl, show error
            remoteViews.setViewVisibility(R.id.total_pnl_layout, View.GONE);
            remoteViews.setViewVisibility(R.id.today_pnl_layout, View.GONE);
            remoteViews.setViewVisibility(R.id.error_container, View.VISIBLE);

            String errorMessage = "Login to view portfolio summary";
            if (statusCode == 403) {
                errorMessage = "Session expired, login to view portfolio summary";
            }
            remoteViews.setTextViewText(R.id.error_message, errorMessage);
        }
        widgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Schedules an always pending dummy work and the periodic background updates.
     * @param c context
     */
    void scheduleWork(Context c) {
        // Enqueue dummy work which stays pending
        log("scheduling dummy work");
        // The five-thousand-day initial delay keeps this request queued rather than run; KEEP
        // leaves an existing one in place, and onDisabled cancels it by name.
        OneTimeWorkRequest dummyWork = new OneTimeWorkRequest.Builder(HoldingsWidgetUpdater.class)
                .setInitialDelay(5000, TimeUnit.DAYS)
                .build();
        WorkManager.getInstance(c).enqueueUniqueWork("always_pending_work", ExistingWorkPolicy.KEEP, dummyWork);


        // Forever updates. Every 60min.
        log("scheduling widget updates");

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

        Constraints constraints = constraintsBuilder.build();

        Data.Builder inputDataBuilder = new Data.Builder();
        inputDataBuilder.putBoolean("isBackgroundUpdate", true);
        Data inputData = inputDataBuilder.build();

        // Runs hourly only while a network is connected; the isBackgroundUpdate flag makes the
        // updater skip runs outside its hour window, and KEEP leaves an existing schedule
        // untouched, so onUpdate and onReceive may call this repeatedly.
        PeriodicWorkRequest updateWork = new PeriodicWorkRequest.Builder(HoldingsWidgetUpdater.class, 60, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(c).enqueueUniquePeriodicWork("updateWidget", ExistingPeriodicWorkPolicy.KEEP, updateWork);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        updateDebugFlag(context);

        // Runs when the last widget instance is removed; cancels both unique works under the names
        // scheduleWork used, then writes widget_enabled as "false" with a synchronous commit.
        log("Cancelling work");
        WorkManager.getInstance(context).cancelUniqueWork("always_pending_work");
        WorkManager.getInstance(context).cancelUniqueWork("updateWidget");
        // Mark widget not enabled.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.widget_enabled", "false").commit();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        updateDebugFlag(context);

        // Runs when the first instance is added; schedules the work, then stores widget_enabled as
        // "true".
        scheduleWork(context);
        // Mark enabled
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.widget_enabled", "true").commit();
    }

    // Upon, external event intents.
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        updateDebugFlag(context);

        log("Received " + intent.getAction());
        // super.onReceive already routes standard widget actions to onUpdate, onEnabled and
        // onDisabled; this branch also queues an immediate updater run with no input data, so the
        // updater treats it as on demand and ignores the hour window.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Enqueue on demand work.
            log("Queueing one time work");

            OneTimeWorkRequest onDemandUpdate = new OneTimeWorkRequest.Builder(HoldingsWidgetUpdater.class).build();
            WorkManager.getInstance(context).enqueue(onDemandUpdate);
        }
        // On boot
        // On widget mount background send event, for manual update trigger
        if (intent.getAction().equals("com.obretra.kite3.ACTION_HWIDGET_SHOW") || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The show action arrives from the updater after it changes the static fields; boot
            // and package replacement land here too. These intents carry no ids, so they are
            // looked up for this provider, and work is rescheduled only when at least one widget
            // exists.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), HoldingsWidgetProvider.class.getName()));

            updateAppWidgets(context, manager, appWidgetIds);
            if (appWidgetIds.length > 0)
                scheduleWork(context);
        }
    }

    // Upon widget added or updated event
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateDebugFlag(context);

        // Redraws with the current static values; the updater's later broadcast brings fresh
        // numbers.
        updateAppWidgets(context, appWidgetManager, appWidgetIds);
        if (appWidgetIds.length > 0)
            scheduleWork(context); // Register periodic work. keep updating.
    }
}
