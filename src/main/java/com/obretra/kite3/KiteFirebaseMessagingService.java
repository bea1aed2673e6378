/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications.
 * onMessageReceived passes the data map to routeMessage, which acts only when a "version" key is
 * present and dispatches on the "channel" value to an order, alert, feedback or promo handler.
 * Each handler first makes sure a notification channel with that same id exists on Android 8.0 and
 * later, then parses the JSON held in the "payload" entry. Order payloads fill a custom layout
 * with a formatted price, time, quantities and a colour-coded status. The other payloads become
 * text notifications whose tap opens a link, a feedback deep link or the launcher activity.
 */
package com.obretra.kite3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so each incoming message is handled only from its own data map and the service
 * context.
 */
public class KiteFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Logs at info level under one fixed tag only when the installed app carries the debuggable
     * flag, so non-debuggable builds write nothing; the flag is read again on every call.
     */
    private void debugLog(String msg) {
        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (debuggable) {
            Log.i("KiteAndroid", msg);
        }
    }

    // Currency segments are padded to four decimals, all others to two
    public static String padDecimalsForSegment(String value, String segment) {
        // Everything below sits inside one try. A value without a dot makes split return a single
        // element, so the [1] index throws and the catch returns the value unchanged. That catch
        // also covers padToTwoDecimals, which has no handler of its own.
        String s;
        try {
            s = value.split("\\.")[1];

            if (s != null) {

                if (segment != null) {
                    if (segment.equals("CDS") || segment.equals("CDS-FUT") || segment.equals("CDS-OPT")) {
                        // Worked example: "74.5" gives s = "5" of length 1, so "000" is appended
                        // and "74.5000" is returned. A fraction that already has four or more
                        // digits is returned as is.
                        if (s.length() != 4 && s.length() <= 4) {
                            if (s.length() == 3) {
                                value += "0";
                            } else if (s.length() == 2) {
                                value += "00";
                            } else if (s.length() == 1) {
                                value += "000";
                            } else if (s.length() == 0) {
                                value += "0000";
                            }
                        }
                        return value;
                    } else {
                        // Other segments, and a null segment below, fall through to two-decimal
                        // padding, so "1234.5" becomes "1234.50".
                        return padToTwoDecimals(value);
                    }
                } else {
                    return padToTwoDecimals(value);
                }
            } else {
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Appends zeros so the fraction has two digits, e.g. "12.5" becomes "12.50"; a fraction of two
     * or more digits is left alone. The value must contain a dot, otherwise the [1] index throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public static String padToTwoDecimals(String value) {
        String s = value.split("\\.")[1];

        if (s == null || s.length() == 2) {
            return value;
        } else if (s.length() == 1) {
            value += "0";
        } else if (s.length() == 0) {
            value += "00";
        }

        return value;
    }

    /**
     * Posts a text notification on the given channel, whose id must already exist on Android 8.0
     * and later. Markdown links in the message are reduced to their text, and a null title falls
     * back to "Kite". When both url and buttonLabel are given, a tap on the notification and its
     * single action button both open the url in whatever app handles it. Otherwise a tap launches
     * MainActivity the same way the launcher icon does.
     */
    private void showAlertNotification(String title, String msg, String channel, String url, String buttonLabel) {

        String styledMessage = stripMarkdownLinks(msg);
        String titleText = "Kite";
        if (title != null) {
            titleText = title;
        }

        PendingIntent pendingIntent = null;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channel)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.kite_transparent)
                        .setContentTitle(titleText)
                        .setContentText(styledMessage)
                        .setColor(Color.rgb(0xCF, 0x1E, 0x22))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(styledMessage))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(soundUri);

        // The large icon bitmap is set only up to Android 6.0 (API 23).
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.kite_transparent));
        }

        if (buttonLabel != null && url != null) {
            // FLAG_IMMUTABLE exists from API 23, so older versions pass FLAG_UPDATE_CURRENT alone.
            // With request code 0, a matching PendingIntent the system already holds is reused and
            // its extras are replaced.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url)),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url)),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationBuilder.setContentIntent(pendingIntent);

            notificationBuilder.addAction(0, buttonLabel, pendingIntent);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationBuilder.setContentIntent(pendingIntent);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Nothing is posted when the user has turned notifications off for the app.
        if (notificationManager.areNotificationsEnabled()) {

            // A random id keeps each notification separate instead of replacing the previous one.
            // Two messages that draw the same int would still replace each other.
            Random r = new Random();
            notificationManager.notify(r.nextInt(), notificationBuilder.build());
        }

    }

    private void showFeedbackNotification(String title, String msg, String channel) {

        String styledMessage = stripMarkdownLinks(msg);
        String titleText = "Kite";

        if (title != null) {
            titleText = title;
        }

        PendingIntent pendingIntent = null;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channel)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.kite_transparent)
                        .setContentTitle(titleText)
                        .setContentText(styledMessage)
                        .setColor(Color.rgb(0xCF, 0x1E, 0x22))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(styledMessage))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(soundUri);

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.kite_transparent));
        }


        // The same version split as in showAlertNotification: FLAG_IMMUTABLE is added only from
        // API 23.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse("kite://feedback")),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse("kite://feedback")),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (notificationManager.areNotificationsEnabled()) {

            Random r = new Random();
            notificationManager.notify(r.nextInt(), notificationBuilder.build());
        }
    }

    /**
     * Builds an order update on the "order" channel using a custom RemoteViews layout. The
     * collapsed text joins transaction type, product and status, e.g. "BUY CNC COMPLETE". The
     * layout shows status, instrument, the price formatted by exchange, the time of day, filled
     * and total quantity, and an optional status message and trigger price. A tap opens
     * MainActivity like the launcher icon. extractTime throws if the timestamp has no space, and
     * because that is not a JSONException it passes out through handleOrderMessage.
     */
    public void createOrderNotification(String name, String exchange,
                                        String transType, String product,
                                        String status, double price, String timestamp,
                                        int filledQty, int qty, double triggerPrice, String statusMessage) {
        debugLog("inside createOrderNotification");

        NotificationManagerCompat nc = NotificationManagerCompat.from(this);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "order");

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSmallIcon(R.drawable.kite_transparent);
        notificationBuilder.setContentTitle(name);
        notificationBuilder.setContentText(transType + " " + product + " " + status);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(soundUri);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }


        RemoteViews orderNotificationLayout;

        // The dark layout is picked when the system night mode flag is set at the moment of
        // posting.
        int uiMode = getResources().getConfiguration().uiMode;
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            orderNotificationLayout = new RemoteViews(getPackageName(), R.layout.order_notification_dark_layout);
        } else {
            orderNotificationLayout = new RemoteViews(getPackageName(), R.layout.order_notification_layout);
        }

        orderNotificationLayout.setTextViewText(R.id.status_textview, status);
        orderNotificationLayout.setTextViewText(R.id.instrument_name_textview, name);
        orderNotificationLayout.setTextViewText(R.id.price_textview, formatPrice(exchange, price));
        orderNotificationLayout.setTextViewText(R.id.transaction_type, transType);
        orderNotificationLayout.setTextViewText(R.id.time_textview, extractTime(timestamp));
        orderNotificationLayout.setTextViewText(R.id.filled_qty_textview, filledQty + "");
        orderNotificationLayout.setTextViewText(R.id.total_qty_textview, qty + "");

        // A null, empty or all-whitespace status message clears the text and sets the view to
        // GONE, so it takes no space.
        if (statusMessage != null && !statusMessage.trim().equals("")) {
            orderNotificationLayout.setTextViewText(R.id.status_message, statusMessage);
        } else {
            orderNotificationLayout.setTextViewText(R.id.status_message, "");
            orderNotificationLayout.setViewVisibility(R.id.status_message, View.GONE);
        }

        // Exactly 0 means no trigger price. Otherwise the label and value are made visible and the
        // value is written with Double's own toString rather than formatPrice, so 101.5 shows as
        // "101.5".
        if (triggerPrice != 0) {
            orderNotificationLayout.setViewVisibility(R.id.trigger_price_label, View.VISIBLE);
            orderNotificationLayout.setViewVisibility(R.id.trigger_price_textview, View.VISIBLE);
            orderNotificationLayout.setTextViewText(R.id.trigger_price_textview, triggerPrice + "");
        }

        // setStatusBackground needs a non-null status and setTransactionTypeStyle a non-null
        // transType, or they throw NullPointerException.
        setStatusBackground(orderNotificationLayout, status);
        setTransactionTypeStyle(orderNotificationLayout, transType);

        notificationBuilder.setCustomContentView(orderNotificationLayout);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (nc.areNotificationsEnabled()) {
            Random r = new Random();
            nc.notify(r.nextInt(),
                    notificationBuilder.build());
        }
    }

    /**
     * Returns the second space-separated token, so "<date> 14:05:32" gives "14:05:32". A string
     * without a space throws ArrayIndexOutOfBoundsException.
     */
    String extractTime(String s) {
        return s.split(" ")[1];
    }

    /**
     * The alert channel gets default importance. channelExists asks the system on every message,
     * so a channel the user deleted is created again.
     */
    public void handleAlertMessage(Map<String, String> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!channelExists("alert")) {
                createChannel("alert", "Alert", NotificationManager.IMPORTANCE_DEFAULT);
            }
        }

        showMessageNotification(data);
    }

    /**
     * Uses the same steps as handleAlertMessage, under the "feedback" channel id.
     */
    public void handleFeedbackMessage(Map<String, String> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!channelExists("feedback")) {
                createChannel("feedback", "Feedback", NotificationManager.IMPORTANCE_DEFAULT);
            }
        }

        showMessageNotification(data);
    }

    /**
     * Messages without a "version" key are dropped silently. When "version" is present, "channel"
     * must be present too, since a missing one makes get return null and equals throw
     * NullPointerException. Channel values other than the four listed are ignored.
     */
    public void routeMessage(Map<String, String> message, Context context) {

        if (message.containsKey("version")) {
            if (message.get("channel").equals("alert")) {

                handleAlertMessage(message);

            } else if (message.get("channel").equals("feedback")) {
                handleFeedbackMessage(message);

            } else if (message.get("channel").equals("promo-android")) {
                handlePromoMessage(message);

            } else if (message.get("channel").equals("order")) {
                debugLog("is order");
                handleOrderMessage(message);
            }
        }
    }

    public void handleOrderMessage(Map<String, String> data) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!channelExists("order")) {
                debugLog("channel not exists");
                // Order is the only channel created with high importance; the other three use
                // default importance.
                createChannel("order", "Order", NotificationManager.IMPORTANCE_HIGH);
            }
        }

        String timestamp = data.get("timestamp");
        String payload = data.get("payload");
        debugLog(payload);

        JSONObject payloadJson = null;
        try {
            payloadJson = new JSONObject(payload);
            double averagePrice = payloadJson.getDouble("average_price");
            double price = payloadJson.getDouble("price");
            // average_price wins when it is non-zero. Average 0.0 with price 250.5 gives 250.5,
            // and average 249.75 gives 249.75 whatever the price is.
            double orderPrice = averagePrice != 0.0 ? averagePrice : price;
            // Every key read here is required. If any one is missing, getString, getInt or
            // getDouble throws JSONException and no notification is shown. A JSON null status
            // message is passed as null, which hides that line.
            createOrderNotification(
                    payloadJson.getString("tradingsymbol"),
                    payloadJson.getString("exchange"),
                    payloadJson.getString("transaction_type"),
                    payloadJson.getString("product"),
                    payloadJson.getString("status"),
                    orderPrice,
                    payloadJson.getString("order_timestamp"),
                    payloadJson.getInt("filled_quantity"),
                    payloadJson.getInt("total_quantity"),
                    payloadJson.getDouble("trigger_price"),
                    payloadJson.get("status_message") == JSONObject.NULL ? null : payloadJson.getString("status_message")
            );
        } catch (JSONException e) {
            // Only JSONException is caught here. A parse or key error is logged in debug builds
            // and printed, and no notification appears.
            debugLog("error inside jsonobject use");
            e.printStackTrace();
        }

    }

    /**
     * The promo-android channel is shown to the user under the name "Info".
     */
    public void handlePromoMessage(Map<String, String> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!channelExists("promo-android")) {
                createChannel("promo-android", "Info", NotificationManager.IMPORTANCE_DEFAULT);
            }
        }
        showMessageNotification(data);
    }

    /**
     * Reads "title" and "message" from the JSON payload and picks the notification by channel:
     * feedback goes to showFeedbackNotification, while alert and promo-android go to
     * showAlertNotification. For those two, both button_label and button_url keys must exist, and
     * a button is added only when both are non-empty; otherwise a plain alert is shown. Any
     * exception, including a missing key or map entry, is printed and the message is dropped.
     * Other channel values post nothing.
     */
    public void showMessageNotification(Map<String, String> message) {

        try {
            String channel = message.get("channel");
            String payload = message.get("payload");
            JSONObject payloadJSON = new JSONObject(payload);
            String title = payloadJSON.getString("title");
            String msg = payloadJSON.getString("message");

            if (channel.equals("feedback")) {
                showFeedbackNotification(title, msg, channel);
            } else if (channel.equals("alert") || channel.equals("promo-android")) {
                if (!payloadJSON.getString("button_label").equals("") && !payloadJSON.getString("button_url").equals("")) {
                    showAlertNotification(title, msg, channel,
                            payloadJSON.getString("button_url"), payloadJSON.getString("button_label"));
                } else if(msg != null){
                    showAlertNotification(title, msg, channel, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to four decimals for the CDS, CDS-FUT and CDS-OPT segments and to two otherwise, then
     * pads with trailing zeros through padDecimalsForSegment. English symbols keep a dot as the
     * separator whatever the device locale, and the pattern has no grouping, so Double.valueOf can
     * parse the rounded text. The trip through Double.toString turns "100" into "100.0", which
     * padding makes "100.00". For a CDS price, 74.5 becomes "74.5000".
     */
    public String formatPrice(String segment, Double value) {

        try {

            if (segment != null && (segment.equals("CDS") || segment.equals("CDS-FUT") || segment.equals("CDS-OPT"))) {
                return padDecimalsForSegment(Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value)).toString(), segment);
            } else {
                return padDecimalsForSegment(Double.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value)).toString(), segment);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // This is reached when the rounded text does not parse as a double, for example for NaN.
        // The unrounded value is returned.
        return value.toString();
    }


    /**
     * Picks the background by substring, checked in order. A status containing "REJECTE", such as
     * "REJECTED", gets orange; otherwise one containing "COMPLETE" gets green; any other status
     * gets black. setInt calls setBackgroundResource on the view by name when the layout is
     * applied.
     */
    public void setStatusBackground(RemoteViews orderNotificationLayout, String status) {

        orderNotificationLayout.setInt(R.id.status_textview, "setBackgroundResource",
                status.contains("REJECTE") ? R.drawable.orange_solid_background :
                        status.contains("COMPLETE") ? R.drawable.green_solid_background :
                                R.drawable.black_solid_background);
    }

    /**
     * Only the exact string "BUY" gets the blue border and text colour; every other value, "SELL"
     * included, gets orange. The text colour is skipped when getApplicationContext returns null.
     */
    public void setTransactionTypeStyle(RemoteViews orderNotificationLayout, String transType) {

        Context context = getApplicationContext();

        if (transType.equals("BUY")) {
            orderNotificationLayout.setInt(R.id.transaction_type, "setBackgroundResource", R.drawable.blue_border_background);
            if (context != null) {
                orderNotificationLayout.setTextColor(R.id.transaction_type, ContextCompat.getColor(context, R.color.kite_blue));
            }
        } else {
            orderNotificationLayout.setInt(R.id.transaction_type, "setBackgroundResource", R.drawable.orange_border_button_background);
            if (context != null) {
                orderNotificationLayout.setTextColor(R.id.transaction_type, ContextCompat.getColor(context, R.color.kite_orange));
            }
        }

    }

    /**
     * Only the data map is used, and any notification block in the RemoteMessage is ignored here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        debugLog("on message received");
        routeMessage(remoteMessage.getData(), getApplicationContext());
        debugLog(remoteMessage.getData().toString());
    }

    /**
     * Below Android 8.0 this always returns false; callers act on the result only on 8.0 and
     * later. On those versions it scans the app's channels for a matching id. If
     * getNotificationChannels throws, the empty list makes the answer false and the caller creates
     * the channel.
     */
    public boolean channelExists(String channelId) {

        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        boolean channelExists = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> channels = new ArrayList<>();

            try {
                channels = manager.getNotificationChannels();
            } catch (Exception e) {
            }

            for (int i = 0; i < channels.size(); i++) {

                String id = channels.get(i).getId();

                if (channelId.equals(id)) {
                    channelExists = true;
                    break;
                }
            }
        }

        return channelExists;
    }

    /**
     * Replaces each Markdown link with its text, so "see [the guide](x) now" becomes "see the
     * guide now". The lazy groups stop at the first "]" and ")", which keeps each link separate. A
     * null message throws NullPointerException.
     */
    public String stripMarkdownLinks(String message) {
        return message.replaceAll("\\[(.+?)\\]\\((.+?)\\)", "$1");
    }

    /**
     * Does nothing below Android 8.0. The channel gets blue lights and vibration. The pattern
     * array is a wait before the first pulse, followed by alternating on and off times in
     * milliseconds.
     */
    public void createChannel(String channelId, String channelName, int importance) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(channel);

            debugLog("channel created");
        }
    }
}
