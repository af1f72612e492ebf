/*
 * Extracts one price from a product page's HTML and returns it, or -1 when no positive price is
 * found. fromHtml tries three sources in order, and the first positive value wins. First, when a
 * piid is given, variant searches each JSON-LD block for the matching variant. Next, find reads
 * the page-level offers in each block. Last come price meta tags. find and variant hand offer
 * nodes to offer, and every raw value passes through num, so any non-positive result means "keep
 * looking".
 */
package net.fenmeno.roost;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Offline price parsing: JSON-LD first, meta tags second.
 */
final class PriceParser {
    /**
     * Captures the body of each ld+json script tag lazily, so two blocks on one page give two
     * separate matches, and DOTALL lets a block span lines.
     */
    private static final Pattern JSON_LD = Pattern.compile(
            "<script[^>]*type=[\"']application/ld\\+json[\"'][^>]*>(.*?)</script>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches price meta tags that put the name attribute before content; META_SECOND covers the
     * reverse order.
     */
    private static final Pattern META_FIRST = Pattern.compile(
            "<meta[^>]+(?:property|name|itemprop)=[\"'](?:product:price:amount|og:price:amount|price)[\"'][^>]*content=[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern META_SECOND = Pattern.compile(
            "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]*(?:property|name|itemprop)=[\"'](?:product:price:amount|og:price:amount|price)[\"']",
            Pattern.CASE_INSENSITIVE);

    private PriceParser() {}

    /**
     * An empty piid skips the variant pass, so only page-level offers and meta tags are tried.
     */
    static double fromHtml(String html) {
        return fromHtml(html, "");
    }

    static double fromHtml(String html, String piid) {
        if (html == null) return -1d;
        if (piid != null && !piid.isEmpty()) {
            Matcher m = JSON_LD.matcher(html);
            while (m.find()) {
                try {
                    // A block may hold an object or an array; malformed JSON throws and is
                    // swallowed, so later blocks are still tried.
                    Object root = new JSONTokener(m.group(1).trim()).nextValue();
                    double p = variant(root, piid);
                    if (p > 0d) return p;
                } catch (Exception ignored) {}
            }
        }
        Matcher m = JSON_LD.matcher(html);
        while (m.find()) {
            try {
                Object root = new JSONTokener(m.group(1).trim()).nextValue();
                double p = find(root);
                if (p > 0d) return p;
            } catch (Exception ignored) {}
        }
        // Only the first matching meta tag of each pattern is read; if its content does not parse
        // as a positive number, the reversed pattern gets its turn.
        for (Pattern pat : new Pattern[]{META_FIRST, META_SECOND}) {
            Matcher meta = pat.matcher(html);
            if (meta.find()) {
                double p = num(meta.group(1));
                if (p > 0d) return p;
            }
        }
        return -1d;
    }

    private static double find(Object node) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                double p = find(arr.opt(i));
                if (p > 0d) return p;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("offers")) {
                double p = offer(o.opt("offers"));
                if (p > 0d) return p;
            }
            if (o.has("@graph")) return find(o.opt("@graph"));
        }
        return -1d;
    }

    /**
     * Unlike find, this walks every nested object and array, because a variant can sit at any
     * depth. An object matches when its url contains "piid=" plus the id, or its sku equals the
     * id.
     */
    private static double variant(Object node, String piid) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                double p = variant(arr.opt(i), piid);
                if (p > 0d) return p;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String u = o.optString("url");
            String sku = o.optString("sku");
            if ((!u.isEmpty() && u.contains("piid=" + piid)) || piid.equals(sku)) {
                double p = num(o.opt("price"));
                if (p > 0d) return p;
                if (o.has("offers")) {
                    p = offer(o.opt("offers"));
                    if (p > 0d) return p;
                }
            }
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                Object child = o.opt(it.next());
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    double p = variant(child, piid);
                    if (p > 0d) return p;
                }
            }
        }
        return -1d;
    }

    /**
     * Per offer, price beats lowPrice, and a nested priceSpecification is searched only when
     * neither is positive.
     */
    private static double offer(Object node) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                double p = offer(arr.opt(i));
                if (p > 0d) return p;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            double p = num(o.opt("price"));
            if (p > 0d) return p;
            p = num(o.opt("lowPrice"));
            if (p > 0d) return p;
            if (o.has("priceSpecification")) return offer(o.opt("priceSpecification"));
        }
        return -1d;
    }

    static double num(Object raw) {
        if (raw == null) return -1d;
        // Strips everything except digits and dots before parsing, so "$1,299.00" becomes 1299.0.
        // A value with no digits fails to parse and yields -1.
        try { return Double.parseDouble(String.valueOf(raw).replaceAll("[^0-9.]", "")); }
        catch (Exception ignored) { return -1d; }
    }
}
