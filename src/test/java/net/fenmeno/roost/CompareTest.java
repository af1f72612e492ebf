/*
 * Tests Compare in four parts: parsing of must-have lines, ranking of stored watches by their
 * yes/no/unknown answers and then price, the one-line summary, and the tap cycle for an answer.
 * Watches and answers are written through WatchStore and read back in their stored form.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompareTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void ranksStoredChecksByNoThenUnknownThenPrice() {
        // Lines are split on \r\n or \n, trimmed, blanks dropped and exact repeats removed;
        // "washable" stays as a separate entry because its case differs.
        List<String> musts = Compare.musts("Washable\r\n\n  Fits 90cm \nWashable\nwashable");
        assertEquals(List.of("Washable", "Fits 90cm", "washable"), musts);
        String base = "https://www.wayfair.com/p/sofa-";
        // -1 is an unknown price.
        double[] prices = {500, 300, 400, -1};
        for (int i = 0; i < prices.length; i++) WatchStore.add(ctx, base + i + ".html", "Sofa " + i, prices[i], "");
        // Row i belongs to sofa i; Sofa 1 has a "no", Sofa 2 has an unknown, and the other two are
        // all yes.
        String[][] answers = {{"y", "y", "y"}, {"y", "n", "y"}, {"y", "?", "y"}, {"y", "y", "y"}};
        for (int i = 0; i < answers.length; i++)
            for (int j = 0; j < musts.size(); j++) WatchStore.setCheck(ctx, base + i + ".html", musts.get(j), answers[i][j]);

        JSONArray stored = WatchStore.load(ctx);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) rows.add(stored.optJSONObject(i));
        List<String> order = new ArrayList<>();
        for (JSONObject r : Compare.rank(rows, musts)) order.add(r.optString("name"));
        // Any "no" ranks last and an unknown ranks after all-yes rows. Among all-yes rows, Sofa 0
        // at 500 comes before Sofa 3, whose price is unknown, so an unknown price sorts after a
        // known one.
        assertEquals(List.of("Sofa 0", "Sofa 3", "Sofa 2", "Sofa 1"), order);
        // rows.get(2) is Sofa 2 because load keeps insertion order; y shows as ✓ and unknown as ?,
        // joined by three spaces.
        assertEquals("✓ Washable   ? Fits 90cm   ✓ washable", Compare.line(rows.get(2), musts));
    }

    @Test
    public void tapsCycleAndUnsetAnswersReadUnknown() {
        // Taps cycle ? → y → n → ?, and any other value starts again at ?.
        assertEquals("y", Compare.next("?"));
        assertEquals("n", Compare.next("y"));
        assertEquals("?", Compare.next("n"));
        assertEquals("?", Compare.next("maybe"));
        String url = "https://www.wayfair.com/p/bed.html";
        WatchStore.add(ctx, url, "Bed", 200, "");
        WatchStore.setCheck(ctx, url, "Slats", "n");
        // Writing "?" after "n" reads back as unknown, and so does an item with no checks at all.
        WatchStore.setCheck(ctx, url, "Slats", "?");
        assertEquals("?", Compare.answer(WatchStore.get(ctx, url), "Slats"));
        assertEquals("?", Compare.answer(new JSONObject(), "Slats"));
    }
}
