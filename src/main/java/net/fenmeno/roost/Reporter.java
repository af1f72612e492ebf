/*
 * Collects error reports in a preferences-backed JSON queue of at most 30 entries and posts the
 * whole queue to the endpoint named in the report-config.json asset. install chains an
 * uncaught-exception handler and caught serves catch blocks; both go through enqueue, which cleans
 * and truncates text, then through flush. flush uploads on a background thread and, after a 2xx
 * answer, removes only what it sent. enqueue and the removal step share the Reporter.class lock.
 */
package net.fenmeno.roost;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues uncaught and caught errors locally and uploads them to the endpoint
 * configured in report-config.json.
 */
final class Reporter {
    private Reporter(){}
    /**
     * KEY holds the queue as a JSON array string in the PREF preferences file.
     */
    private static final String PREF = "roost_reports", KEY = "q";
    private static final int MAXQ = 30;

    static void install(Context ctx) {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                enqueue(ctx, "native", "Uncaught " + e, stack(e), "thread " + t.getName());
            } catch (Throwable ignored) {}
            // The earlier handler still runs after queueing, so the platform's normal crash
            // handling is kept.
            if (prev != null) prev.uncaughtException(t, e);
        });
        // Uploads reports left from earlier runs, such as a crash queued just before the process
        // ended.
        flush(ctx);
    }

    // Catch-handler reports use this.
    static void caught(Context ctx, Throwable e, String origin) {
        // Errors inside reporting are swallowed so a catch handler never throws from here.
        try {
            enqueue(ctx, "caught", String.valueOf(e), stack(e), origin);
            flush(ctx);
        } catch (Throwable ignored) {}
    }

    private static String stack(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String clean(String s, int max) {
        // Replaces the query or fragment of http(s) links with "?[removed]" and any Bearer token
        // with "Bearer [removed]", then cuts the text to max characters and adds "...".
        s = (s == null ? "" : s).replaceAll("(https?://[^\\s?#\"')]+)[?#][^\\s\"')]*", "$1?[removed]")
                .replaceAll("Bearer\\s+\\S+", "Bearer [removed]");
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private static synchronized void enqueue(Context ctx, String kind, String message,
                                             String stack, String origin) throws Exception {
        SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray q;
        // A corrupt stored queue is discarded and a new one started instead of failing the report.
        try { q = new JSONArray(p.getString(KEY, "[]")); } catch (Exception ignored) { q = new JSONArray(); }
        String ver = "";
        try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable ignored) {}
        JSONObject rep = new JSONObject();
        rep.put("at", System.currentTimeMillis());
        rep.put("kind", kind);
        rep.put("version", ver);
        rep.put("screen", "MainActivity");
        rep.put("message", clean(message, 800));
        rep.put("stack", clean(stack, 3000));
        rep.put("context", clean(origin, 1000));
        rep.put("log", new JSONArray());
        q.put(rep);
        JSONArray trimmed = new JSONArray();
        // Keeps the newest MAXQ entries: with 31 queued, copying starts at index 1 and drops the
        // oldest.
        for (int i = Math.max(0, q.length() - MAXQ); i < q.length(); i++) trimmed.put(q.get(i));
        // commit writes synchronously, so a crash report is stored before the uncaught handler
        // passes control to the previous handler.
        p.edit().putString(KEY, trimmed.toString()).commit();
    }

    static void flush(Context ctx) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences p = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                JSONArray q = new JSONArray(p.getString(KEY, "[]"));
                // The queue is read without the lock; reports added during the upload are not in
                // this snapshot and stay queued.
                if (q.length() == 0) return;
                JSONObject cfg;
                try (InputStream in = app.getAssets().open("report-config.json")) {
                    cfg = new JSONObject(new String(readAll(in), "UTF-8"));
                }
                String url = cfg.optString("url", "").replaceAll("/+$", "");
                String key = cfg.optString("key", "");
                // Without a config whose url starts with "http" and a non-empty key, nothing is
                // sent and the queue is kept.
                if (!url.startsWith("http") || key.isEmpty()) return;
                JSONObject body = new JSONObject();
                body.put("app", "roost");
                body.put("reports", q);
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/api/reports").openConnection();
                c.setConnectTimeout(8_000);
                c.setReadTimeout(8_000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Report-Key", key);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.toString().getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                c.disconnect();
                if (code >= 200 && code < 300) {
                    // Takes the same lock as enqueue, which is static synchronized on
                    // Reporter.class. Only the sent reports leave the queue, and only after a 2xx
                    // answer: reports queued meanwhile, and any failure, stay for the next flush.
                    synchronized (Reporter.class) {
                        java.util.Set<String> sent = new java.util.HashSet<>();
                        for (int i = 0; i < q.length(); i++) sent.add(q.get(i).toString());
                        JSONArray now = new JSONArray(p.getString(KEY, "[]")), left = new JSONArray();
                        for (int i = 0; i < now.length(); i++) if (!sent.contains(now.get(i).toString())) left.put(now.get(i));
                        p.edit().putString(KEY, left.toString()).commit();
                    }
                }
            } catch (Throwable ignored) {}
        }, "roost-report").start();
    }

    /**
     * Reads until read returns 0 or -1 and returns every byte read.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }
}
