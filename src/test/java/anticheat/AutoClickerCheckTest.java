package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AutoClickerCheckTest {
    private static final int MAX_CPS = 20;
    private static final long SUSTAIN_MS = 3000L;

    /** Clicks every interval ms from start until end; returns whether the last click was blocked. */
    private static boolean clickUntil(AutoClickerCheck.ClickWindow window, long start, long end, long interval) {
        boolean blocked = false;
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
        assertTrue(clickUntil(window, 3740, 3900, 40), "not blocked after 3 s above the maximum");
        assertTrue(window.isBlocked(3900, MAX_CPS));
        // a pause brings the rate back down and lifts the block
        assertFalse(window.isBlocked(5000, MAX_CPS));
        assertFalse(window.click(5000, MAX_CPS, SUSTAIN_MS));
    }

    @Test
    void clicksAtOrBelowTheMaximumAreNeverBlocked() {
        AutoClickerCheck.ClickWindow window = new AutoClickerCheck.ClickWindow();
        assertFalse(clickUntil(window, 0, 10_000, 50), "20 CPS is the maximum itself");
        assertFalse(clickUntil(new AutoClickerCheck.ClickWindow(), 0, 10_000, 100));
    }

    @Test
    void aBurstShorterThanTheSustainTimeIsNotBlocked() {
        AutoClickerCheck.ClickWindow window = new AutoClickerCheck.ClickWindow();
        assertFalse(clickUntil(window, 0, 2000, 25));
        assertFalse(clickUntil(window, 2100, 6000, 100), "the over-maximum time must restart after a slow stretch");
        assertFalse(clickUntil(window, 6025, 8500, 25));
    }
}
