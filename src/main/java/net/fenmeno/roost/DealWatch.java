package net.fenmeno.roost;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The INTERCHANGE FORMAT: how Roost and Depot trade a watch list.
 * No Android, no I/O, pure JSON <-> items.
 *
 *   {"format":"fenmeno-deal-watch","version":1,
 *    "app":"Roost"|"Depot","exported":"YYYY-MM-DD","projects":["Den"],
 *    "items":[{"url","shop","name","price","lowest","addedPrice",
 *              "img","qty","boughtQty","added","project","note","store",
 *              "alert":{"mode","target"}}]}
 *
 * Import never overwrites: unknown URLs are added, known URLs only get
 * their lowest price lowered and an empty project/note filled.
 */
final class DealWatch {
    static final String FORMAT = "fenmeno-deal-watch";
    static final int VERSION = 1;

    private DealWatch() {}

    static String shopOf(String url) {
        String u = url == null ? "" : url.toLowerCase(java.util.Locale.US);
        if (u.matches("^https?://([a-z0-9-]+\\.)*wayfair\\.(com|ca|co\\.uk)(/.*)?$")) return "wayfair";
        if (u.matches("^https?://([a-z0-9-]+\\.)*homedepot\\.(com|ca)(/.*)?$")) return "homedepot";
        return "";
    }

    static String shopName(String shop) {
        return "wayfair".equals(shop) ? "Wayfair"
                : "homedepot".equals(shop) ? "Home Depot" : "another shop";
    }

    static String appFor(String shop) {
        return "wayfair".equals(shop) ? "Roost"
                : "homedepot".equals(shop) ? "Depot" : "the matching app";
    }

    /** Stored item -> interchange item, with the shop/alert normalization. */
    static JSONObject toFileItem(JSONObject x) throws Exception {
        JSONObject o = new JSONObject();
        String url = x.optString("url");
        o.put("url", url);
        o.put("shop", shopOf(url));
        o.put("name", x.optString("name", "Product"));
        // Prices are rounded to cents, and invalid values are written as -1.
        for (String k : new String[]{"price", "lowest", "addedPrice"}) o.put(k, money(x.optDouble(k, -1)));
        // qty is at least 1 and boughtQty is never negative, on both export and import.
        o.put("qty", Math.max(1, x.optInt("qty", 1)));
        o.put("boughtQty", Math.max(0.0, x.optDouble("boughtQty", 0.0)));
        for (String k : new String[]{"project", "note", "img", "store"})
            if (!x.optString(k).isEmpty()) o.put(k, x.optString(k));
        // "added" is carried along when set
        if (x.optLong("added", 0) > 0) o.put("added", x.optLong("added"));
        JSONObject alert = new JSONObject();
        // Anything other than target mode with a positive target exports as "drop" with no target
        // key.
        boolean target = "target".equals(x.optString("mode")) && x.optDouble("target", -1) > 0;
        alert.put("mode", target ? "target" : "drop");
        if (target) alert.put("target", money(x.optDouble("target")));
        o.put("alert", alert);
        return o;
    }

    /** Interchange item -> stored item as this app reads it. Invalid prices
     *  become unknown (-1), and an empty name becomes "Product". */
    static JSONObject toStored(JSONObject it, String url, long added) throws Exception {
        JSONObject p = new JSONObject();
        double price = num(it, "price");
        double lowest = num(it, "lowest");
        double addedPrice = num(it, "addedPrice");
        p.put("url", url);
        String name = it.optString("name").trim();
        p.put("name", name.isEmpty() ? "Product" : name);
        p.put("price", price);
        p.put("lastPrice", price);
        // A missing lowest or addedPrice falls back to price, which may itself be -1.
        p.put("lowest", lowest > 0 ? lowest : price);
        p.put("addedPrice", addedPrice > 0 ? addedPrice : price);
        p.put("img", it.optString("img"));
        // a positive "added" survives; otherwise the given time is used
        p.put("added", it.optLong("added", added) > 0 ? it.optLong("added", added) : added);
        p.put("qty", Math.max(1, it.optInt("qty", 1)));
        p.put("boughtQty", Math.max(0.0, it.optDouble("boughtQty", 0.0)));
        for (String k : new String[]{"project", "note", "store"})
            if (!it.optString(k).trim().isEmpty()) p.put(k, it.optString(k).trim());
        JSONObject alert = it.optJSONObject("alert");
        if (alert != null && "target".equals(alert.optString("mode"))
                && alert.optDouble("target", -1) > 0) {
            p.put("mode", "target");
            p.put("target", alert.optDouble("target"));
        } else {
            p.put("mode", "drop");
            // -1 means no target. The drop rule never reads it.
            p.put("target", -1);
        }
        return p;
    }

