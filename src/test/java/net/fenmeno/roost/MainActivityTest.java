/*
 * Drives MainActivity through its full lifecycle under Robolectric, covering loading of the url
 * extra or HOME, the blocking WebViewClient, each menu item, and import of shared and opened
 * files. Results are read through shadows of the WebView, dialogs, toasts and started activities,
 * and through WatchStore and Alerts.prefs.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ITEM = "https://www.wayfair.com/furniture/pdp/oak-chair-w1.html";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so onCreate has already loaded a page and handled any
     * import.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(MainActivity a) {
        // setContentView(web) makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static AlertDialog dialog() {
        // Idling the main looper first lets posted work, such as a dialog shown after a click,
        // finish before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every call with the parsed Uri, which is enough because the client
        // reads only getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test
    public void urlExtraAndLaterIntentLandInTheWebView() {
        ActivityController<MainActivity> c = start(new Intent(ctx, MainActivity.class).putExtra("url", ITEM));
        WebView web = web(c.get());
        // The shadow records loadUrl calls; no page is actually fetched.
        assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(Net.userAgent(ctx), web.getSettings().getUserAgentString());
        // Robolectric grants nothing by default, so onCreate asks for notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);

        String next = "https://www.wayfair.com/lighting/pdp/lamp-w2.html";
        // newIntent goes through onNewIntent and loads into the same WebView.
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("url", next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutUrlTheShopOpens() {
        assertEquals(MainActivity.HOME, shadowOf(web(start(new Intent(ctx, MainActivity.class)).get())).getLastLoadedUrl());
    }

    @Test
    public void trackersGetAnEmptyResponseAndTheShopPasses() throws Exception {
        WebView web = web(start(new Intent(ctx, MainActivity.class)).get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tracker gets a non-null response whose stream is empty, so the first read returns -1.
        WebResourceResponse blocked = client.shouldInterceptRequest(web,
                request("https://www.google-analytics.com/g/collect?v=2"));
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        // null means the WebView fetches the shop page itself.
        assertNull(client.shouldInterceptRequest(web, request(ITEM + "?piid=42")));
    }

    @Test
    public void watchAddsTheShownPageWithAnUnknownPrice() {
        // The loaded page carries ?utm=x, yet the watch is then found by the URL without that
        // query.
        MainActivity a = start(new Intent(ctx, MainActivity.class).putExtra("url", ITEM + "?utm=x")).get();
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.WATCH));
        JSONObject item = WatchStore.get(ctx, ITEM);
        assertNotNull(item);
        // -1 marks a price that has not been read yet.
        assertEquals(-1, item.optDouble("price"), 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedFileIsMergedAndTheNextExportCarriesBoth() throws Exception {
        // One item of this shop and one of another shop; the app field names the sending app.
        String file = "{\"format\":\"fenmeno-deal-watch\",\"version\":1,\"app\":\"Depot\",\"items\":["
                + "{\"url\":\"" + ITEM + "\",\"name\":\"Oak chair\",\"price\":89.5},"
                + "{\"url\":\"https://www.homedepot.com/p/drill/1001\",\"name\":\"Drill\",\"price\":120}]}";
        MainActivity a = start(new Intent(Intent.ACTION_SEND).setClass(ctx, MainActivity.class)
                .setType("application/json").putExtra(Intent.EXTRA_TEXT, file)).get();
        // The summary counts the one added item of this shop and keeps the other item for the
        // sending app, which the message names.
        String summary = String.valueOf(shadowOf(dialog()).getMessage());
        assertTrue(summary, summary.startsWith("Added 1, updated 0 Wayfair item."));
        assertTrue(summary, summary.contains("1 Home Depot item is kept for Depot"));
        // A newly added item takes its price from the file.
        assertEquals(89.5, WatchStore.get(ctx, ITEM).optDouble("price"), 0);

        shadowOf(a).clickMenuItem(MainActivity.EXPORT);
        // EXPORT wraps an ACTION_SEND of the JSON in a chooser.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/json", send.getType());
        JSONObject out = new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT));
        // The export names this app and carries both items, so the other shop's kept item goes
        // back out too.
        assertEquals("Roost", out.getString("app"));
        assertEquals(2, out.getJSONArray("items").length());
    }

    @Test
    public void openedFileThatIsNoListShowsWhy() throws Exception {
        File f = File.createTempFile("list", ".json");
        // The file is opened through ACTION_VIEW with a file URI, so importShared reads the
        // stream; "<html>" is not JSON.
        Files.writeString(f.toPath(), "<html>");
        start(new Intent(Intent.ACTION_VIEW).setClass(ctx, MainActivity.class)
                .setDataAndType(Uri.fromFile(f), "application/json"));
        assertEquals("This file isn't a deal-watch list (not JSON).",
                String.valueOf(shadowOf(dialog()).getMessage()));
    }

    @Test
    public void ntfySettingsAreStoredTrimmed() {
        MainActivity a = start(new Intent(ctx, MainActivity.class)).get();
        shadowOf(a).clickMenuItem(MainActivity.NTFY);
        AlertDialog d = dialog();
        // The dialog's view holds the topic field first and the token field second.
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        ((EditText) fields.getChildAt(0)).setText("  https://ntfy.sh/roost-drops ");
        ((EditText) fields.getChildAt(1)).setText(" tk_secret ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again makes sure the click has been fully processed before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://ntfy.sh/roost-drops", Alerts.prefs(ctx).getString("ntfyUrl", null));
        assertEquals("tk_secret", Alerts.prefs(ctx).getString("ntfyToken", null));
    }
}
