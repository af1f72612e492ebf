/*
 * Decides whether a fresh price reading should raise an alert, records the alerted price on the
 * watched item, and delivers the message. text() wraps the pure decide() and stamps the item only
 * when a message comes back, so the same price does not alert twice. send() posts a local
 * notification when notifications are enabled, then always hands the same message to ntfy().
 * ntfy() reads its topic URL and token from the shared settings prefs.
 */
package net.fenmeno.roost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Price-drop decisions + notifications (local + optional ntfy). */
final class Alerts {
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    static final String CHANNEL = "price_drops";

    private Alerts() {}

    /** Shared settings prefs (ntfy config etc.). */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("roost_settings", Context.MODE_PRIVATE);
    }

    /** Alert message for a fresh reading, or null. A non-null message stamps
     *  this price as "alerted" on the watched item. */
    static String text(Context ctx, JSONObject item, double prevLast, double last) {
        String body = decide(item, prevLast, last);
        // The stamped price is what decide() compares against on the next reading to suppress a
        // repeat alert.
        if (body != null) WatchStore.mark(ctx, item.optString("url"), "alerted", last);
        return body;
    }

    /** Pure decision: a message when this reading should raise an alert, else null. */
    static String decide(JSONObject item, double prevLast, double last) {
        if (item == null || last <= 0) return null;
        String mode = item.optString("mode");
        double target = item.optDouble("target", -1);
        // Target mode with a positive target fires at or below target plus a 0.004 tolerance.
        // Otherwise a drop needs a positive previous price and a fall of more than 0.004, e.g.
        // 20.00 to 19.99 fires because 19.99 < 19.996.
        boolean wantAlert = "target".equals(mode) && target > 0
                ? last <= target + 0.004
                : prevLast > 0 && last < prevLast - 0.004;
        if (!wantAlert) return null;
        // A missing stamp reads as -1, so it never matches a positive price. A stamp of 19.99
        // silences a later 19.99 reading.
        if (Math.abs(item.optDouble("alerted", -1) - last) < 0.005) return null;
        // reference = the price before the drop when there is one, else addedPrice
        double ref = prevLast > last + 0.004 ? prevLast : item.optDouble("addedPrice", -1);
        String name = item.optString("name", "Product");
        // For example, ref 50.00 and last 40.00 gives round(0.2 * 100) = 20, shown as "now $40.00
        // (was $50.00, −20%)".
        if (ref > last + 0.004) {
            return String.format(Locale.US, "%s: now $%.2f (was $%.2f, −%d%%)",
                    name, last, ref, Math.round((1 - last / ref) * 100));
        }
        // Only target mode reaches this line. In drop mode, wantAlert already guarantees prevLast
        // is a higher reference.
        return String.format(Locale.US, "%s: now $%.2f (target $%.2f)", name, last, target);
    }

    /** Post a local notification and/or forward to ntfy. */
    static void send(Context ctx, String url, String body) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // With notifications disabled the local post is skipped, but ntfy still runs below.
            if (nm.areNotificationsEnabled()) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Price drops",
                        NotificationManager.IMPORTANCE_DEFAULT));
                Intent open = new Intent(ctx, MainActivity.class)
                        .putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code and the notify id both come from the URL hash, so a newer alert
                // for the same product replaces the older one. FLAG_UPDATE_CURRENT refreshes the
                // url extra.
                PendingIntent pi = PendingIntent.getActivity(ctx, Math.abs(url.hashCode()), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification n = new Notification.Builder(ctx, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("Roost price alert")
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pi).setAutoCancel(true).build();
                nm.notify(Math.abs(url.hashCode()), n);
            }
        } catch (Throwable t) {
            // A local failure is reported and does not stop the ntfy forward.
            Reporter.caught(ctx, t, "notify");
        }
        ntfy(ctx, url, body);
    }

    /** POST to ntfy.sh (or self-hosted topic URL). Optional token header.
     *  True only when the server confirms 2xx. */
    static boolean ntfy(Context ctx, String url, String body) {
        SharedPreferences sp = prefs(ctx);
        String topicUrl = sp.getString("ntfyUrl", "").trim();
        String token = sp.getString("ntfyToken", "").trim();
        // ntfy stays off until an https topic URL is saved. The empty default returns false.
        if (!topicUrl.startsWith("https://")) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(topicUrl).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Title", "Roost price alert");
            c.setRequestProperty("Tags", "chair,moneybag");
            // The Click header is set only for https product links.
            if (url != null && url.startsWith("https://")) c.setRequestProperty("Click", url);
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            return c.getResponseCode() / 100 == 2;   // force the actual POST
        } catch (Throwable t) {
            // intentionally not reported
            return false;
        } finally {
            // The connection is released on success and on every failure.
            if (c != null) c.disconnect();
        }
    }
}