    /** Build a deal-watch file out of the current list: active items first
     *  (they win on a shared URL), then every archived item whose URL isn't
     *  already present. Projects of added archive items join the project list. */
    static JSONObject export(JSONArray active, JSONArray archive, java.util.List<String> projectNames,
            String appName, String todayIso) throws Exception {
        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        root.put("app", appName);
        root.put("exported", todayIso);
        // Keyed by URL. A later active row with the same URL replaces the earlier one but keeps
        // its position.
        java.util.Map<String, JSONObject> items = new java.util.LinkedHashMap<>();
        for (int i = 0; i < active.length(); i++) {
            JSONObject x = active.optJSONObject(i);
            if (x == null || x.optString("url").isEmpty()) continue;
            items.put(x.optString("url"), toFileItem(x));
        }
        // archived rows never replace an active row with the same URL
        java.util.LinkedHashSet<String> projects = new java.util.LinkedHashSet<>(projectNames);
        if (archive != null) {
            for (int i = 0; i < archive.length(); i++) {
                JSONObject a = archive.optJSONObject(i);
                if (a == null || items.containsKey(a.optString("url"))) continue;
                items.put(a.optString("url"), a);
                if (!a.optString("project").isEmpty()) projects.add(a.optString("project"));
            }
        }
        JSONArray arr = new JSONArray();
        for (JSONObject v : items.values()) arr.put(v);
        root.put("projects", new JSONArray(new java.util.ArrayList<>(projects)));
        root.put("items", arr);
        return root;
    }

    /** RESULT of a parse: this-shop rows, other-shop rows, the count of rows
     *  with no known shop, and the declared projects. */
    static final class Parsed {
        final java.util.List<JSONObject> mine = new java.util.ArrayList<>();
        final java.util.List<JSONObject> other = new java.util.ArrayList<>();
        final java.util.List<String> projects = new java.util.ArrayList<>();
        String fromApp = "";
        int skipped;
    }

    static Parsed parse(String json, String shop) {
        JSONObject root;
        try {
            // Null becomes "", which fails to parse and reports "not JSON".
            root = new JSONObject(json == null ? "" : json.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("This file isn't a deal-watch list (not JSON).");
        }
        // Only "format" is checked. Version and app are not enforced.
        if (!FORMAT.equals(root.optString("format")))
            throw new IllegalArgumentException("This file isn't a deal-watch list.");
        Parsed p = new Parsed();
        p.fromApp = root.optString("app");
        JSONArray pr = root.optJSONArray("projects");
        if (pr != null) for (int i = 0; i < pr.length(); i++) {
            String g = pr.optString(i).trim();
            if (!g.isEmpty() && !p.projects.contains(g)) p.projects.add(g);
        }
        JSONArray items = root.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Non-object entries and URLs from an unknown shop are counted in skipped.
            String s = it == null ? "" : shopOf(it.optString("url"));
            if (s.isEmpty()) p.skipped++;
            else (s.equals(shop) ? p.mine : p.other).add(it);
        }
        return p;
    }

    /** Merge my-shop items into the live list: unknown URLs added, known
     *  URLs keep their live price/alert and only gain a lower "lowest"
     *  plus empty note/project filled. Returns {added, updated}. */
    static int[] merge(JSONArray active, java.util.List<JSONObject> incoming) throws Exception {
        int added = 0, updated = 0;
        for (JSONObject x : incoming) {
            JSONObject hit = null;
            // Linear scan with exact URL equality, so merging costs about active × incoming
            // comparisons.
            for (int i = 0; i < active.length(); i++) {
                JSONObject a = active.optJSONObject(i);
                if (a != null && a.optString("url").equals(x.optString("url"))) { hit = a; break; }
            }
            // A new row is appended as given. A later duplicate URL in the same incoming list then
            // merges into it instead of being added twice.
            if (hit == null) { active.put(x); added++; continue; }
            boolean touched = false;
            double cur = hit.optDouble("lowest", -1);
            double inc = x.optDouble("lowest", -1);
            // lowest only ever goes down. An unknown incoming value of -1 or less is ignored.
            if (inc > 0 && (cur <= 0 || inc < cur)) { hit.put("lowest", inc); touched = true; }
            // fill-if-empty only: a file may TAG but never UNTAG
            for (String k : new String[]{"note", "project"})
                if (hit.optString(k).isEmpty() && !x.optString(k).isEmpty()) { hit.put(k, x.optString(k)); touched = true; }
            if (touched) updated++;
        }
        return new int[]{added, updated};
    }

    /** Old rows keyed by URL, then the given rows replace same-URL rows or
     *  are appended; order of first appearance is kept. */
    static JSONArray keep(JSONArray kept, java.util.List<JSONObject> incoming) {
        java.util.Map<String, JSONObject> m = new java.util.LinkedHashMap<>();
        if (kept != null) for (int i = 0; i < kept.length(); i++) {
            JSONObject x = kept.optJSONObject(i);
            if (x != null) m.put(x.optString("url"), x);
        }
        // Given rows win on URL, but a replaced URL keeps its old position. For kept [A, B] and
        // incoming [B', C], the result is [A, B', C].
        for (JSONObject b : incoming) m.put(b.optString("url"), b);
        JSONArray out = new JSONArray();
        for (JSONObject v : m.values()) out.put(v);
        return out;
    }

    /** A missing / zero / negative / non-finite price is UNKNOWN (-1), never a
     *  valid $0. */
    private static double num(JSONObject o, String k) {
        double v = o.optDouble(k, -1);
        // NaN, infinity, zero and negatives all become -1.
        return Double.isFinite(v) && v > 0 ? v : -1;
    }
    /** Finite and positive, rounded to cents, else unknown (-1). */
    private static double money(double v) {
        // For example, 12.3456 becomes 12.35.
        return Double.isFinite(v) && v > 0 ? Math.round(v * 100.0) / 100.0 : -1;
    }
}
