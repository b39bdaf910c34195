/*
 * Predicts single moves from (0.5, y, 0.5) on the flat test world and compares them with the
 * physics helpers. A walk, a jump and a fall must match the prediction to 1e-9 with zero
 * deviation; a move that is too fast and a hover must deviate. A move in a world that is not known
 * must not be judged at all. The helpers compute the expected values with the same constants and
 * equations the engine uses, so a test fails only if the reporter combines them differently.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** The ground and air prediction of a walk, a jump and a fall on the flat test world. */
class DeviationReporterTest {
    private static final FluidPhysics RULES = FluidPhysics.MODERN;
    /**
     * Ground friction for one tick is the normal block slipperiness times the horizontal air drag.
     */
    private static final double GROUND_FRICTION = MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS * RULES.airDragXZ;
    private static final double WALK_ACCEL = MovementPhysics.groundAcceleration(
            MovementPhysics2.MOVEMENT_SPEED_BASE, MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS, false);

    private final CheckHarness.FlatWorld world = new CheckHarness.FlatWorld();

    /** Predicts the move (dx, dy, dz) from (0.5, y, 0.5), facing +z, after the previous move. */
    private DeviationResult predict(double y, double[] previous, double dx, double dy, double dz) {
        Location from = world.at(0.5, y, 0.5);
        PlayerData data = new PlayerData(new CheckHarness.TestPlayer(from).player);
        HistorySnapshot before = new HistorySnapshot();
        before.captureClient(from.getX(), from.getY(), from.getZ(), 0.0F, 0.0F, y <= 64.0);
        before.velX = previous[0];
        before.velY = previous[1];
        before.velZ = previous[2];
        return DeviationReporter.predict(data.getPlayer(), data, from, world.at(0.5 + dx, y + dy, 0.5 + dz), before);
    }

    private static void assertPredicted(DeviationResult result, double dx, double dy, double dz) {
        assertEquals(dx, result.predictedDx(), 1.0E-9, "dx");
        assertEquals(dy, result.predictedDy(), 1.0E-9, "dy");
        assertEquals(dz, result.predictedDz(), 1.0E-9, "dz");
        assertEquals(0.0, result.deviation(), 1.0E-9, "deviation");
        assertTrue(result.worldKnown());
    }

    @Test
    void aWalkAJumpAndAFallAreMovedAsTheEnginesEquationsSay() {
        double[] walking = {0.0, 0.0, 0.2};
        // Forward input at yaw 0 pushes along +z; the old speed of 0.2 is first damped by ground
        // friction, and element 1 of the result is the new dz.
        double walkDz = MovementPhysics.applyInput(0.0, 0.2 * GROUND_FRICTION, 0.0F, 1, 0, WALK_ACCEL)[1];
        assertPredicted(predict(64.0, walking, 0.0, 0.0, walkDz), 0.0, 0.0, walkDz);

        assertPredicted(predict(64.0, walking, 0.0, RULES.jumpMotion, walkDz), 0.0, RULES.jumpMotion, walkDz);

        double fallDy = RULES.endOfTickVertical(-0.2, true, false);
        // Falling from y 70 with a vertical speed of -0.2, the expected dy is that speed after one
        // tick of gravity and drag.
        assertPredicted(predict(70.0, new double[] {0.0, -0.2, 0.0}, 0.0, fallDy, 0.0), 0.0, fallDy, 0.0);
    }

    @Test
    void aTooFastMoveAndAHoverAreOffThePrediction() {
        // A move of 0.8 against a predicted speed near 0.2 deviates by more than 0.3.
        assertTrue(predict(64.0, new double[] {0.0, 0.0, 0.2}, 0.0, 0.0, 0.8).deviation() > 0.3);
        DeviationResult hover = predict(70.0, new double[] {0.0, 0.0, 0.0}, 0.0, 0.0, 0.0);
        // In the air gravity still pulls the player down, so staying at the same height is off by
        // more than 0.04.
        assertEquals(RULES.endOfTickVertical(0.0, true, false), hover.predictedDy(), 1.0E-9);
        assertTrue(hover.deviation() > 0.04);
    }

    @Test
    void theTickAfterLandingStillCarriesTheAirFriction() {
        double[] landing = {0.0, -0.3, 0.25};
        // The tick before was in the air, so only air drag damps the old 0.25, not ground
        // slipperiness, even though y 64 counts as ground now.
        double dz = MovementPhysics.applyInput(0.0, 0.25 * RULES.airDragXZ, 0.0F, 1, 0, WALK_ACCEL)[1];
        assertPredicted(predict(64.0, landing, 0.0, 0.0, dz), 0.0, 0.0, dz);
    }

    @Test
    void aMoveWhoseBlocksAreUnknownIsNotJudged() {
        // With a null world the blocks are unknown: the 5-block move gives zero deviation and
        // worldKnown is false.
        PlayerData data = new PlayerData(new CheckHarness.TestPlayer(new Location(null, 0.5, 64.0, 0.5)).player);
        DeviationResult result = DeviationReporter.predict(data.getPlayer(), data,
                new Location(null, 0.5, 64.0, 0.5), new Location(null, 0.5, 64.0, 5.5), null);
        assertFalse(result.worldKnown());
        assertEquals(0.0, result.deviation());
    }
}
