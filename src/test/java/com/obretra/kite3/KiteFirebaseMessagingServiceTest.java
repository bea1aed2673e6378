/*
 * Feeds data messages straight into the messaging service's onMessageReceived and inspects the
 * notifications posted, through Robolectric's shadow of NotificationManager. Each message carries
 * a version, a channel name that picks the kind of notification, a JSON payload and a timestamp.
 * receive() clears earlier notifications first, so that last() can require exactly one. Alert,
 * feedback and promo messages become standard notifications on channels of their own, while order
 * messages get a custom layout that is inflated here so its fields can be read. The last two tests
 * cover messages that must post nothing and the helpers that format prices, strip link markup and
 * cut out the time.
 */
package com.obretra.kite3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KiteFirebaseMessagingServiceTest {

    Application app;
    NotificationManager notifications;
    KiteFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric builds and creates the service so it has a context to post notifications
        // with. The night-mode part of the order test rebuilds it by calling setUp() again.
        service = Robolectric.buildService(KiteFirebaseMessagingService.class).create().get();
    }

    /** Posts one message; notifications posted before are cleared, so last() is this one's. */
    void receive(String channel, String payload) {
        notifications.cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("version", "1");
        data.put("channel", channel);
        data.put("payload", payload);
        // Every message sent through receive() has version 1; the unversioned test builds its map
        // by hand to leave the key out.
        data.put("timestamp", "1734230130");
        service.onMessageReceived(new RemoteMessage.Builder("kite@fcm").setData(data).build());
    }

    Notification last() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Requiring exactly one notification makes a message that posts nothing, or posts twice,
        // fail here instead of returning a stale notification.
        assertEquals(1, all.size());
        return all.get(0);
    }

    static String message(String title, String message, String label, String url) throws Exception {
        return new JSONObject().put("title", title).put("message", message).put("button_label", label).put("button_url", url).toString();
    }

    Intent savedIntent(android.app.PendingIntent pendingIntent) {
        // The shadow keeps the Intent the PendingIntent was made from, so its action, data and
        // target class can be checked.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void alertShowsTheMessageWithItsButton() throws Exception {
        receive("alert", message("Market alert", "Read [the note](https://kite.example/n) now", "Open", "https://kite.example/a"));
        // The alert channel is created with default importance. The link markup in the message is
        // replaced by its link text, and the button opens its URL with ACTION_VIEW.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("alert").getImportance());
        Notification n = last();
        assertEquals("alert", n.getChannelId());
        assertEquals("Market alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read the note now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Open", n.actions[0].title.toString());
        Intent open = savedIntent(n.actions[0].actionIntent);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://kite.example/a", open.getDataString());

        // An empty label and URL give no button at all, so actions is null, and tapping the
        // notification opens MainActivity.
        receive("alert", message("Plain", "No button", "", ""));
        n = last();
        assertEquals("No button", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.actions);
        assertEquals(MainActivity.class.getName(), savedIntent(n.contentIntent).getComponent().getClassName());
    }

    @Test
    public void feedbackOpensTheFeedbackScreen() throws Exception {
        // A feedback payload needs only a title and a message. Tapping it opens MainActivity with
        // the feedback deep link as the intent's data.
        receive("feedback", new JSONObject().put("title", "How was it?").put("message", "Tell us").toString());
        assertEquals("Feedback", notifications.getNotificationChannel("feedback").getName().toString());
        Notification n = last();
        assertEquals("feedback", n.getChannelId());
        Intent open = savedIntent(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("kite://feedback", open.getDataString());
    }

    @Test
    public void promoGoesToTheInfoChannel() throws Exception {
        // The channel id is the message's channel as given, while the channel's visible name is
        // Info.
        receive("promo-android", message("New", "Try it", "", ""));
        assertEquals("Info", notifications.getNotificationChannel("promo-android").getName().toString());
        assertEquals("promo-android", last().getChannelId());
        assertEquals("Try it", last().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    static JSONObject order(String exchange, String type, String status, double average, double price,
                            double trigger, String statusMessage) throws Exception {
        // The symbol, product and timestamp are fixed, with 2 of 5 filled; exchange, side, status,
        // prices, trigger and status message vary per call.
        return new JSONObject().put("tradingsymbol", "USDINR24DECFUT").put("exchange", exchange)
                .put("transaction_type", type).put("product", "NRML").put("status", status)
                .put("average_price", average).put("price", price).put("order_timestamp", "2024-12-15 10:15:30")
                .put("filled_quantity", 2).put("total_quantity", 5).put("trigger_price", trigger)
                .put("status_message", statusMessage);
    }

    View card(Notification n) {
        return n.contentView.apply(app, null);
    }

    static String text(View view, int id) {
        return HoldingsWidgetProviderTest.text(view, id);
    }

    @Test
    public void orderShowsTheOrderCard() throws Exception {
        // CDS prices get four decimals, so the average price 83.1 shows as 83.1000, while the
        // price field, 0 here, is not what is shown. BUY is coloured kite_blue, a non-zero trigger
        // shows both the trigger label and its value, and an empty status message hides its view.
        receive("order", order("CDS", "BUY", "COMPLETE", 83.1, 0, 83.5, "").toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("order").getImportance());
        Notification n = last();
        assertEquals("order", n.getChannelId());
        assertEquals(R.layout.order_notification_layout, n.contentView.getLayoutId());
        View view = card(n);
        assertEquals("COMPLETE", text(view, R.id.status_textview));
        assertEquals("USDINR24DECFUT", text(view, R.id.instrument_name_textview));
        assertEquals("83.1000", text(view, R.id.price_textview));
        assertEquals("BUY", text(view, R.id.transaction_type));
        assertEquals(app.getColor(R.color.kite_blue), ((TextView) view.findViewById(R.id.transaction_type)).getCurrentTextColor());
        assertEquals("10:15:30", text(view, R.id.time_textview));
        assertEquals("2", text(view, R.id.filled_qty_textview));
        assertEquals("5", text(view, R.id.total_qty_textview));
        assertEquals(View.VISIBLE, view.findViewById(R.id.trigger_price_label).getVisibility());
        assertEquals("83.5", text(view, R.id.trigger_price_textview));
        assertEquals(View.GONE, view.findViewById(R.id.status_message).getVisibility());
        // A JSON null status message is hidden just like an empty one, not shown as text.
        receive("order", order("CDS", "BUY", "OPEN", 0, 83.1, 0, "").put("status_message", JSONObject.NULL).toString());
        assertEquals(View.GONE, card(last()).findViewById(R.id.status_message).getVisibility());

        // The night qualifier switches the configuration to dark mode. setUp() then builds a fresh
        // service under it, and the order card uses the dark layout.
        RuntimeEnvironment.setQualifiers("+night");
        setUp();
        // With an average of 0 the price 250.5 is shown, padded to two decimals for NSE. SELL is
        // coloured kite_orange, a zero trigger hides both label and value, and a non-empty status
        // message is shown.
        receive("order", order("NSE", "SELL", "REJECTED", 0, 250.5, 0, "Insufficient margin").toString());
        n = last();
        assertEquals(R.layout.order_notification_dark_layout, n.contentView.getLayoutId());
        view = card(n);
        assertEquals("250.50", text(view, R.id.price_textview));
        assertEquals(app.getColor(R.color.kite_orange), ((TextView) view.findViewById(R.id.transaction_type)).getCurrentTextColor());
        assertEquals(View.GONE, view.findViewById(R.id.trigger_price_label).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.trigger_price_textview).getVisibility());
        assertEquals("Insufficient margin", text(view, R.id.status_message));
        assertEquals(View.VISIBLE, view.findViewById(R.id.status_message).getVisibility());
    }

    @Test
    public void unversionedUnknownOrIncompleteMessagesShowNothing() throws Exception {
        Map<String, String> unversioned = new HashMap<>();
        unversioned.put("channel", "alert");
        unversioned.put("payload", message("T", "M", "", ""));
        // Without a version key nothing is posted, even though the channel and payload are valid.
        service.onMessageReceived(new RemoteMessage.Builder("kite@fcm").setData(unversioned).build());
        assertEquals(0, shadowOf(notifications).size());
        JSONObject noPrice = order("NSE", "BUY", "OPEN", 0, 1, 0, "");
        noPrice.remove("price");
        // Each entry breaks one rule: an unknown channel, an alert lacking the button fields
        // altogether, feedback without a title, and an order without a price. Note that empty
        // button fields do post, as the alert test shows.
        String[][] messages = {{"marketing", message("T", "M", "", "")},
                {"alert", new JSONObject().put("title", "T").put("message", "M").toString()},
                {"feedback", new JSONObject().put("message", "M").toString()},
                {"order", noPrice.toString()}};
        for (String[] m : messages) {
            receive(m[0], m[1]);
            assertEquals(m[0], 0, shadowOf(notifications).size());
        }
    }

    @Test
    public void priceAndTextRules() {
        // CDS and CDS-FUT pad to four decimals, while other segments and null pad to two. Padding
        // never shortens, so 1.23456 stays as it is, and a number without a decimal point is left
        // untouched.
        assertEquals("1.5000", KiteFirebaseMessagingService.padDecimalsForSegment("1.5", "CDS-FUT"));
        assertEquals("1.50", KiteFirebaseMessagingService.padDecimalsForSegment("1.5", "NSE"));
        assertEquals("1.50", KiteFirebaseMessagingService.padDecimalsForSegment("1.5", null));
        assertEquals("1.23456", KiteFirebaseMessagingService.padDecimalsForSegment("1.23456", "CDS"));
        assertEquals("12", KiteFirebaseMessagingService.padDecimalsForSegment("12", "CDS"));
        // padToTwoDecimals only adds zeros: 12.5 becomes 12.50, but 12.345 keeps its three places.
        assertEquals("12.50", KiteFirebaseMessagingService.padToTwoDecimals("12.5"));
        assertEquals("12.345", KiteFirebaseMessagingService.padToTwoDecimals("12.345"));

        // formatPrice rounds instead: 74.12345 to four places is 74.1235 for CDS, 1234.567 to two
        // places is 1234.57, and 100.0 becomes 100.00.
        assertEquals("74.1235", service.formatPrice("CDS", 74.12345));
        assertEquals("1234.57", service.formatPrice("NSE", 1234.567));
        assertEquals("100.00", service.formatPrice("BSE", 100.0));

        // Every markdown link is reduced to its bracketed text, and extractTime keeps only the
        // time after the date.
        assertEquals("Open and Help", service.stripMarkdownLinks("[Open](https://a.example) and [Help](https://b.example)"));
        assertEquals("10:15:30", service.extractTime("2024-12-15 10:15:30"));
    }
}
