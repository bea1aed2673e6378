/*
 * Runs as a WorkManager job that fetches a holdings summary over HTTP and pushes the result into
 * HoldingsWidgetProvider's static fields. doWork reads the user agent and tokens from the
 * FlutterSharedPreferences file and calls the holdings endpoint. On a 403 it posts the refresh
 * token, stores the new token pair and retries once. On success it formats the numbers, sets
 * statusCode to 200 and a time stamp, then broadcasts the show action so the provider redraws; a
 * missing session or failed refresh sets 101 and broadcasts as well. Periodic runs carry
 * isBackgroundUpdate and are skipped outside 06:00 to 17:59 in GMT+05:30.
 */
package com.obretra.kite3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class HoldingsWidgetUpdater extends Worker {

    private final Context context;
    /**
     * Static, refreshed in the constructor and again at the start of doWork.
     */
    private static boolean debugEnabled = false;

    private void log(String msg) {
        if (debugEnabled)
            Log.i("HWIDGET_UPDATER", msg);
    }

    private void updateDebugFlag(Context context) {
        debugEnabled = ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }

    public HoldingsWidgetUpdater(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;

        updateDebugFlag(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        updateDebugFlag(context);

        Data data = getInputData();
        // Defaults to false, so the provider's one-time requests, which set no input data, count
        // as on demand and skip the hour check.
        boolean isBackgroundUpdate = data.getBoolean("isBackgroundUpdate", false);
        if (isBackgroundUpdate) {
            log("Periodic update");

            // Get GMT+05:30 current hour
            Calendar gmt530Cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
            int hourOfTheDay530 = gmt530Cal.get(Calendar.HOUR_OF_DAY);

            // Update only between 6:00 and 17:59. else return
            if (hourOfTheDay530 < 6 || hourOfTheDay530 > 17 ) {
                log("Not market hours. Skipping updates.");
                return Result.failure();
            }
        } else {
            log("On demand update");
        }

        try {
            // Declared outside the inner try so the finally can disconnect whichever holdings
            // connection is current, including the retried one.
            HttpURLConnection urlConnection = null;
            try {

                log("Collecting user info");

                // Get user-agent, access token and refresh token
                SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

                String ua = prefs.getString("flutter.widget_user_agent", null);
                String at = prefs.getString("flutter.access_token", null);
                String rt = prefs.getString("flutter.refresh_token", null);

                if (ua != null)
                    log(ua);

                // All three values must be non-empty; empty strings count as missing, which
                // matters because a failed refresh stores empty tokens.
                if (at == null || at.isEmpty() || rt == null || rt.isEmpty() || ua == null || ua.isEmpty()) {
                    // Session not found. Marking status invalid data
                    // send broadcast to provider.
                    HoldingsWidgetProvider.statusCode = 101;

                    log("No user session");
                    sendUpdateBroadcast();
                    return Result.failure();
                }

                log("UA: " + ua);

                log("Fetching data");

                // Fetch holdings, take action based on status code.
                // Reuse same code for initial at and refreshed at.
                urlConnection = createHoldingsConnection(ua, at);
                log(urlConnection.getURL().toString());

                int responseCode;
                String response = null;
                try {
                    // Reading the response code sends the request; only a 403 leads to a refresh,
                    // and holdings is retried once, so a second 403 ends at the non-200 check
                    // below.
                    responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        log("trying to refresh session");

                        // Session expired. try to refresh session
                        HttpURLConnection refreshConnection = requestSessionRefresh(ua, rt);

                        // when refresh token fails
                        if (refreshConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            refreshConnection.disconnect();
                            log("refresh session failed. cleaning up tokens.");
                            // Clean up session data
                            prefs.edit().putString("flutter.access_token", "").commit();
                            prefs.edit().putString("flutter.refresh_token", "").commit();

                            HoldingsWidgetProvider.statusCode = 101;

                            sendUpdateBroadcast();
                            return Result.failure();
                        } else {
                            log("refresh session success");

                            // Save new token and continue with updating holding ui.
                            response = readResponse(refreshConnection);
                            refreshConnection.disconnect();
                            // Expects a JSON body whose data object holds access_token and
                            // refresh_token; a missing key throws before anything is saved, and
                            // the catch below returns failure.
                            JSONObject refreshJson = new JSONObject(response);
                            JSONObject refreshData = refreshJson.getJSONObject("data");
                            at = refreshData.getString("access_token");
                            rt = refreshData.getString("refresh_token");
                            // Save new access token and refresh token
                            prefs.edit().putString("flutter.access_token", at).commit();
                            prefs.edit().putString("flutter.refresh_token", rt).commit();

                            // Refresh call retry again with new access token.
                            urlConnection.disconnect();
                            // The new connection replaces the disconnected one, so the check below
                            // and the finally act on the retry.
                            urlConnection = createHoldingsConnection(ua, at);
                        }
                    }

                    // A non-200 here returns failure without changing statusCode or broadcasting,
                    // so the widget keeps its last content.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        log("Holdings API call status " + urlConnection.getResponseCode());
                        return Result.failure();
                    }
                    response = readResponse(urlConnection);
                } catch (Exception e) {
                    log("Holdings API call failed");
                    e.printStackTrace();
                    return Result.failure();
                }
                // Only reached after a body was read, so response is non-null below.
                urlConnection.disconnect();
                urlConnection = null;

                log("Response: " + (response.length() > 100 ? response.substring(0, 100) : response));
                JSONObject responseJson = new JSONObject(response);
                JSONObject holdingsData = responseJson.getJSONObject("data");

                // An empty data object keeps the previous strings but still sets status 200 and a
                // new time.
                if (holdingsData.length() > 0) {
                    double vInvested = holdingsData.getDouble("invested_amount");
                    double vCurrentValue = holdingsData.getDouble("current_value");
                    double vTotalPnl = holdingsData.getDouble("total_pnl");
                    double vTotalPnlPercent = holdingsData.getDouble("total_pnl_percent");

                    double vTodayPnl = holdingsData.getDouble("today_pnl");
                    double vTodayPnlPercent = holdingsData.getDouble("today_pnl_percent");

                    HoldingsWidgetProvider.investedValue = HoldingsWidgetProvider.formatAmount(vInvested);
                    HoldingsWidgetProvider.currentValue = HoldingsWidgetProvider.formatAmount(vCurrentValue);

                    HoldingsWidgetProvider.totalPnl = HoldingsWidgetProvider.formatAmount(vTotalPnl);
                    // Two decimals in English locale, rounded, e.g. 3.456 becomes "3.46", which
                    // setPnlTextColor can parse.
                    HoldingsWidgetProvider.totalPnlPercent = String.format(Locale.ENGLISH, "%.2f", vTotalPnlPercent);

                    HoldingsWidgetProvider.todayPnl = HoldingsWidgetProvider.formatAmount(vTodayPnl);
                    HoldingsWidgetProvider.todayPnlPercent = String.format(Locale.ENGLISH, "%.2f", vTodayPnlPercent);
                } else { // data is empty. keep previous values;
                    log("holdings is empty. Response: " + response);
                }

                HoldingsWidgetProvider.statusCode = 200;

                // Uses the device's default time zone, unlike the GMT+05:30 hour check.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                Calendar calendar = Calendar.getInstance();
                HoldingsWidgetProvider.lastUpdated = sdf.format(calendar.getTime());

                sendUpdateBroadcast();
                return Result.success();

            } catch (Exception e) {
                // JSON and other errors after the fetch land here and fall through to the failure
                // return below.
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.failure();
    }

    String readResponse(HttpURLConnection urlConnection) throws IOException {
        // The reader uses the platform default charset, and readLine drops line breaks, so the
        // lines are joined with nothing between them.
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader streamReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * Only sets headers; nothing is sent until the caller reads the response code. The
     * Authorization value joins a fixed key prefix with the access token.
     */
    HttpURLConnection createHoldingsConnection(String userAgent, String accessToken) throws IOException {
        // Holdings call returns 403 on session expiration.
        URL url = new URL("https://api.broker.example/portfolio/holdings/summary");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setRequestProperty("Authorization", "token " + "YOUR_API_KEY:" + accessToken);
        return urlConnection;
    }

    // Asks the provider to redraw the widgets.
    public void sendUpdateBroadcast() {
        // Update the widget via provider.
        Intent intent = new Intent(context, HoldingsWidgetProvider.class);
        // Explicit intent to the provider carrying the action that its onReceive treats as a
        // redraw of all widgets.
        intent.setAction("com.obretra.kite3.ACTION_HWIDGET_SHOW");
        context.sendBroadcast(intent);
    }

    HttpURLConnection requestSessionRefresh(String userAgent, String refreshToken) throws IOException {
        URL url = new URL("https://api.broker.example/trusted/YOUR_API_KEY/session/refresh_token");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The form body is written before returning, so the POST goes out when the caller asks for
        // the response code.
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("user-agent", userAgent);
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

        // Add request data
        String urlParameters = "refresh_token=" + refreshToken;
        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        wr.write(postData);

        return urlConnection;
    }
}
