/*
 * Runs PriceWorker against a local HTTP server whose pages each test sets, checking three things:
 * the price read into each watch, the drop notification on a later run, and how a rate-limit reply
 * ends that run and blocks the next. The server counts hits per path, so tests can see exactly
 * which URLs were fetched.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceWorkerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Path to the page served there; a page starting with a digit is that status code. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Requests per path, used to prove that no other URL was fetched.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            String page = pages.getOrDefault(path, "404");
            // A page such as "429" is answered with that status, an empty body and Retry-After:
            // 120; unknown paths get 404.
            int code = Character.isDigit(page.charAt(0)) ? Integer.parseInt(page) : 200;
            byte[] body = code == 200 ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (code != 200) ex.getResponseHeaders().add("Retry-After", "120");
            // -1 tells the server there is no body.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * A JSON-LD product whose offer price is a string such as "400.0".
     */
    private static String offer(double price) {
        return "<script type=\"application/ld+json\">{\"@type\":\"Product\",\"offers\":{\"price\":\""
                + price + "\"}}</script>";
    }

    private void run() {
        // Calls doWork directly on the test thread, without WorkManager scheduling.
        new PriceWorker(ctx, new WorkerParameters()).doWork();
    }

    @Test
    public void eachWatchGetsItsPriceAndADropPostsANotification() throws Exception {
        pages.put("/p/sofa.html", offer(400));
        pages.put("/p/rug.html", offer(99) + "<script type=\"application/ld+json\">{\"hasVariant\":["
                + "{\"sku\":\"12\",\"offers\":{\"price\":70}},{\"sku\":\"34\",\"offers\":{\"price\":65.5}}]}</script>");
        pages.put("/p/lamp.html", "<meta property=\"product:price:amount\" content=\"24.99\">");
        String sofa = base + "/p/sofa.html", rug = base + "/p/rug.html?piid=34", lamp = base + "/p/lamp.html";
        // Blank names and -1 prices, so the first run sets the baseline.
        for (String u : new String[]{sofa, rug, lamp}) WatchStore.add(ctx, u, "", -1, "");

        long before = System.currentTimeMillis();
        run();
        // The rug's piid 34 picks its 65.5 variant over the page offer of 99; the lamp has only a
        // meta tag.
        double[] want = {400, 65.5, 24.99};
        String[] urls = {sofa, rug, lamp};
        for (int i = 0; i < urls.length; i++) {
            JSONObject it = WatchStore.get(ctx, urls[i]);
            assertEquals(urls[i], want[i], it.getDouble("price"), 0);
            assertEquals(want[i], it.getDouble("lowest"), 0);
            assertEquals(1, it.getJSONArray("hist").length());
            assertTrue(it.getLong("checked") >= before);
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The first read only sets a baseline, so no notification is posted.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // 400 → 300 on the next run gives one notification; the blank name shows as "Product", and
        // 100/400 shows as −25%.
        pages.put("/p/sofa.html", offer(300));
        run();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Product: now $300.00 (was $400.00, −25%)",
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens MainActivity with the watched URL in the url extra, which onCreate loads.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(sofa, tap.getStringExtra("url"));
        // lastPrice keeps the previous price of 400.
        assertEquals(400, WatchStore.get(ctx, sofa).getDouble("lastPrice"), 0);
    }

    @Test
    public void rateLimitStoresTheCooldownAndEndsTheRun() throws Exception {
        // busy.html answers 429 with Retry-After 120.
        pages.put("/p/busy.html", "429");
        pages.put("/p/sofa.html", offer(400));
        WatchStore.add(ctx, base + "/p/busy.html", "", -1, "");
        WatchStore.add(ctx, base + "/p/sofa.html", "", -1, "");

        long before = System.currentTimeMillis();
        run();
        long until = RateLimit.until(ctx);
        // The cooldown ends 120 s after the reply, and the reply came between before and now.
        assertTrue(until >= before + 120_000 && until <= System.currentTimeMillis() + 120_000);
        // Only busy.html was hit, so the 429 ends the run before the sofa is fetched.
        assertEquals(Map.of("/p/busy.html", 1), hits);

        pages.put("/p/busy.html", offer(10));
        run();
        // During the cooldown the second run fetches nothing, even though busy.html now serves a
        // price, and the sofa's price stays unknown.
        assertEquals(Map.of("/p/busy.html", 1), hits);
        assertEquals(-1, WatchStore.get(ctx, base + "/p/sofa.html").getDouble("price"), 0);
    }
}
