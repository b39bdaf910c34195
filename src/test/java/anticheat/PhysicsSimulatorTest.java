/*
 * Feeds PhysicsSimulator.tick its own output to check a paddled boat's steady speeds, and checks
 * single ticks for capping and vertical motion. tick takes the velocity, yaw, ground, water and
 * ice flags and a fluid mode, and returns the next velocity as x, y and z.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A ridden boat's predicted motion on water, on land and in the air. */
class PhysicsSimulatorTest {

    /** The velocity a boat paddled straight ahead from rest, facing west (yaw 90), settles at. */
    private static double[] settled(boolean onGround, boolean inWater, boolean onIce) {
        double[] v = {0.0, 0.0, 0.0};
        // 400 ticks from rest, each fed the previous result.
        for (int i = 0; i < 400; i++) {
            v = PhysicsSimulator.tick(v[0], v[1], v[2], 90.0F, onGround, inWater, onIce, FluidPhysics.MODERN);
        }
        // Facing west means all motion is along x, so z must stay at zero.
        assertEquals(0.0, v[2], 1.0E-9, "along its facing");
        return v;
    }

    @Test
    void aBoatPaddledFromRestSettlesAtItsVanillaSpeedsAlongItsFacing() {
        // The speeds are negative because west is negative x: 0.4 on water, 0.1 on ground and
        // about 2.0 on ice.
        assertEquals(-0.4, settled(false, true, false)[0], 1.0E-6, "on water");
        assertEquals(-0.1, settled(true, false, false)[0], 1.0E-6, "on ground");
        assertEquals(-2.0, settled(true, false, true)[0], 1.0E-3, "on ice");
    }

    @Test
    void aBoatFasterThanAPaddledOneIsPredictedAtThePaddledSpeed() {
        // Yaw 0 faces positive z. A boat moving at 1.2 along z drops to 0.4 in one tick, with no
        // sideways x.
        double[] next = PhysicsSimulator.tick(0.0, 0.0, 1.2, 0.0F, false, true, false, FluidPhysics.MODERN);
        assertEquals(0.4, next[2], 1.0E-9);
        assertEquals(0.0, next[0], 1.0E-9);
    }

    @Test
    void aFloatingBoatDampsItsBobWhileAFallingOneGainsSpeed() {
        // Rising at 0.1 in water becomes 0.075 after one tick; falling at 0.1 in air becomes
        // -0.14.
        assertEquals(0.075, PhysicsSimulator.tick(0.0, 0.1, 0.0, 0.0F, false, true, false, FluidPhysics.MODERN)[1], 1.0E-9);
        assertEquals(-0.14, PhysicsSimulator.tick(0.0, -0.1, 0.0, 0.0F, false, false, false, FluidPhysics.MODERN)[1], 1.0E-9);
    }
}
