/*
 * Drives FalsePositiveFilter with explicit timestamps: record notes a flag for a player and check
 * at a given time and returns how many such flags it counts, and passes weighs that count with the
 * confidence. The tests show a low-confidence flag passes only when the same check repeats within
 * a window, a high-confidence flag passes alone, and cleanup drops a player's history.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class FalsePositiveFilterTest {

    /**
     * A new filter for each test instance, so recorded flags never carry over between tests.
     */
    private final FalsePositiveFilter filter = new FalsePositiveFilter();
    private final Player player = BedrockDetectionTest.named("Steve");

    private boolean flag(String check, double confidence, long at) {
        // record runs before passes, so the count passes sees already includes this flag.
        return filter.passes(player, check, confidence, filter.record(player, check, at));
    }

    @Test
    void aRepeatedSignalPassesAndASingleOneIsHeldBack() {
        long t = 1_000_000L;
        // Count 1 with confidence 1.5 is below what a lone flag needs.
        assertFalse(flag("movement.speed", 1.5, t), "a single low-confidence flag is held back");
        // Three seconds later the same check counts 2, which is enough at the same confidence.
        assertTrue(flag("movement.speed", 1.5, t + 3_000L), "the same check again within 10 s passes");
        // Counts are kept per check name, so "movement.fly" starts at 1.
        assertFalse(flag("movement.fly", 1.5, t + 3_500L), "another check's flag does not count as a repeat");

        // Thirty seconds on, the earlier speed flags no longer count and the count is back to 1.
        assertFalse(flag("movement.speed", 1.5, t + 30_000L), "after the window a flag stands alone again");
        // First "combat.reach" flag, count 1, yet 2.5 confidence is enough on its own.
        assertTrue(flag("combat.reach", 2.5, t + 30_000L), "enough confidence passes alone");
    }

    @Test
    void aPlayerForgottenOnCleanupStartsAgain() {
        long t = 1_000_000L;
        filter.record(player, "movement.speed", t);
        filter.cleanup(player.getUniqueId());
        // After cleanup the next record returns 1, not 2, so the earlier flag was forgotten.
        assertEquals(1, filter.record(player, "movement.speed", t + 1_000L));
    }
}
