/*
 * Runs as a WorkManager job that checks every watched page in turn and records each positive price
 * it finds. It skips the whole run while a rate-limit deadline from RateLimit is still ahead, or
 * when Pressure does not allow a normal-level run. fetchPrice downloads a page, hands it to
 * PriceParser and, on a 429 or 503, stores a backoff and throws RateLimit.Limited, which ends the
 * loop. record then saves the price and may raise an alert. Every path returns success, so
 * WorkManager never schedules a retry for a failed check.
 */
package net.fenmeno.roost;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches each watched page, parses its price and records it, stopping early
 * when the retailer rate-limits.
 */
public class PriceWorker extends Worker {
    public PriceWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // until is 0 when no limit was ever stored, so a fresh install always proceeds.
        if (RateLimit.until(ctx) - System.currentTimeMillis() > 0) return Result.success();
        if (!Pressure.allowed(ctx, Pressure.Level.NORMAL) || Pressure.busy(ctx)) return Result.success();
        try {
            JSONArray watches = WatchStore.load(ctx);
            // isStopped is checked before each page, so a cancelled job ends between fetches
            // rather than mid-page.
            for (int i = 0; i < watches.length() && !isStopped(); i++) {
                JSONObject w = watches.optJSONObject(i);
                if (w == null) continue;
                String url = w.optString("url");
                try {
                    double p = fetchPrice(ctx, url);
                    if (p > 0) record(ctx, url, p);
                } catch (RateLimit.Limited limited) {
                    break; // stop the run once rate limited
                } catch (Throwable ignored) {
                    // A failing page should not stop checks of the others.
                }
            }
        } catch (Throwable t) {
            // Only failures outside the per-page handling, such as loading the watch list, get
            // reported.
            Reporter.caught(ctx, t, "PriceWorker");
        }
        return Result.success();
    }

    static void record(Context ctx, String url, double price) {
        // The watch is read before updatePrice so that Alerts.text sees the state from before this
        // check. A missing previous price is passed on as -1.
        JSONObject watch = WatchStore.get(ctx, url);
        Double old = WatchStore.updatePrice(ctx, url, null, price);
        WatchStore.mark(ctx, url, "checked", System.currentTimeMillis());
        String alert = Alerts.text(ctx, watch, old == null ? -1 : old, price);
        if (alert != null) Alerts.send(ctx, url, alert);
    }

    private double fetchPrice(Context ctx, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20_000);
            c.setReadTimeout(20_000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", Net.userAgent(ctx));
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            String cookie = null;
            try {
                // Sends any cookies the app's WebView holds for this URL. A failure to reach
                // CookieManager just means the request goes without cookies.
                cookie = CookieManager.getInstance().getCookie(url);
            } catch (Throwable ignored) {}
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            // Both statuses are treated as rate limiting. The Retry-After header, if any, sets the
            // wait, and the thrown Limited makes doWork stop checking the remaining pages.
            if (code == 429 || code == 503) {
                RateLimit.hit(ctx, c.getHeaderField("Retry-After"), System.currentTimeMillis());
                throw new RateLimit.Limited();
            }
            if (code != 200) return -1d;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16_384];
                int total = 0, n;
                // Stops once at least 4,000,000 bytes are read. The check comes before each write,
                // so the body can exceed that by up to one 16 KB chunk.
                while ((n = in.read(buf)) > 0 && total < 4_000_000) {
                    out.write(buf, 0, n);
                    total += n;
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return PriceParser.fromHtml(out.toString("UTF-8"), WatchStore.piid(url));
            }
        } finally {
            c.disconnect();
        }
    }
}
