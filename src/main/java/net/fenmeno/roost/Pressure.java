package net.fenmeno.roost;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * "Are we under pressure" signal: battery, power saver and thermal state
 * mapped to a level, plus audio-activity checks.
 */
public final class Pressure {
    /** NORMAL = unconstrained. CONSERVE = saver on, warm, or battery under 30%
     *  while not charging. CRITICAL = hot, or battery under 15% while not charging. */
    public enum Level { NORMAL, CONSERVE, CRITICAL }

    private Pressure() {}

    /** PURE DECISION: battery + thermal in, level out. */
    static Level decide(boolean powerSave, int batteryPct, boolean charging, int thermal) {
        // CRITICAL on a hot device or a low battery that isn't charging
        if (thermal >= PowerManager.THERMAL_STATUS_SEVERE
                || (!charging && batteryPct >= 0 && batteryPct < 15)) {
            return Level.CRITICAL;
        }
        // Conserve on an explicit saver request, warm, or getting low (<30%) off the charger.
        if (powerSave || thermal >= PowerManager.THERMAL_STATUS_MODERATE
                || (!charging && batteryPct >= 0 && batteryPct < 30)) {
            return Level.CONSERVE;
        }
        return Level.NORMAL;
    }

    /** Current device constraint level. Read errors fall back to defaults
     *  (no saver, thermal 0, unknown battery, not charging). */
    public static Level level(Context ctx) {
        boolean charging = false, saver = false;
        int pct = -1, thermal = PowerManager.THERMAL_STATUS_NONE;
        try {
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            saver = pm.isPowerSaveMode();
            thermal = pm.getCurrentThermalStatus();
        } catch (Exception ignored) {}
        try {
            // Passing a null receiver only reads the sticky battery broadcast and registers
            // nothing.
            Intent b = ctx.getApplicationContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int l = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int s = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scales the level to a percentage, so level 45 of scale 50 gives 90. Math.max
                // guards against a zero scale.
                pct = l < 0 ? -1 : (l * 100 / Math.max(1, s));
                int st = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL counts as charging, since the device is plugged in at 100%.
                charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                        || st == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {}
        return decide(saver, pct, charging, thermal);
    }

    /** True if work of the given weight may run (level <= downTo). */
    public static boolean allowed(Context ctx, Level downTo) {
        // Relies on the declaration order NORMAL < CONSERVE < CRITICAL. For example, downTo
        // CONSERVE allows NORMAL and CONSERVE. Reordering the enum changes every caller.
        return level(ctx).ordinal() <= downTo.ordinal();
    }

    /** True while audio is playing, OR a recording is active. False on error. */
    public static boolean busy(Context ctx) {
        try {
            AudioManager am = ctx.getSystemService(AudioManager.class);
            return am.isMusicActive()
                    || !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) { return false; }
    }

    /** True while a recording is active. False on error. */
    public static boolean recording(Context ctx) {
        try {
            return !ctx.getSystemService(AudioManager.class)
                    .getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) { return false; }
    }

    /** A short human reason why work at the given level is paused; empty
     *  string when work is allowed. */
    public static String why(Context ctx, Level downTo) {
        Level now = level(ctx);
        // The level is read once. Audio is checked only when the level permits work, so a pressure
        // reason takes precedence.
        if (now.ordinal() > downTo.ordinal()) {
            // CRITICAL gets the hot or very low battery text. Any other level above downTo gets
            // the saver text.
            return now == Level.CRITICAL ? "battery low or phone hot" : "battery saver / low battery";
        }
        if (busy(ctx)) return "something is playing or recording";
        return "";
    }
}
