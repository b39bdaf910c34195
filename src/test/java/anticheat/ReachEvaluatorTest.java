/*
 * Checks ReachEvaluator.evaluate on a flat world. A TestPlayer at (0.5, 64, 0.5) attacks with a
 * chosen yaw. The target is a proxied entity with a player-sized box centred at the given x, at z
 * 0.5. Each verdict is read for whether it is reliable, whether the view ray hits the box, and how
 * far past reach the box lies.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.TestPlayer;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

class ReachEvaluatorTest {
    private final FlatWorld world = new FlatWorld();

    /** A player-sized entity standing at x along the attacker's line of sight. */
    private Entity targetAt(double x) {
        UUID id = UUID.randomUUID();
        // The proxy answers these four calls; every other call gets CheckHarness.UNSET.
        return CheckHarness.proxy(Entity.class, (method, args) -> switch (method) {
            case "getLocation" -> world.at(x, 64.0D, 0.5D);
            // 0.6 wide and 1.8 tall, centred on x and on z 0.5.
            case "getBoundingBox" -> new BoundingBox(x - 0.3D, 64.0D, 0.2D, x + 0.3D, 65.8D, 0.8D);
            case "getUniqueId" -> id;
            case "getWorld" -> world.world;
            default -> CheckHarness.UNSET;
        });
    }

    private ReachEvaluator.ReachVerdict attack(float yaw, double targetX) {
        Location at = world.at(0.5D, 64.0D, 0.5D);
        at.setYaw(yaw);
        TestPlayer attacker = new TestPlayer(at);
        return new ReachEvaluator().evaluate(attacker.player, null, targetAt(targetX), null, 1000L, 1.0D, null);
    }

    @Test
    void aTargetInReachAndInSightIsHit() {
        // Yaw -90 faces positive x. The target's near face at 2.7 is 2.2 from the attacker's x,
        // inside reach, and the ray meets it.
        ReachEvaluator.ReachVerdict verdict = attack(-90.0F, 3.0D);
        assertTrue(verdict.reliable());
        assertTrue(verdict.rayHit());
        assertEquals(0.0D, verdict.excess(), 1e-9);
    }

    @Test
    void aTargetBeyondReachIsMissedByItsDistanceOverReach() {
        ReachEvaluator.ReachVerdict verdict = attack(-90.0F, 5.5D);
        assertFalse(verdict.rayHit());
        // nearest face at 5.5 - 0.3 - 0.03 = 5.17 from the eyes at x=0.5: 1.67 beyond 3 blocks
        assertEquals(1.67D, verdict.excess(), 1e-6);
    }

    @Test
    void aTargetInReachButBehindTheAttackerIsNotHit() {
        // Yaw 90 faces negative x, away from the target. The ray misses, but the target is still
        // within reach, so there is no excess.
        ReachEvaluator.ReachVerdict verdict = attack(90.0F, 3.0D);
        assertFalse(verdict.rayHit());
        assertEquals(0.0D, verdict.excess(), 1e-9);
    }
}
