/*
 * Tests DealWatch without Android. parse splits a share file's items into this shop's, other
 * shops' and skipped ones, merge folds incoming items into the live list, and keep replaces rows
 * by URL. toFileItem and toStored normalise an item for the file and for storage.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DealWatchTest {
    /**
     * W is on the shop under test, H on another shop the file format knows.
     */
    private static final String W = "https://www.wayfair.com/p/a.html", H = "https://www.homedepot.ca/p/b/1";

    /**
     * Short JSON constructor for the fixtures.
     */
    private static JSONObject o(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void parseSortsRowsByShopAndRefusesOtherFiles() {
        // Projects are trimmed, deduplicated and stripped of blanks, which leaves one. Of the five
        // items, only W is mine and only H is other; an unknown shop's URL, a host that merely
        // starts with the shop's domain, and the non-object 7 make up the 3 skipped.
        DealWatch.Parsed p = DealWatch.parse("{\"format\":\"fenmeno-deal-watch\",\"projects\":[\" Den \",\"Den\",\"\"],"
                + "\"items\":[{\"url\":\"" + W + "\"},{\"url\":\"" + H + "\"},{\"url\":\"https://ikea.com/x\"},"
                + "{\"url\":\"https://wayfair.com.evil.net/p\"},7]}", "wayfair");
        assertEquals(1, p.mine.size());
        assertEquals(1, p.other.size());
        assertEquals(3, p.skipped);
        assertEquals(List.of("Den"), p.projects);
        // Input that is not JSON and JSON with the wrong format both throw
        // IllegalArgumentException, told apart by their messages.
        assertEquals("This file isn't a deal-watch list (not JSON).",
                assertThrows(IllegalArgumentException.class, () -> DealWatch.parse(null, "wayfair")).getMessage());
        assertEquals("This file isn't a deal-watch list.", assertThrows(IllegalArgumentException.class,
                () -> DealWatch.parse("{\"format\":\"other\"}", "wayfair")).getMessage());
    }

    @Test
    public void mergeAddsNewUrlsAndOnlyLowersOrFillsKnownOnes() throws Exception {
        JSONArray live = new JSONArray().put(o("{\"url\":\"" + W + "\",\"price\":90,\"lowest\":80,\"note\":\"mine\"}"));
        // The result counts added, then updated: W is updated, the first Wx row is added, and the
        // repeated Wx with -1 changes nothing.
        int[] r = DealWatch.merge(live, List.of(
                o("{\"url\":\"" + W + "\",\"price\":10,\"lowest\":70,\"note\":\"theirs\",\"project\":\"Den\"}"),
                o("{\"url\":\"" + W + "x\",\"lowest\":5}"),
                o("{\"url\":\"" + W + "x\",\"lowest\":-1}")));
        assertArrayEquals(new int[]{1, 1}, r);
        JSONObject hit = live.getJSONObject(0);
        // The incoming price does not replace the live 90, and lowest only moves down, from 80 to
        // 70. The live note stays, and project is filled because the live item had none.
        assertEquals(90, hit.getDouble("price"), 0);
        assertEquals(70, hit.getDouble("lowest"), 0);
        assertEquals("mine", hit.getString("note"));
        assertEquals("Den", hit.getString("project"));
        assertEquals(2, live.length());
    }

    @Test
    public void keepReplacesByUrlInFirstOrder() throws Exception {
        // Rows from the second list replace rows with the same URL in place, and new URLs are
        // appended, so A, B and C keep first-seen order.
        JSONArray old = new JSONArray().put(o("{\"url\":\"A\"}")).put(o("{\"url\":\"B\",\"v\":1}"));
        JSONArray out = DealWatch.keep(old, List.of(o("{\"url\":\"B\",\"v\":2}"), o("{\"url\":\"C\"}")));
        assertEquals("[{\"url\":\"A\"},{\"url\":\"B\",\"v\":2},{\"url\":\"C\"}]", out.toString());
    }

    @Test
    public void fileItemsAndStoredItemsAreNormalised() throws Exception {
        // The shop comes from W's host. 12.3456 rounds to 12.35; lowest 0 and the missing
        // addedPrice become -1 (unknown); qty 0 becomes 1 and boughtQty -2 becomes 0. The empty
        // note and zero added are dropped, and a target mode with a negative target falls back to
        // a plain drop alert.
        JSONObject f = DealWatch.toFileItem(o("{\"url\":\"" + W + "\",\"price\":12.3456,\"lowest\":0,"
                + "\"qty\":0,\"boughtQty\":-2,\"note\":\"\",\"mode\":\"target\",\"target\":-5,\"added\":0}"));
        assertEquals("wayfair", f.getString("shop"));
        assertEquals(12.35, f.getDouble("price"), 0);
        assertEquals(-1, f.getDouble("lowest"), 0);
        assertEquals(-1, f.getDouble("addedPrice"), 0);
        assertEquals(1, f.getInt("qty"));
        assertEquals(0, f.getDouble("boughtQty"), 0);
        assertFalse(f.has("note") || f.has("added"));
        assertEquals("{\"mode\":\"drop\"}", f.getJSONObject("alert").toString());

        // In stored form the URL comes from the argument and a blank name becomes "Product". The
        // price "NaN" reads as -1, and a negative added is replaced by the given time 1234. The
        // project is trimmed, and the nested alert is flattened into mode and target fields.
        JSONObject s = DealWatch.toStored(o("{\"name\":\"  \",\"price\":\"NaN\",\"lowest\":40,\"added\":-3,"
                + "\"project\":\" Den \",\"alert\":{\"mode\":\"target\",\"target\":35}}"), W, 1234);
        assertEquals(W, s.getString("url"));
        assertEquals("Product", s.getString("name"));
        assertEquals(-1, s.getDouble("price"), 0);
        assertEquals(40, s.getDouble("lowest"), 0);
        assertEquals(-1, s.getDouble("addedPrice"), 0);
        assertEquals(1234, s.getLong("added"));
        assertEquals("Den", s.getString("project"));
        assertEquals("target", s.getString("mode"));
        assertEquals(35, s.getDouble("target"), 0);
    }
}
