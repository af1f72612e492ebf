/*
 * Keeps a "do not fetch before" timestamp in private preferences, together with the time of the
 * last rate-limit hit and a streak count. hit works out the next deadline from Retry-After or from
 * the streak, and until reads it back for PriceWorker.
 */
package net.fenmeno.roost;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class RateLimit {
    /**
     * Checked exception used purely as a signal from fetchPrice to doWork.
     */
    static final class Limited extends Exception {
        Limited() {
            super("rate limited");
        }
    }

    private RateLimit() {}
    static long until(Context ctx) {
        return ctx.getSharedPreferences("roost_rate", Context.MODE_PRIVATE)
                .getLong("until", 0);
    }

    static void hit(Context ctx, String retryAfter, long now) {
        SharedPreferences p = ctx.getSharedPreferences("roost_rate", Context.MODE_PRIVATE);
        long last = p.getLong("lastHit", 0);
        // The streak grows only while hits come less than 24 hours apart; otherwise it restarts at
        // 1.
        int streak = now - last < 86_400_000L ? p.getInt("streak", 0) + 1 : 1;
        p.edit().putLong("until", next(retryAfter, now, streak))
                .putLong("lastHit", now).putInt("streak", streak).apply();
    }

    /**
     * The shift binds after the multiplication, so the wait is 1,800,000 ms doubled streak-1
     * times: 30 min, 1 h, 2 h, 4 h, 8 h, then the 12 h cap from streak 6 on.
     */
    static long next(String retryAfter, long now, int streak) {
        if (retryAfter != null && !retryAfter.trim().isEmpty()) {
            String ra = retryAfter.trim();
            try {
                // Numeric seconds, with at least a minute: "120" gives now+120000, and "10" or a
                // negative value gives now+60000. A value that is not a number is tried as an RFC
                // 1123 date.
                return now + Math.max(60_000L, Long.parseLong(ra) * 1000L);
            } catch (NumberFormatException notSeconds) {
                long fallback = now + 60_000L;
                try {
                    return Math.max(fallback, ZonedDateTime.parse(ra,
                            DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
                } catch (Exception ignored) {}
            }
        }
        // Exponential backoff from 30 minutes, capped at 12 hours.
        return now + Math.min(12L * 60L * 60L * 1000L,
                30L * 60L * 1000L << Math.min(Math.max(streak - 1, 0), 5));
    }
}
