/*
 * Checks how RateLimit.next turns a wait value sent by a server, the current time and a count into
 * the next time a request may go out, and how hit stores a backoff streak in the Context that
 * until reads back.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateLimitTest {
    private static final long MIN = 60_000L, NOW = 1_700_000_000_000L;

    @Test
    public void retryAfterSecondsOrDateWithAOneMinuteFloor() {
        assertEquals(NOW + 120_000, RateLimit.next(" 120 ", NOW, 1));
        // Five seconds is under the one-minute floor, so the result is raised to NOW + MIN; a date
        // that is already past, as two lines below, is raised the same way.
        assertEquals(NOW + MIN, RateLimit.next("5", NOW, 1));
        // 1_700_000_000 s is Tue, 14 Nov 2023 22:13:20 GMT
        assertEquals(NOW + 3_600_000, RateLimit.next("Tue, 14 Nov 2023 23:13:20 GMT", NOW, 1));
        assertEquals(NOW + MIN, RateLimit.next("Tue, 14 Nov 2023 22:00:00 GMT", NOW, 1));
        // A value that is neither seconds nor a date falls back to the backoff for count 1, which
        // is 30 minutes.
        assertEquals(NOW + 30 * MIN, RateLimit.next("soon", NOW, 1));
    }

    @Test
    public void backoffDoublesFromHalfAnHourUpToTwelveHours() {
        assertEquals(NOW + 30 * MIN, RateLimit.next(null, NOW, 0));
        assertEquals(NOW + 60 * MIN, RateLimit.next("", NOW, 2));
        // The backoff is 30 minutes, doubled for each count after the first, and counts 0 and 1
        // both give 30: count 5 gives 30 × 2^4 = 480 minutes, and count 6 would give 960 but is
        // capped at 720.
        assertEquals(NOW + 480 * MIN, RateLimit.next(null, NOW, 5));
        assertEquals(NOW + 720 * MIN, RateLimit.next(null, NOW, 6));
    }

    @Test
    public void hitsWithinADayExtendTheStreak() {
        Context ctx = RuntimeEnvironment.getApplication();
        RateLimit.hit(ctx, null, NOW);
        assertEquals(NOW + 30 * MIN, RateLimit.until(ctx));
        RateLimit.hit(ctx, null, NOW + 60 * MIN);
        assertEquals(NOW + 120 * MIN, RateLimit.until(ctx));
        // This hit is more than a day after the last one, so the streak starts over at 30 minutes;
        // the second hit, one hour after the first, had doubled the wait to 60.
        long later = NOW + 60 * MIN + 86_400_000L;
        RateLimit.hit(ctx, null, later);
        assertEquals(later + 30 * MIN, RateLimit.until(ctx));
    }
}
