package net.fenmeno.roost;

import org.json.JSONObject;

/**
 * Side-by-side compare, decide helper: shortlist rows each carry a checklist
 * (JSONObject checks: label then "y"|"n"|"?"). Columns rank by fewest "no" on
 * the must-haves, then fewest "unknown", then by price.
 */
final class Compare {
    private Compare() {}

    /** "y" | "n" | "?" for one checklist label. */
    static String answer(JSONObject item, String label) {
        JSONObject chk = item.optJSONObject("checks");
        String v = chk == null ? "" : chk.optString(label, "");
        // A missing checks object, a missing label, or any other value reads as "?".
        return "y".equals(v) || "n".equals(v) ? v : "?";
    }

    /** ? -> yes -> no -> ? (three-state tap). */
    static String next(String cur) {
        // Any unrecognized state moves to "?", which restarts the cycle.
        return "?".equals(cur) ? "y" : ("y".equals(cur) ? "n" : "?");
    }

    /** items' count of the given answer for the given labels. */
    static int count(JSONObject item, java.util.List<String> labels, String a) {
        int n = 0;
        for (String l : labels) if (a.equals(answer(item, l))) n++;
        return n;
    }

    /** Rank best-first: fewest no, then fewest ?, then cheapest. */
    static java.util.List<JSONObject> rank(java.util.List<JSONObject> rows, java.util.List<String> labels) {
        java.util.ArrayList<JSONObject> r = new java.util.ArrayList<>(rows);
        // Lower sorts first. The counts are recomputed on each comparison. List.sort is stable, so
        // full ties keep input order.
        r.sort((a, b) -> {
            int n = count(a, labels, "n") - count(b, labels, "n");
            if (n != 0) return n;
            int q = count(a, labels, "?") - count(b, labels, "?");
            if (q != 0) return q;
            return Double.compare(price(a), price(b));
        });
        return r;
    }

    static double price(JSONObject item) {
        double p = item.optDouble("price", -1);
        // Missing, zero or negative prices are placed after every real price. Two unpriced rows
        // compare equal.
        return p > 0 ? p : 1e12;   // unpriced sinks to the far right
    }

    /** One label per line -> trimmed, de-duplicated list (order kept). */
    static java.util.List<String> musts(String multiline) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (multiline == null) return out;
        // Lines are trimmed, which also strips a trailing "\r". Blank lines are dropped.
        // Duplicates are matched exactly and case-sensitively.
        for (String l : multiline.split("\n")) {
            String t = l.trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Formats "✓ / ✗ / ?" cells for a compact column display. */
    static String line(JSONObject item, java.util.List<String> labels) {
        StringBuilder sb = new StringBuilder();
        for (String l : labels) {
            String a = answer(item, l);
            // Three spaces separate cells, with none before the first.
            sb.append(sb.length() > 0 ? "   " : "")
              .append("y".equals(a) ? "✓ " : ("n".equals(a) ? "✗ " : "? "))
              .append(l);
        }
        return sb.toString();
    }
}
