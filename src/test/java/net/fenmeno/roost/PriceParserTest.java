/*
 * Tests PriceParser: prices come from JSON-LD offers first, then from price meta tags, with a
 * variant chosen by piid; num cleans numbers, and -1 means no price.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PriceParserTest {
    /**
     * Wraps JSON in a JSON-LD script tag.
     */
    private static String ld(String json) {
        return "<script type='application/ld+json'>" + json + "</script>";
    }

    @Test
    public void jsonLdOffersComeFirstThenMetaTags() {
        // The meta value loses its currency sign and thousands comma; itemprop works with the
        // attributes in either order.
        String meta = "<meta property=\"og:price:amount\" content=\"$1,299.00\">";
        assertEquals(1299, PriceParser.fromHtml(meta), 0);
        assertEquals(15, PriceParser.fromHtml("<meta content='15' itemprop='price'>"), 0);
        // When both are present, JSON-LD wins over the meta 1299. A zero offer is skipped; string
        // prices, @graph nodes, lowPrice when price is text, and a nested priceSpecification are
        // all read; an unparseable block is skipped.
        assertEquals(80, PriceParser.fromHtml(meta + ld("{\"offers\":[{\"price\":0},{\"price\":\"80\"}]}")), 0);
        assertEquals(70, PriceParser.fromHtml(ld("{\"@graph\":[{\"@type\":\"WebPage\"},"
                + "{\"offers\":{\"lowPrice\":70,\"price\":\"call\"}}]}")), 0);
        assertEquals(60, PriceParser.fromHtml(ld("{broken") + ld("{\"offers\":{\"priceSpecification\":[{\"price\":60}]}}")), 0);
        // Prices in plain text are not read.
        assertEquals(-1, PriceParser.fromHtml("<p>$20</p>"), 0);
        assertEquals(-1, PriceParser.fromHtml(null), 0);
    }

    @Test
    public void piidPicksItsVariantOverThePagesFirstOffer() {
        String page = ld("{\"offers\":{\"price\":99}}") + ld("[{\"hasVariant\":[{\"sku\":\"11\",\"offers\":{\"price\":70}},"
                + "{\"url\":\"https://www.wayfair.com/p/a.html?piid=22\",\"price\":\"65\"}]}]");
        // A variant matches by sku or by the piid in its url; an unmatched or missing piid falls
        // back to the page's first offer, 99.
        assertEquals(70, PriceParser.fromHtml(page, "11"), 0);
        assertEquals(65, PriceParser.fromHtml(page, "22"), 0);
        assertEquals(99, PriceParser.fromHtml(page, "33"), 0);
        assertEquals(99, PriceParser.fromHtml(page), 0);
    }

    @Test
    public void numbersKeepDigitsAndDots() {
        // Only digits and dots are kept, so "-5" reads as 5; more than one dot, no digits, or null
        // all give -1.
        assertEquals(5, PriceParser.num("-5"), 0);
        assertEquals(-1, PriceParser.num("1.2.3"), 0);
        assertEquals(-1, PriceParser.num("free"), 0);
        assertEquals(-1, PriceParser.num(null), 0);
    }
}
