/*
 * Hosts the shop in a single WebView that answers tracker requests with an empty body, and ties
 * the options menu to the watch list and the alert settings. onCreate installs the reporter once
 * per process, schedules the six-hourly price check, asks for notification permission, then builds
 * the WebView and loads the intent's url extra or HOME. Share and view intents go through
 * importShared, on first creation and on every later onNewIntent; it merges a deal-watch file and
 * shows the outcome in a dialog. WATCH, EXPORT and NTFY are the item ids that
 * onOptionsItemSelected dispatches on.
 */
package net.fenmeno.roost;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The shop in one WebView, with trackers blocked, and the menu that watches a page, trades the
 * share file and sets up ntfy.
 */
public class MainActivity extends Activity {
    /**
     * Start page used when the intent carries no url extra.
     */
    static final String HOME = "https://www.wayfair.com/";
    /**
     * WatchStore uses this key to tell this shop's items in a share file from those of other
     * shops.
     */
    static final String SHOP = "wayfair";
    /**
     * Menu item ids; onCreateOptionsMenu and onOptionsItemSelected must use the same values, and
     * the tests click items by them.
     */
    static final int WATCH = 1, EXPORT = 2, NTFY = 3;

    /**
     * Static, so it lives for the whole process and the reporter is installed only once even when
     * the activity is created again.
     */
    private static boolean reporting;

    /**
     * Set in onCreate; onNewIntent and the menu use it, so they rely on onCreate having run first.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!reporting) {
            reporting = true;
            Reporter.install(getApplicationContext());
        }
        // KEEP leaves an already scheduled "prices" job untouched, so each new onCreate does not
        // restart its six-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("prices",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PriceWorker.class, 6, TimeUnit.HOURS).build());
        // Asked again on every creation until granted; request code 1 is never checked.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The same UA that PriceWorker sends with this WebView's cookies.
        web.getSettings().setUserAgentString(Net.userAgent(this));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs for every request the page makes; null lets the WebView fetch normally,
                // while a blocked URL gets an empty text/plain body and never reaches the network.
                if (!Blocker.blocked(request.getUrl().toString())) return null;
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        setContentView(web);
        String url = getIntent().getStringExtra("url");
        // A tapped price notification carries the watched page in the url extra; otherwise HOME
        // opens.
        web.loadUrl(url != null ? url : HOME);
        // A recreated activity keeps its intent, which was imported already.
        if (saved == null) importShared(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a later recreation sees this intent and not the
        // launch one.
        setIntent(intent);
        String url = intent.getStringExtra("url");
        // Without a url extra the current page stays.
        if (url != null) web.loadUrl(url);
        // Unlike onCreate this always imports, because a new intent cannot have been handled yet.
        importShared(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, WATCH, Menu.NONE, "Watch");
        menu.add(Menu.NONE, EXPORT, Menu.NONE, "Export");
        menu.add(Menu.NONE, NTFY, Menu.NONE, "ntfy alerts");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case WATCH:
                // The price stays unknown until PriceWorker's first read makes it the baseline.
                WatchStore.add(this, web.getUrl(), web.getTitle(), -1, "");
                Toast.makeText(this, "Watching this page", Toast.LENGTH_SHORT).show();
                return true;
            case EXPORT:
                // A failure while building the file is reported and swallowed, and the item still
                // counts as handled.
                try {
                    Intent send = new Intent(Intent.ACTION_SEND).setType("application/json")
                            .putExtra(Intent.EXTRA_TEXT, WatchStore.exportFile(this, SHOP));
                    startActivity(Intent.createChooser(send, "Export watch list"));
                } catch (Exception e) {
                    Reporter.caught(this, e, "export");
                }
                return true;
            case NTFY:
                showNtfy();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** A share file sent or opened here is merged into the watch list. */
    private void importShared(Intent intent) {
        String action = intent.getAction();
        // Any other intent, such as a plain launch, imports nothing.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action)) return;
        String message;
        try {
            // Text shared inline wins; only when it is absent is the file read from the stream or
            // data URI.
            String json = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (json == null) {
                // The typed getParcelableExtra needs API 33; minSdk is 29.
                Uri uri = Intent.ACTION_SEND.equals(action)
                        ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
                // try-with-resources closes the stream even when reading fails; a missing URI or
                // unreadable content ends in the generic catch below.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    json = new String(Reporter.readAll(in), StandardCharsets.UTF_8);
                }
            }
            message = WatchStore.importFile(this, json, SHOP);
        } catch (IllegalArgumentException notAList) {
            message = notAList.getMessage();
        } catch (Exception e) {
            // Other failures are reported and show no dialog.
            Reporter.caught(this, e, "import");
            return;
        }
        new AlertDialog.Builder(this).setTitle("Import").setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The ntfy topic URL and optional token that Alerts.ntfy reads. */
    private void showNtfy() {
        // The keys must match the ones Alerts.ntfy reads; current values prefill the fields, so
        // Save without edits keeps them.
        SharedPreferences prefs = Alerts.prefs(this);
        EditText topic = new EditText(this);
        topic.setHint("https://ntfy.sh/your-topic");
        topic.setText(prefs.getString("ntfyUrl", ""));
        EditText token = new EditText(this);
        token.setHint("Access token (optional)");
        token.setText(prefs.getString("ntfyToken", ""));
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(topic);
        fields.addView(token);
        // Both values are trimmed before saving and Cancel writes nothing; saving an empty topic
        // stores "", which Alerts.ntfy treats as alerts off.
        new AlertDialog.Builder(this).setTitle("ntfy alerts").setView(fields)
                .setPositiveButton("Save", (d, which) -> prefs.edit()
                        .putString("ntfyUrl", topic.getText().toString().trim())
                        .putString("ntfyToken", token.getText().toString().trim()).apply())
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
