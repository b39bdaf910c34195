/*
 * Checks how flagged moves are put back, on a flat world whose ground top is at y 64. One test
 * hands a move event to applyMovementRollback and reads the rewritten destination. One calls
 * resolveSafeRollback directly with no player data. The last records two moves with a violation
 * between them and checks which move's end is chosen.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

class MovementRollbackManagerTest {

    private final RecordingMain main = new RecordingMain();
    private final FlatWorld world = new FlatWorld();
    private final TestPlayer steve = new TestPlayer(world.at(0.5D, 64.0D, 0.5D));
    private final MovementRollbackManager rollback = new MovementRollbackManager(main, null);

    @Test
    void rollsAFlaggedMoveBackToTheGroundBelowWhereItStarted() {
        // Set before main.getData is called, so the rollback gets a PlayerData for steve.
        main.withData = true;
        Location from = world.at(3.5D, 68.2D, 0.5D);
        Location to = world.at(3.5D, 69.0D, 0.5D);
        to.setYaw(90.0F);
        PlayerMoveEvent move = new PlayerMoveEvent(steve.player, from, to);
        rollback.applyMovementRollback(steve.player, main.getData(steve.player), move);
        Location dest = move.getTo();
        // The move starts at y 68.2 in the air and ends on the ground at 64, at the starting x of
        // 3.5, with the yaw of 90 taken from the attempted destination.
        assertEquals(64.0D, dest.getY());
        assertEquals(3.5D, dest.getX());
        assertEquals(90.0F, dest.getYaw());
    }

    @Test
    void prefersTheLastSafeSpotNearbyToTheGroundBelow() {
        Location safe = world.at(0.5D, 64.0D, 0.5D);
        // A spot already standing on the ground comes back as it is.
        assertEquals(safe, rollback.resolveSafeRollback(steve.player, null, safe));
        Location midAir = world.at(4.5D, 72.0D, 0.5D);
        // The player stands at (0.5, 64, 0.5), 4 blocks across and 8 below this spot, so that
        // grounded position is returned.
        assertEquals(safe, rollback.resolveSafeRollback(steve.player, null, midAir));
        Location farAway = world.at(40.5D, 72.0D, 0.5D);
        // At x 40.5 the player's spot is too far away, so the result drops straight down to y 64
        // under the same x and z.
        assertEquals(world.at(40.5D, 64.0D, 0.5D), rollback.resolveSafeRollback(steve.player, null, farAway));
    }

    @Test
    void aFlaggedPlayerGoesBackToWhereTheLastUnflaggedMoveEnded() {
        main.withData = true;
        PlayerData data = main.getData(steve.player);
        Location safe = world.at(2.658D, 64.0D, 0.5D);
        rollback.recordMove(steve.player, data, safe);
        // The violation comes between the two recordings, so the 8-block jump to 10.658 is the
        // flagged move and the end of the move before it is returned.
        data.recordViolation();
        Location flagged = world.at(10.658D, 64.0D, 0.5D);
        rollback.recordMove(steve.player, data, flagged);
        assertEquals(safe, rollback.resolveSafeRollback(steve.player, data, flagged));
    }
}
