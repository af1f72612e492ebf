/*
 * Tests Pressure: decide maps battery and thermal readings to a Level, while allowed and why read
 * the shadowed device state to judge whether work at a given level may run, and why not.
 */
package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import net.fenmeno.roost.Pressure.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PressureTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void decideMapsBatteryAndHeatToALevel() {
        // Level -1 is unknown and counts as normal; 30 is normal, 29 gives CONSERVE and 14 gives
        // CRITICAL. The third flag keeps NORMAL even at 5 but does not override heat: status 2
        // gives CONSERVE and 3 gives CRITICAL. A set first flag gives CONSERVE even at 90.
        assertEquals(Level.NORMAL, Pressure.decide(false, -1, false, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, 30, false, 1));
        assertEquals(Level.NORMAL, Pressure.decide(false, 5, true, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(true, 90, true, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 90, false, 2));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 29, false, 0));
        assertEquals(Level.CRITICAL, Pressure.decide(false, 14, false, 0));
        assertEquals(Level.CRITICAL, Pressure.decide(false, 90, true, 3));
    }

    @Test
    public void allowedAndWhyReadTheDevice() {
        // With no pressure, NORMAL work may run and why is empty; active audio alone produces a
        // reason.
        assertTrue(Pressure.allowed(ctx, Level.NORMAL));
        assertEquals("", Pressure.why(ctx, Level.NORMAL));
        shadowOf(ctx.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertEquals("something is playing or recording", Pressure.why(ctx, Level.NORMAL));

        // Battery saver blocks NORMAL work but still lets CONSERVE work run.
        shadowOf(ctx.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertFalse(Pressure.allowed(ctx, Level.NORMAL));
        assertTrue(Pressure.allowed(ctx, Level.CONSERVE));
        assertEquals("battery saver / low battery", Pressure.why(ctx, Level.NORMAL));

        // The sticky broadcast reports 5 of 50, or 10%, while discharging; that is in the critical
        // range, so even CONSERVE work is refused.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(Pressure.allowed(ctx, Level.CONSERVE));
        assertEquals("battery low or phone hot", Pressure.why(ctx, Level.CONSERVE));
    }
}
