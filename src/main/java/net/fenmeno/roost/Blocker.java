package net.fenmeno.roost;

import java.util.Locale;

/**
 * Request blocker. Blocks ad / analytics / tracking hosts on match + top
 * sites' first-party tag/pixel endpoints (path-qualified where the host
 * also serves non-tracking traffic). The ALLOW list is checked first.
 */
final class Blocker {
    private Blocker() {}

    // host suffixes. entries with "/" are path-qualified "host/path" and only
    // block requests that ALSO match that path.
    private static final String[] BLOCK = {
        // Google ad / measurement
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "analytics.google.com", "googletagmanager.com",
        "googletagservices.com", "adservice.google.com",
        // Facebook / Meta pixel
        "connect.facebook.net", "facebook.com/tr", "pixel.facebook.com",
        // ad tech
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "adnxs.com",
        "rubiconproject.com", "pubmatic.com", "openx.net", "amazon-adsystem.com",
        "scorecardresearch.com", "quantserve.com", "moatads.com", "adsrvr.org",
        "bidswitch.net", "casalemedia.com",
        // Microsoft (bing.com/bat is path-qualified)
        "bing.com/bat", "bat.bing.com", "clarity.ms",
        // Pinterest / TikTok / LinkedIn / Snap / Twitter pixels
        "ads.pinterest.com", "ct.pinterest.com", "analytics.tiktok.com",
        "ads.tiktok.com", "snap.licdn.com", "sc-static.net", "tr.snapchat.com",
        "ads-twitter.com", "analytics.twitter.com",
        "t.co/i/adsct",
        // session replay / heat-map
        "hotjar.com", "fullstory.com", "mouseflow.com", "quantummetric.com",
        "contentsquare.net", "go-mpulse.net", "newrelic.com", "nr-data.net",
        // attribution / deep-link trackers
        "branch.io", "app.link", "tapad.com", "rlcdn.com", "demdex.net",
        "omtrdc.net", "everesttech.net",
        "krxd.net", "bluekai.com", "liveramp.com", "agkn.com", "mathtag.com",
        "yieldmo.com", "sharethrough.com", "media.net", "impact-ad.jp",
        "impactradius-event.com", "steelhousemedia.com",
        // ad / cookie / mobile ID sync
        "attn.tv", "bounceexchange.com", "bouncex.net", "dotomi.com",
        "exelator.com", "teads.tv", "zemanta.com"
    };

    // never block: host or one of its parent domains is on the allow list
    // (path-qualified entries only match that path)
    private static final String[] ALLOW = {
        "wayfair.com", "wfcdn.com",
        // verification / risk / payment
        "perimeterx.net", "px-cdn.net", "px-cloud.net", "pxchk.net",
        "px-client.net", "recaptcha.net", "gstatic.com", "google.com/recaptcha",
        "hcaptcha.com",
        "paypal.com", "paypalobjects.com", "affirm.com", "klarna.com",
        "braintreegateway.com", "braintree-api.com", "cardinalcommerce.com",
        "apple.com", "accounts.google.com", "appleid.apple.com",
        "afterpay.com", "citi.com"
    };

    /**
     * Returns true when the host matches a BLOCK entry and no ALLOW entry. Null input or a URL
     * without "://" is never blocked. Lowercasing first makes every match case-insensitive.
     */
    static boolean blocked(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        int s = u.indexOf("://"); if (s < 0) return false;
        String rest = u.substring(s + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        int q = host.indexOf('?'); if (q >= 0) host = host.substring(0, q);
        // Drops the port, so "criteo.com:8443" still matches "criteo.com".
        int c = host.indexOf(':'); if (c >= 0) host = host.substring(0, c);
        String path = slash < 0 ? "" : rest.substring(slash);
        // ALLOW runs first, so an allowed host or path wins over any block entry.
        for (String a : ALLOW) if (match(host, path, a)) return false;
        for (String b : BLOCK) if (match(host, path, b)) return true;
        return false;
    }

    /**
     * The host must equal the base or end with "." plus the base. "criteo.com" matches
     * "static.criteo.com" but not "notcriteo.com". For a path-qualified spec, the request path
     * must also start with the spec's path. This is a plain string prefix, so "facebook.com/tr"
     * matches "/tr?id=1" as well as "/tr/".
     */
    private static boolean match(String host, String path, String spec) {
        int sl = spec.indexOf('/');
        String base = sl < 0 ? spec : spec.substring(0, sl);
        String req = sl < 0 ? "" : spec.substring(sl);
        if (!(host.equals(base) || host.endsWith("." + base))) return false;
        return req.isEmpty() || path.startsWith(req);
    }
}
