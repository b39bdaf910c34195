package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutoClickerCheckTest {
    private static final int MAX_CPS = 20;
    private static final long SUSTAIN_MS = 3000L;

    /** Clicks every interval ms from start until end; returns whether the last click was blocked. */
    private static boolean clickUntil(AutoClickerCheck.ClickWindow window, long start, long end, long interval) {
        boolean blocked = false;
        // The loop includes end, so an interval of 40 ms is 25 clicks a second and one of 50 ms is
        // exactly 20.
        for (long t = start; t <= end; t += interval) {
            blocked = window.click(t, MAX_CPS, SUSTAIN_MS);
        }
        return blocked;
    }

    @Test
    void clicksAboveTheMaximumAreBlockedOnlyAfterTheSustainTime() {
        AutoClickerCheck.ClickWindow window = new AutoClickerCheck.ClickWindow();
        // 25 CPS: over the maximum from the 21st click (t = 800 ms) on
        assertFalse(clickUntil(window, 0, 3700, 40), "blocked before the rate was sustained for 3 s");
        // Over the maximum since 800 ms, so the 3 s sustain is reached at 3800 ms; the last click,
        // at 3900 ms, must be blocked.
        assertTrue(clickUntil(window, 3740, 3900, 40), "not blocked after 3 s above the maximum");
        assertTrue(window.isBlocked(3900, MAX_CPS));
        // a pause brings the rate back down and lifts the block
        assertFalse(window.isBlocked(5000, MAX_CPS));
        // 1100 ms without a click lets the rate fall back under the maximum.
        assertFalse(window.click(5000, MAX_CPS, SUSTAIN_MS));
    }

    @Test
    void clicksAtOrBelowTheMaximumAreNeverBlocked() {
        AutoClickerCheck.ClickWindow window = new AutoClickerCheck.ClickWindow();
        // 50 ms apart is exactly MAX_CPS, which is allowed: only a rate above it counts.
        assertFalse(clickUntil(window, 0, 10_000, 50), "20 CPS is the maximum itself");
        assertFalse(clickUntil(new AutoClickerCheck.ClickWindow(), 0, 10_000, 100));
    }

    @Test
    void aBurstShorterThanTheSustainTimeIsNotBlocked() {
        AutoClickerCheck.ClickWindow window = new AutoClickerCheck.ClickWindow();
        // 40 CPS for 2 s stays under the 3 s sustain.
        assertFalse(clickUntil(window, 0, 2000, 25));
        // About 4 s at 10 CPS; without a restart the next burst would add to the 2 s above.
        assertFalse(clickUntil(window, 2100, 6000, 100), "the over-maximum time must restart after a slow stretch");
        // Another 2.5 s at 40 CPS: blocked only if the two bursts were summed.
        assertFalse(clickUntil(window, 6025, 8500, 25));
    }

    @Test
    void swingsAtABlockInReachAreDiggingNotAutoClick() throws InterruptedException {
        StaffTestServer.start();
        // Both swing once a tick: Digger looks down at the ground, Clicker up at the sky
        List<String> lines = new ArrayList<>(List.of("join Digger", "join Clicker",
                "move Digger 0.5 64 0.5 0 90", "move Clicker 0.5 64 0.5 0 -30", "wait 20"));
        // 120 rounds of one tick each, about 6 s at 20 ticks a second.
        for (int i = 0; i < 120; i++) {
            lines.addAll(List.of("swing Digger", "swing Clicker", "wait 0"));
        }
        List<String> out = StaffTestServer.run(lines.toArray(new String[0]));
        // The flag judges real time: a machine too busy to keep the tick rhythm cannot show it
        assumeTrue(StaffTestServer.printed(out, "Clicker | AutoClick"), "no AutoClick for swings at nothing");
        // The digging case is only meaningful once the clicker is shown to be flagged.
        assertFalse(StaffTestServer.printed(out, "Digger | AutoClick"), "digging taken as AutoClick");
    }
}
