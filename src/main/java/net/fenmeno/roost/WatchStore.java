package net.fenmeno.roost;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store for the watchlist: a JSON array of item objects under
 * SharedPreferences "roost_watch", plus named projects and the items kept for the
 * other shop's app. Items are identified by key(): the URL with query/fragment and
 * trailing slashes stripped, keeping a piid= parameter when present.
 */
final class WatchStore {
    private static final String PREF = "roost_watch";
    private static final String KEY = "items";
    private static final String KEY_OTHER = "otherShop";
    private static final String KEY_PROJ = "projects";  // JSONArray<String> — named project buckets
    private static final String KEY_VER = "schema";

    private WatchStore() {}

    /** Canonical watch key: query/fragment-stripped URL WITH its piid= when present
     *  ("wayfair.com/p/x.html", "homedepot.com/…/100688174?piid=16718469937"). Query-only
     *  variants of one product share a key; URLs that differ only by piid stay distinct. */
    static String key(String url) {
        // A null URL maps to "", which no stored entry created through add carries.
        if (url == null) return "";
        String piid = piid(url);
        String base = keyBase(url);
        if (piid.isEmpty()) return base;
        // "…/100?foo=1&piid=5%2C6" keys as "…/100?piid=5,6". Other query parameters never reach
        // the key.
        return base + "?piid=" + piid;
    }

    /** The piid query param of a URL ("?piid=…", "?piid%5B%5D=…", "?piid[]=…"), with
     *  encoded commas decoded; "" when absent. */
    static String piid(String url) {
        if (url == null) return "";
        // The character class admits digits, commas and the characters of an encoded comma (%2C or
        // %2c), so "piid=5%2C6&x=1" captures "5%2C6" and returns "5,6", stopping at the next parameter.
        Matcher m = Pattern.compile("[?&]piid(?:%5B%5D|\\[\\])?=([0-9,%Cc]+)").matcher(url);
        return m.find() ? m.group(1).replace("%2C", ",").replace("%2c", ",") : "";
    }

    /** The variant-blind base: the URL up to any ? or #, without trailing slashes. */
    static String keyBase(String url) {
        // '?' is cut before '#', and trailing slashes go last: "x.com/p/?a=1#t" becomes "x.com/p".
        // The URL must be non-null.
        int i = url.indexOf('?');
        if (i >= 0) url = url.substring(0, i);
        i = url.indexOf('#');
        if (i >= 0) url = url.substring(0, i);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Runs the schema migration first, so callers always see items with addedPrice, qty and
     * boughtQty. Unparseable stored data yields an empty list.
     */
    static synchronized JSONArray load(Context c) {
        migrate(c);
        try {
            return new JSONArray(prefs(c).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Schema 3 — fills in addedPrice (from price), qty (1) and boughtQty (0)
     *  on items stored by older schemas. */
    private static void migrate(Context c) {
        SharedPreferences p = prefs(c);
        // A parse failure below skips the commit, leaving the schema unstamped so migration is
        // retried on the next load.
        if (p.getInt(KEY_VER, 1) >= 3) return;
        try {
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null) continue;
                if (!it.has("addedPrice")) it.put("addedPrice", it.optDouble("price", -1));
                if (!it.has("qty")) it.put("qty", 1);
                if (!it.has("boughtQty")) it.put("boughtQty", 0);
            }
            // commit rather than apply, so the filled-in items and the schema stamp are on disk
            // before load reads them back.
            p.edit().putString(KEY, a.toString()).putInt(KEY_VER, 3).commit();
        } catch (Exception ignore) {}
    }

    static SharedPreferences prefsFor(Context c) { return prefs(c); }

    /** Named project buckets, in stored order. A project may have zero items. */
    static synchronized List<String> projects(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(KEY_PROJ, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignore) {}
        return out;
    }

    static synchronized void addProject(Context c, String name) {
        if (name == null) return;
        name = name.trim();
        if (name.isEmpty()) return;
        List<String> ps = projects(c);
        // Duplicates are rejected ignoring case, but the name is stored with the casing given.
        for (String p : ps) if (p.equalsIgnoreCase(name)) return;
        ps.add(name);
        prefs(c).edit().putString(KEY_PROJ, new JSONArray(ps).toString()).apply();
    }

    /** Delete a project bucket: detaches its items (they stay in the list, unassigned)
     *  rather than deleting them. */
    static synchronized void deleteProject(Context c, String name) {
        List<String> ps = projects(c);
        // Removal and detaching both match the exact name, not ignoring case.
        ps.remove(name);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && name.equals(it.optString("project"))) it.remove("project");
        }
        prefs(c).edit().putString(KEY_PROJ, new JSONArray(ps).toString())
                .putString(KEY, a.toString()).apply();
    }

