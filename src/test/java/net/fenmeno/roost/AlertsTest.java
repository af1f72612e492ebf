/*
 * Tests Alerts in three parts: the decide rule for drop and target modes with its message text,
 * the stamping of an alerted price through WatchStore that keeps repeats silent, and the ntfy POST
 * with its headers against a local HTTPS server. Robolectric provides the application context that
 * WatchStore and Alerts.prefs need.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String ITEM = "https://www.wayfair.com/furniture/pdp/desk-w9.html";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Wraps the given fields in an object named "Desk", the prefix of every expected message.
     */
    private static JSONObject item(String json) throws Exception {
        return new JSONObject("{\"name\":\"Desk\"," + json + "}");
    }

    @Test
    public void dropRuleNeedsAKnownHigherPrice() throws Exception {
        // decide takes the old price, then the new one. 80→60 fires with 20/80 = 25%; equal
        // prices, an unknown old price (-1), a zero new price and a rise all return null.
        // 19.99→19.98 still fires even though the rounded share shows −0%.
        JSONObject drop = item("\"mode\":\"drop\"");
        assertEquals("Desk: now $60.00 (was $80.00, −25%)", Alerts.decide(drop, 80, 60));
        assertNull(Alerts.decide(drop, 19.99, 19.99));
        assertEquals("Desk: now $19.98 (was $19.99, −0%)", Alerts.decide(drop, 19.99, 19.98));
        assertNull(Alerts.decide(drop, -1, 60));
        assertNull(Alerts.decide(drop, 80, 0));
        assertNull(Alerts.decide(drop, 60, 80));
    }

    @Test
    public void targetRuleFiresAtOrBelowTheTarget() throws Exception {
        // 60→55 stays silent because 55 is above the target of 50. With the old price unknown,
        // addedPrice 70 becomes the "was" price, and 20/70 ≈ 28.6% shows as −29%. For 50→45 the
        // old price is used: 5/50 = 10%.
        JSONObject target = item("\"mode\":\"target\",\"target\":50,\"addedPrice\":70");
        assertNull(Alerts.decide(target, 60, 55));
        assertEquals("Desk: now $50.00 (was $70.00, −29%)", Alerts.decide(target, -1, 50));
        assertEquals("Desk: now $45.00 (was $50.00, −10%)", Alerts.decide(target, 50, 45));
        // With no addedPrice and no drop from 50, the message names the target instead.
        JSONObject noBaseline = item("\"mode\":\"target\",\"target\":50");
        assertEquals("Desk: now $50.00 (target $50.00)", Alerts.decide(noBaseline, 50, 50));
    }

    @Test
    public void anAlertedPriceStaysSilentUntilItDropsFurther() throws Exception {
        WatchStore.add(ctx, ITEM, "Desk", 80, "");
        JSONObject stored = WatchStore.get(ctx, ITEM);
        // text also writes the new price into the stored item as "alerted", so the item must be
        // read again before the next call.
        assertEquals("Desk: now $60.00 (was $80.00, −25%)", Alerts.text(ctx, stored, 80, 60));
        JSONObject stamped = WatchStore.get(ctx, ITEM);
        assertEquals(60, stamped.getDouble("alerted"), 0);
        // A drop from 70 to the already alerted 60 stays silent; 55 is below 60, so it fires
        // against the old price passed in.
        assertNull(Alerts.text(ctx, stamped, 70, 60));
        assertEquals("Desk: now $55.00 (was $60.00, −8%)", Alerts.text(ctx, stamped, 60, 55));
        // Changing the alert rule clears the stamp, so the next qualifying price alerts again.
        WatchStore.setAlert(ctx, ITEM, "drop", -1);
        assertFalse(WatchStore.get(ctx, ITEM).has("alerted"));
    }

    @Test
    public void ntfyPostsToAnHttpsTopicOnThisMachine() throws Exception {
        // A self-signed certificate for localhost; the client side trusts only this certificate.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build();
        // HttpsURLConnection's default factory is shared by the whole JVM, so it is restored in
        // finally to keep other tests from trusting this certificate.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCerts.sslSocketFactory());
            // Responses are served in order: 200 for the first post, 500 for the second.
            server.enqueue(new MockResponse.Builder().code(200).build());
            server.enqueue(new MockResponse.Builder().code(500).build());
            server.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
            String topic = "https://localhost:" + server.getPort() + "/roost";
            // The padded URL shows that ntfy trims the topic before use.
            Alerts.prefs(ctx).edit().putString("ntfyUrl", " " + topic + " ").putString("ntfyToken", "tk_1").apply();

            assertTrue(Alerts.ntfy(ctx, ITEM, "Desk: now $60.00"));
            RecordedRequest r = server.takeRequest();
            assertEquals("POST", r.getMethod());
            assertEquals("/roost", r.getTarget());
            assertEquals("Desk: now $60.00", r.getBody().utf8());
            assertEquals("Roost price alert", r.getHeaders().get("Title"));
            assertEquals("chair,moneybag", r.getHeaders().get("Tags"));
            assertEquals(ITEM, r.getHeaders().get("Click"));
            assertEquals("Bearer tk_1", r.getHeaders().get("Authorization"));

            // A 500 reply makes ntfy return false, even though the request was still sent.
            assertFalse(Alerts.ntfy(ctx, ITEM, "again"));
            assertEquals(2, server.getRequestCount());

            // An empty topic and a plain-http topic both return false without any request, as the
            // request count staying at 2 shows.
            for (String off : new String[]{"", "http://localhost:" + server.getPort() + "/roost"}) {
                Alerts.prefs(ctx).edit().putString("ntfyUrl", off).apply();
                assertFalse(Alerts.ntfy(ctx, ITEM, "off"));
            }
            assertEquals(2, server.getRequestCount());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
    }
}
