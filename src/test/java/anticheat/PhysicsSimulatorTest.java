package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A ridden boat's predicted motion on water, on land and in the air. */
class PhysicsSimulatorTest {

    /** The speed a boat paddled straight ahead settles at. */
    private static double settledSpeed(boolean onGround, boolean inWater, boolean onIce) {
        double[] v = {0.01, 0.0, 0.0};
        for (int i = 0; i < 400; i++) {
            v = PhysicsSimulator.tick(v[0], v[1], v[2], onGround, inWater, onIce, FluidPhysics.MODERN);
        }
        return Math.hypot(v[0], v[2]);
    }

    @Test
    void aPaddledBoatSettlesAtItsVanillaSpeeds() {
        assertEquals(0.4, settledSpeed(false, true, false), 1.0E-6, "on water");
        assertEquals(0.1, settledSpeed(true, false, false), 1.0E-6, "on ground");
        assertEquals(2.0, settledSpeed(true, false, true), 1.0E-3, "on ice");
    }

    @Test
    void aBoatOnLandLosesTheSpeedItHadOnWater() {
        double[] next = PhysicsSimulator.tick(0.0, 0.0, 0.4, true, false, false, FluidPhysics.MODERN);
        assertEquals(0.4 * 0.6 + 0.04, next[2], 1.0E-9);
        assertEquals(0.0, next[0], 1.0E-9);
        assertEquals(0.0, next[1], 1.0E-9);
    }

    @Test
    void aFloatingBoatDampsItsBobWhileAFallingOneGainsSpeed() {
        assertEquals(0.075, PhysicsSimulator.tick(0.0, 0.1, 0.0, false, true, false, FluidPhysics.MODERN)[1], 1.0E-9);
        assertEquals(-0.14, PhysicsSimulator.tick(0.0, -0.1, 0.0, false, false, false, FluidPhysics.MODERN)[1], 1.0E-9);
    }
}
