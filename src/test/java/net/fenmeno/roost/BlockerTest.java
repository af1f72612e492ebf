/*
 * Tests Blocker.blocked on tracker hosts, lookalike hosts, entries limited to a path, and allowed
 * paths.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockerTest {
    @Test
    public void blocksTrackerHostsAndTheirSubdomains() {
        // Host matching ignores case, port and query and covers subdomains. A host that only ends
        // in the same letters, a URL without a scheme, and null are not blocked.
        assertTrue(Blocker.blocked("https://static.criteo.com:8443/js/ld.js"));
        assertTrue(Blocker.blocked("HTTPS://WWW.GoogleTagManager.com/gtm.js?id=1"));
        assertTrue(Blocker.blocked("https://bat.bing.com/action/0"));
        assertFalse(Blocker.blocked("https://notcriteo.com/"));
        assertFalse(Blocker.blocked("criteo.com/x"));
        assertFalse(Blocker.blocked(null));
    }

    @Test
    public void pathQualifiedEntriesAndTheAllowListWin() {
        // For a host listed with a path, only that path is blocked; other pages on the same host,
        // the captcha script and the image host load normally.
        assertTrue(Blocker.blocked("https://www.facebook.com/tr?id=1&ev=PageView"));
        assertFalse(Blocker.blocked("https://www.facebook.com/wayfair"));
        assertTrue(Blocker.blocked("https://www.bing.com/bat.js"));
        assertFalse(Blocker.blocked("https://www.bing.com/search?q=chair"));
        assertFalse(Blocker.blocked("https://www.google.com/recaptcha/api.js"));
        assertFalse(Blocker.blocked("https://assets.wfcdn.com/im/1.jpg"));
    }
}