    /** Move an item into a project (or unassign with null/blank) with a quantity.
     *  addedPrice resets to the current price when the project changes. */
    static synchronized void assign(Context c, String url, String project, int qty) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try {
                if (project == null || project.trim().isEmpty()) {
                    it.remove("project");
                } else {
                    // The savings baseline restarts only on a real project change. Reassigning to
                    // the same project keeps it.
                    if (!project.equals(it.optString("project")))
                        it.put("addedPrice", it.optDouble("price", -1));
                    it.put("project", project);
                }
                // Quantity is clamped to at least 1, including when unassigning.
                it.put("qty", Math.max(1, qty));
            } catch (Exception ignore) {}
        }
        save(c, a);
    }

    /** Entries belonging to one project, in list order. */
    static synchronized JSONArray inProject(Context c, String name) {
        JSONArray a = load(c), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && name.equals(it.optString("project"))) out.put(it);
        }
        return out;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static void save(Context c, JSONArray a) {
        prefs(c).edit().putString(KEY, a.toString()).apply();
    }

    static synchronized boolean isWatched(Context c, String url) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            if (k.equals(a.optJSONObject(i).optString("url"))) return true;
        }
        return false;
    }

    static synchronized void add(Context c, String url, String name, double price, String img) {
        add(c, url, name, price, img, null, 1);
    }

    /** The full add. A duplicate is never re-added; when a project is given it is only
     *  assigned to that project with the given qty. */
    static synchronized void add(Context c, String url, String name, double price, String img,
                                 String project, int qty) {
        // A repeat add never refreshes price, name or image. It only re-assigns when a project is
        // given.
        if (isWatched(c, url)) {
            if (project != null && !project.trim().isEmpty()) assign(c, url, project.trim(), qty);
            return;
        }
        try {
            JSONObject it = new JSONObject();
            it.put("url", key(url));   // canonical, so import/list/watched can never disagree
            it.put("name", name == null || name.isEmpty() ? "Product" : name);
            // -1 is the sentinel for an unknown price throughout the item fields.
            it.put("price", price > 0 ? price : -1);
            it.put("img", img == null ? "" : img);
            it.put("added", System.currentTimeMillis());
            it.put("lastPrice", price > 0 ? price : -1);
            it.put("lowest", price > 0 ? price : -1);
            // Savings baseline: the price at the time the item was added.
            it.put("addedPrice", price > 0 ? price : -1);
            it.put("qty", Math.max(1, qty));
            // A non-positive price yields an empty history.
            it.put("hist", addHist(null, System.currentTimeMillis(), price));
            it.put("boughtQty", 0);
            if (project != null && !project.trim().isEmpty()) it.put("project", project.trim());
            JSONArray a = load(c);
            a.put(it);
            save(c, a);
        } catch (Exception ignore) {
        }
    }

    /** Close-price variants of the same product — each entry joins the first group
     *  whose head shares its baseline URL and whose price is within 10% of the
     *  entry's; when either price is unknown, a matching baseline URL is enough. */
    static List<List<JSONObject>> groups(List<JSONObject> filtered) {
        List<List<JSONObject>> groups = new ArrayList<>();
        for (JSONObject it : filtered) {
            String u = keyBase(it.optString("url"));
            double p = it.optDouble("price", -1);
            List<JSONObject> match = null;
            for (List<JSONObject> g : groups) {
                JSONObject head = g.get(0);
                if (!u.equals(keyBase(head.optString("url")))) continue;
                double hp = head.optDouble("price", -1);
                // The 10% is of the smaller price: heads at 100 and 109 group (9 ≤ 10), 100 and
                // 111 do not (11 > 10). Only the group head is compared, so the order of filtered
                // decides which entry is the head.
                if (p > 0 && hp > 0 && Math.abs(p - hp) > Math.min(p, hp) * 0.10) continue;
                match = g;
                break;
            }
            if (match == null) { match = new ArrayList<>(); groups.add(match); }
            match.add(it);
        }
        return groups;
    }

    /** Check answer for one requirement, or "?" to unset. */
    static synchronized void setCheck(Context c, String url, String reqId, String val) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try {
                JSONObject checks = it.optJSONObject("checks");
                if (checks == null) { checks = new JSONObject(); it.put("checks", checks); }
                // "?" removes the answer so the requirement reads as unanswered rather than
                // storing "?".
                if ("?".equals(val)) checks.remove(reqId);
                else checks.put(reqId, val);
            } catch (Exception ignore) {}
        }
        save(c, a);
    }

    /** Per-item user note, stored trimmed. Empty/null clears it. */
    static synchronized void setNote(Context c, String url, String note) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try {
                if (note == null || note.trim().isEmpty()) it.remove("note");
                else it.put("note", note.trim());
            } catch (Exception ignore) {}
        }
        save(c, a);
    }

    static synchronized void remove(Context c, String url) {
        String k = key(url);
        JSONArray a = load(c), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            // Every entry with the key is dropped, not just the first.
            if (!k.equals(a.optJSONObject(i).optString("url"))) out.put(a.opt(i));
        }
        save(c, out);
    }

    /** How many units were bought — fractional allowed; negative or non-finite
     *  values are ignored. */
    static synchronized void setBought(Context c, String url, double qty) {
        // NaN and infinities are rejected before storing, as JSONObject.put refuses non-finite
        // doubles.
        if (!Double.isFinite(qty) || qty < 0) return;
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try { it.put("boughtQty", qty); } catch (Exception ignore) {}
        }
        save(c, a);
    }

    /** Append a [time, price] point unless the price equals the last point's and that
     *  point is less than a day old. Keep the newest 200 points. */
    static JSONArray addHist(JSONArray hist, long now, double price) {
        if (hist == null) hist = new JSONArray();
        if (price <= 0) return hist;
        int n = hist.length();
        JSONArray lastPt = n > 0 ? hist.optJSONArray(n - 1) : null;
        // Written as a negated less-than so a last point with a missing price (NaN) counts as
        // different and a new point is appended. The 0.005 tolerance treats prices within half a
        // cent as equal.
        if (lastPt == null || !(Math.abs(lastPt.optDouble(1) - price) < 0.005)
                || now - lastPt.optLong(0) >= 86400000L) {
            try { hist.put(new JSONArray().put(now).put(price)); } catch (JSONException ignore) { return hist; }
            while (hist.length() > 200) hist.remove(0);
        }
        return hist;
    }

    /** {lowestPrice, highestPrice, lowestTime} across a hist array, or null when it
     *  has fewer than two points. */
    static double[] histStats(JSONArray hist) {
        // One point gives no range, so null is returned rather than equal low and high.
        if (hist == null || hist.length() < 2) return null;
        double lo = Double.MAX_VALUE, hi = -1, loT = 0;
        for (int i = 0; i < hist.length(); i++) {
            JSONArray pt = hist.optJSONArray(i);
            if (pt == null) continue;
            double p = pt.optDouble(1);
            // Strict less-than keeps the time of the first occurrence of the lowest price.
            // Millisecond times fit a double exactly.
            if (p < lo) { lo = p; loT = pt.optLong(0); }
            if (p > hi) hi = p;
        }
        return new double[]{lo, hi, loT};
    }

    /** Record a new price read: lastPrice/lowest/hist/addedPrice/name maintenance in
     *  one place. lastPrice only moves when the price changes. Returns the previous
     *  price (-1 if none was known), or null when the price is not positive or no
     *  item matches. */
    static synchronized Double updatePrice(Context c, String url, String name, double price) {
        if (price <= 0) return null;
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try {
                double old = it.optDouble("price", -1);
                // Unknown old price (-1) sets lastPrice to the new price, so lastPrice is never
                // left as the -1 sentinel once a price is read. An unchanged price leaves
                // lastPrice untouched.
                if (old != price) it.put("lastPrice", old > 0 ? old : price);
                it.put("price", price);
                it.put("hist", addHist(it.optJSONArray("hist"), System.currentTimeMillis(), price));
                // If no price was known at add time, the first successful read becomes
                // the savings baseline.
                if (it.optDouble("addedPrice", -1) <= 0) it.put("addedPrice", price);
                double lowest = it.optDouble("lowest", -1);
                if (lowest <= 0 || price < lowest) it.put("lowest", price);
                // Only the "Product" placeholder from add is replaced, so a name the item already
                // has is kept.
                if (name != null && !name.isEmpty() && "Product".equals(it.optString("name")))
                    it.put("name", name);
                save(c, a);
                // Only the first matching entry is updated and saved. Callers get -1 back when no
                // earlier price was known.
                return old;
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /** Set/clear an item's alert. Always clears the per-drop dedup. */
    static synchronized void setAlert(Context c, String url, String mode, double target) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try {
                // "target" needs a positive target. Any other combination falls back to drop mode
                // with target -1.
                it.put("mode", "target".equals(mode) && target > 0 ? "target" : "drop");
                it.put("target", target > 0 ? target : -1);
                // Removing the dedup marker lets a changed alert fire again for a drop already
                // alerted on.
                it.remove("alerted");
            } catch (Exception ignore) {}
        }
        save(c, a);
    }

    /** The stored entry for url (a freshly loaded copy), or null. */
    static synchronized JSONObject get(Context c, String url) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // Returned from a freshly parsed array, so changes to it are not stored unless written
            // back.
            if (it != null && k.equals(it.optString("url"))) return it;
        }
        return null;
    }

    /** Set one numeric field on an item. */
    static synchronized void mark(Context c, String url, String field, double value) {
        String k = key(url);
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !k.equals(it.optString("url"))) continue;
            try { it.put(field, value); } catch (Exception ignore) {}
        }
        save(c, a);
    }

    // ---- Per-shop export/import: items for the other shop are kept and included in exports. ----

    /** Last-imported items belonging to the OTHER shop. */
    static synchronized JSONArray keptOther(Context c) {
        try { return new JSONArray(prefs(c).getString(KEY_OTHER, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** The share file for this shop: the stored list + the kept other-shop items +
     *  projects, stamped with the current UTC time. */
    static synchronized String exportFile(Context c, String shop) throws Exception {
        // Locale.US keeps the digits ASCII. The 'Z' is a literal, valid only because the zone is
        // set to UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return DealWatch.export(load(c), keptOther(c), projects(c), DealWatch.appFor(shop),
                f.format(new Date())).toString(2);
    }

    /** Import a share file offered to this shop: merge this shop's items, and keep the
     *  OTHER shop's items for that app (so they ride along in our next export). Returns
     *  a user-facing summary. */
    static synchronized String importFile(Context c, String json, String shop) throws Exception {
        DealWatch.Parsed pr = DealWatch.parse(json, shop);
        long now = System.currentTimeMillis();
        List<JSONObject> incoming = new ArrayList<>();
        for (JSONObject it : pr.mine) incoming.add(DealWatch.toStored(it, key(it.optString("url")), now));

        JSONArray basket = load(c);
        int[] r = DealWatch.merge(basket, incoming);          // {added, updated}
        // Carry imported projects into the list (plus any referenced by the items).
        List<String> projs = projects(c);
        List<String> carry = new ArrayList<>(pr.projects);
        // Project names referenced by imported items are carried even when the file's project list
        // omits them, deduplicated ignoring case.
        for (JSONObject it : incoming) if (!it.optString("project").isEmpty()) carry.add(it.optString("project"));
        for (String name : carry) {
            boolean seen = false;
            for (String p : projs) if (p.equalsIgnoreCase(name)) { seen = true; break; }
            if (!seen) projs.add(name);
        }

        JSONArray other = DealWatch.keep(keptOther(c), pr.other);
        // One synchronous commit writes items, projects and kept items together.
        prefs(c).edit().putString(KEY, basket.toString())
                .putString(KEY_PROJ, new JSONArray(projs).toString())
                .putString(KEY_OTHER, other.toString()).commit();

        // Only two shops are assumed: any shop other than "wayfair" maps to "wayfair".
        String otherShop = shop.equals("wayfair") ? "homedepot" : "wayfair";
        StringBuilder msg = new StringBuilder();
        msg.append(r[0] == 0 && r[1] == 0
                ? "No new " + DealWatch.shopName(shop) + " items (" + pr.mine.size() + " already watched)."
                : "Added " + r[0] + ", updated " + r[1] + " " + DealWatch.shopName(shop) + (r[0] + r[1] == 1 ? " item." : " items."));
        if (!pr.other.isEmpty())
            msg.append("\n").append(pr.other.size()).append(" ").append(DealWatch.shopName(otherShop))
               .append(pr.other.size() == 1 ? " item is" : " items are")
               .append(" kept for ").append(DealWatch.appFor(otherShop))
               .append(" and go into your next export.");
        if (pr.skipped > 0) msg.append("\n").append(pr.skipped).append(" from other shops skipped.");
        return msg.toString();
    }

    /** Price band filter: 0=All 1=<$100 2=$100–$500, any other band =>$500.
     *  Unknown prices only pass band 0. */
    static boolean inBand(double price, int band) {
        if (band == 0) return true;
        // The -1 sentinel and zero are excluded from every band but 0.
        if (price <= 0) return false;
        switch (band) {
            case 1: return price < 100;
            // Both 100 and 500 fall in band 2; 500.01 falls in the default band.
            case 2: return price >= 100 && price <= 500;
            default: return price > 500;
        }
    }
}
