/*
 * Checks that Reporter.caught stores each report as JSON in the "roost_reports" preferences under
 * "q", with query strings and bearer tokens replaced, and keeps only the 30 newest. A second test
 * serves a report config from a temporary asset file and checks the upload to a local HTTP server.
 * The upload must carry the configured key and remove only the reports it sent. A report queued
 * while the request is in flight stays in the queue.
 */
package net.fenmeno.roost;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * This reads the stored queue directly, with "[]" when nothing has been written, so the tests
     * see exactly what Reporter persisted.
     */
    private JSONArray queue() throws Exception {
        return new JSONArray(ctx.getSharedPreferences("roost_reports", Context.MODE_PRIVATE).getString("q", "[]"));
    }

    @Test
    public void caughtErrorsAreQueuedCleanAndTheNewest30Kept() throws Exception {
        Reporter.caught(ctx, new IllegalStateException("GET https://www.wayfair.com/p/a.html?piid=9&s=x#r failed,"
                + " Authorization: Bearer tk_secret"), "ntfy https://ntfy.sh/t?auth=k");
        // Robolectric gives each test a fresh application, so this first report sits at index 0.
        JSONObject r = queue().getJSONObject(0);
        assertEquals("caught", r.getString("kind"));
        // The message is prefixed with the exception's class name, and everything after "?" in the
        // URL, up to the next space, is cut, fragment included.
        assertEquals("java.lang.IllegalStateException: GET https://www.wayfair.com/p/a.html?[removed] failed,"
                + " Authorization: Bearer [removed]", r.getString("message"));
        assertEquals("ntfy https://ntfy.sh/t?[removed]", r.getString("context"));

        // These 30 reports bring the total to 31, so the oldest one, the cleaned report above, is
        // dropped; newest reports are appended at the end.
        for (int i = 1; i <= 30; i++) Reporter.caught(ctx, new RuntimeException("n" + i), "loop");
        JSONArray q = queue();
        assertEquals(30, q.length());
        assertEquals("java.lang.RuntimeException: n1", q.getJSONObject(0).getString("message"));
        assertEquals("java.lang.RuntimeException: n30", q.getJSONObject(29).getString("message"));
    }

    @Test
    public void anUploadClearsOnlyWhatItSentAndKeepsReportsQueuedMeanwhile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the config
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> posts = new CopyOnWriteArrayList<>();
        server.createContext("/api/reports", x -> {
            // Each request is recorded as its X-Report-Key header, a space, then the body, so one
            // string can be checked for both.
            posts.add(x.getRequestHeaders().getFirst("X-Report-Key") + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
            // caught while the upload is on its way; the shipped config has no url, so this flush sends nothing
            Reporter.caught(ctx, new RuntimeException("late"), "loop");
            // 204 with length -1 sends no response body.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        // the same app, with a report-config.json that points at the local server
        File apk = File.createTempFile("config", ".apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/report-config.json"));
            z.write(("{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/\", \"key\": \"k1\"}").getBytes(UTF_8));
        }
        // This AssetManager holds only the temporary zip, so the wrapper's getAssets serves the
        // generated report-config.json.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context configured = new ContextWrapper(ctx) {
            // Returning the wrapper itself means code that switches to the application context
            // still sees the replaced assets.
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
        try {
            Reporter.caught(configured, new RuntimeException("early"), "loop");
            // The loop polls every 25 ms, for at most about 5 seconds, until the successful send
            // has taken "early" out of the queue.
            for (int i = 0; i < 200 && queue().toString().contains("early"); i++) Thread.sleep(25);
        } finally {
            // Stopping in finally releases the port even if waiting is interrupted.
            server.stop(0);
        }
        // Only one POST arrives, because the report caught inside the handler uses the
        // unconfigured ctx.
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).startsWith("k1 {\"app\":\"roost\",\"reports\":[{"));
        assertTrue(posts.get(0).contains("early"));
        JSONArray q = queue();
        // Only "late" remains: it was queued after the upload began, and clearing the sent reports
        // left it in place.
        assertEquals(1, q.length());
        assertEquals("java.lang.RuntimeException: late", q.getJSONObject(0).getString("message"));
    }
}
