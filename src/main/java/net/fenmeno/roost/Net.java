package net.fenmeno.roost;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebSettings;

/** Network helpers. */
final class Net {
    private Net() {}

    /**
     * Built once per process and then reused. Synchronization covers the first build.
     */
    private static String ua;

    /** Stock Android-WebView UA, minus the "; wv" token and " Version/4.0". */
    static synchronized String userAgent(Context ctx) {
        if (ua == null) {
            String base = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36"
                    + " (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";
            // If the WebView query throws, the fixed Chrome string above is used instead.
            try { base = WebSettings.getDefaultUserAgent(ctx); } catch (Throwable ignore) {}
            // Strips the two tokens that identify the string as coming from a WebView rather than
            // the browser.
            ua = base.replace("; wv", "").replace(" Version/4.0", "");
        }
        return ua;
    }

    /** True when the active network reports internet capability. Fails
     *  open - if the capability query itself throws, returns true. */
    static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            NetworkCapabilities c = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Null capabilities, for example when there is no active network, report offline.
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; }
    }
}
