/*
 * Checks WatchStore, which keeps watched products as JSON objects in preferences. Each product is
 * keyed by a normalised URL. The tests cover how URLs become keys, how repeated adds merge, and
 * how price updates maintain the baseline, lowest price and a trimmed history. They also cover the
 * setters for alert, note and bought quantity, the schema-3 upgrade of old stored items, grouping
 * of variants, price bands, and projects.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class WatchStoreTest {
    private static final String P = "https://www.wayfair.com/p/oak-table.html";
    private final Context ctx = RuntimeEnvironment.getApplication();

    private JSONObject get(String url) {
        return WatchStore.get(ctx, url);
    }

    @Test
    public void keysKeepOnlyThePiidOfTheQuery() {
        // The trailing slash, the fragment and every parameter except piid are dropped, and %2C is
        // decoded to a comma.
        assertEquals(P + "?piid=5,6", WatchStore.key(P + "/?foo=1&piid=5%2C6#reviews"));
        // An encoded "piid[]" name is accepted as piid, and a lowercase %2c is decoded too.
        assertEquals(P + "?piid=5,6", WatchStore.key(P + "?piid%5B%5D=5%2c6"));
        assertEquals(P + "?piid=7", WatchStore.key(P + "?piid[]=7"));
        assertEquals(P, WatchStore.key(P + "///#top"));
        // A null URL gives an empty key rather than throwing.
        assertEquals("", WatchStore.key(null));

        WatchStore.add(ctx, P + "?utm=x", "Table", 200, "img.png");
        WatchStore.add(ctx, P + "?piid=7", "", -1, "");
        WatchStore.add(ctx, P, "Again", 10, "");
        // The third add has the same key as the first once utm is dropped, so the count stays 2
        // and the first name, "Table", is kept.
        assertEquals(2, WatchStore.load(ctx).length());
        assertEquals("Table", get(P).optString("name"));
        // An item added with an empty name is shown as "Product".
        assertEquals("Product", get(P + "?piid=7").optString("name"));
        assertFalse(WatchStore.isWatched(ctx, P + "?piid=8"));
    }

    @Test
    public void updatePriceKeepsLastLowestHistAndBaseline() throws Exception {
        WatchStore.add(ctx, P, "", -1, "");
        // The first known price returns -1 because there was no earlier price, and it sets the
        // name and addedPrice.
        assertEquals(-1, WatchStore.updatePrice(ctx, P, "Oak table", 120), 0);
        JSONObject it = get(P);
        assertEquals("Oak table", it.getString("name"));
        assertEquals(120, it.getDouble("addedPrice"), 0);
        assertEquals(120, it.getDouble("lastPrice"), 0);
        // Each call returns the previous price, here 120; once a real name is set, "Other" does
        // not replace it.
        assertEquals(120, WatchStore.updatePrice(ctx, P, "Other", 90), 0);
        assertEquals(90, WatchStore.updatePrice(ctx, P, null, 130), 0);
        it = get(P);
        assertEquals("Oak table", it.getString("name"));
        assertEquals(90, it.getDouble("lastPrice"), 0);
        assertEquals(90, it.getDouble("lowest"), 0);
        assertEquals(120, it.getDouble("addedPrice"), 0);
        assertEquals(3, it.getJSONArray("hist").length());
        // A price of 0 and a URL that is not watched both return null and change nothing.
        assertNull(WatchStore.updatePrice(ctx, P, null, 0));
        assertNull(WatchStore.updatePrice(ctx, P + "x", null, 50));
    }

    @Test
    public void itemSettersNormaliseTheirValues() throws Exception {
        WatchStore.add(ctx, P, "Table", 100, "");
        WatchStore.setAlert(ctx, P, "target", 80);
        assertEquals("target", get(P).getString("mode"));
        WatchStore.setAlert(ctx, P, "target", 0);
        // A target of 0 or less switches the item back to "drop" mode and resets the target to -1.
        assertEquals("drop", get(P).getString("mode"));
        assertEquals(-1, get(P).getDouble("target"), 0);

        // The note finds the item through its key, since the extra query parameter is dropped, and
        // the text is trimmed; a blank note removes the field.
        WatchStore.setNote(ctx, P + "?x=1", "  measure the alcove ");
        assertEquals("measure the alcove", get(P).getString("note"));
        WatchStore.setNote(ctx, P, "  ");
        assertFalse(get(P).has("note"));

        WatchStore.setBought(ctx, P, 1.5);
        WatchStore.setBought(ctx, P, -1);
        WatchStore.setBought(ctx, P, Double.NaN);
        // A negative or NaN quantity is ignored, so the earlier 1.5 stays.
        assertEquals(1.5, get(P).getDouble("boughtQty"), 0);

        WatchStore.remove(ctx, P + "#top");
        assertEquals(0, WatchStore.load(ctx).length());
    }

    @Test
    public void histAppendsChangesOrDailyRepeatsAndKeeps200() throws Exception {
        long day = 86_400_000L;
        JSONArray h = WatchStore.addHist(null, 0, 50);
        WatchStore.addHist(h, 1000, 50.004);
        WatchStore.addHist(h, 2000, -1);
        // A change of 0.004 counts as the same price and -1 is skipped, so only the first entry is
        // stored.
        assertEquals(1, h.length());
        // An unchanged price is appended again once a day has passed; the change to 40 is appended
        // at once.
        WatchStore.addHist(h, day, 50);
        WatchStore.addHist(h, day + 1, 40);
        assertEquals(3, h.length());
        // Gives 40 as the lowest price, 50 as the highest, and day + 1, which is both the newest
        // time and the time of the low.
        assertArrayEquals(new double[]{40, 50, day + 1}, WatchStore.histStats(h), 0);
        // A single entry gives null.
        assertNull(WatchStore.histStats(WatchStore.addHist(null, 0, 9)));
        for (int i = 0; i < 250; i++) WatchStore.addHist(h, 2 * day + i, 100 + i);
        assertEquals(200, h.length());
        // Entries are [time, price] pairs; 3 + 250 entries are trimmed to the newest 200, prices
        // 150 to 349, so the oldest left is 150.
        assertEquals(150, h.getJSONArray(0).getDouble(1), 0);
    }

    @Test
    public void groupsJoinCloseVariantsOfOneProduct() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String[] urls = {P + "?piid=1", P + "?piid=2", P + "?piid=3", P + "?piid=4", P + "l.html"};
        double[] prices = {100, 109, 111, -1, 100};
        for (int i = 0; i < urls.length; i++)
            rows.add(new JSONObject().put("url", urls[i]).put("price", prices[i]));
        List<List<JSONObject>> g = WatchStore.groups(rows);
        // 109 stays with 100 while 111 starts its own group, and piid=4, which has no price, joins
        // the first group. The different path "…l.html" is a separate product.
        assertEquals(3, g.size());
        assertEquals(3, g.get(0).size());
        assertEquals(111, g.get(1).get(0).getDouble("price"), 0);
        assertEquals(P + "l.html", g.get(2).get(0).getString("url"));
    }

    @Test
    public void priceBands() {
        // Band 0 accepts anything, even -1. Band 1 is under 100. Band 2 is 100 to 500, both ends
        // included. Band 3 is above 500.
        assertTrue(WatchStore.inBand(-1, 0));
        assertFalse(WatchStore.inBand(-1, 1));
        assertTrue(WatchStore.inBand(99.99, 1));
        assertTrue(WatchStore.inBand(100, 2) && WatchStore.inBand(500, 2));
        assertFalse(WatchStore.inBand(500.01, 2));
        assertTrue(WatchStore.inBand(500.01, 3));
    }

    @Test
    public void schemaThreeFillsOldItems() throws Exception {
        // Writes items in the old format with no schema, using commit so the write is done before
        // load reads it.
        WatchStore.prefsFor(ctx).edit()
                .putString("items", "[{\"url\":\"" + P + "\",\"price\":75},{\"url\":\"" + P + "2\",\"qty\":4}]")
                .commit();
        JSONArray a = WatchStore.load(ctx);
        // load fills addedPrice from the old price, or -1 when there is none, defaults qty to 1
        // unless it is present, sets boughtQty to 0, and records schema 3.
        assertEquals(75, a.getJSONObject(0).getDouble("addedPrice"), 0);
        assertEquals(1, a.getJSONObject(0).getInt("qty"));
        assertEquals(0, a.getJSONObject(0).getInt("boughtQty"));
        assertEquals(-1, a.getJSONObject(1).getDouble("addedPrice"), 0);
        assertEquals(4, a.getJSONObject(1).getInt("qty"));
        assertEquals(3, WatchStore.prefsFor(ctx).getInt("schema", 0));
    }

    @Test
    public void projectsGroupItemsAndLeaveThemOnDelete() throws Exception {
        WatchStore.addProject(ctx, " Den ");
        WatchStore.addProject(ctx, "den");
        WatchStore.addProject(ctx, "  ");
        WatchStore.addProject(ctx, "Porch");
        // Names are trimmed, a repeat that differs only in case is dropped, and a blank name is
        // ignored.
        assertEquals(List.of("Den", "Porch"), WatchStore.projects(ctx));

        WatchStore.add(ctx, P, "Table", 100, "");
        WatchStore.updatePrice(ctx, P, null, 80);
        WatchStore.assign(ctx, P, "Den", 0);
        // Assigning takes the current price, 80, as the new baseline, and a quantity of 0 becomes
        // 1.
        assertEquals(80, get(P).getDouble("addedPrice"), 0);
        assertEquals(1, get(P).getInt("qty"));
        WatchStore.updatePrice(ctx, P, null, 70);
        WatchStore.assign(ctx, P, "Den", 2);
        // Assigning to the same project again keeps the 80 baseline even though the price is now
        // 70.
        assertEquals(80, get(P).getDouble("addedPrice"), 0);
        WatchStore.add(ctx, P + "?utm=1", "", -1, "", "Porch", 3);
        // Adding an existing item with a different project moves it there, resets the baseline to
        // the current 70 and takes the new quantity.
        assertEquals(70, get(P).getDouble("addedPrice"), 0);
        assertEquals(3, get(P).getInt("qty"));
        assertEquals(1, WatchStore.inProject(ctx, "Porch").length());
        assertEquals(0, WatchStore.inProject(ctx, "Den").length());

        WatchStore.deleteProject(ctx, "Porch");
        assertEquals(List.of("Den"), WatchStore.projects(ctx));
        assertTrue(WatchStore.isWatched(ctx, P));
        // Deleting a project keeps its items and only removes their project field.
        assertFalse(get(P).has("project"));
    }
}
