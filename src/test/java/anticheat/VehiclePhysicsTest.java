package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.VehiclePhysics.RailType;

import org.junit.jupiter.api.Test;

/** A ridden minecart's predicted motion on rails and off them. */
class VehiclePhysicsTest {

    private static double[] tick(double vx, double vz, boolean onGround, RailType rail, boolean inWater) {
        return VehiclePhysics.tick(vx, 0.0, vz, onGround, FluidPhysics.MODERN, rail, inWater);
    }

    @Test
    void aCartOnARailKeepsItsSpeedUpToTheCap() {
        assertEquals(0.3 * 0.997, tick(0.3, 0.0, true, RailType.REGULAR, false)[0], 1.0E-9);
        assertEquals(0.4, tick(0.9, 0.0, true, RailType.REGULAR, false)[0], 1.0E-9);
        assertEquals(-0.2, tick(0.0, -0.9, true, RailType.DETECTOR, true)[2], 1.0E-9, "half the cap in water");
    }

    @Test
    void aPoweredRailPushesTheCartOnAlongItsWay() {
        double[] pushed = tick(0.0, -0.2, true, RailType.POWERED, false);
        assertEquals(-(0.2 * 0.997 + 0.045), pushed[2], 1.0E-9);
        assertEquals(0.0, pushed[0], 1.0E-9);
        assertEquals(0.005 * 0.997, tick(0.005, 0.0, true, RailType.POWERED, false)[0], 1.0E-9, "a cart slower than 0.01 is not pushed");
    }

    @Test
    void offTheRailsACartHalvesOnTheGroundAndFallsInTheAir() {
        assertEquals(0.15, tick(0.3, 0.0, true, RailType.NONE, false)[0], 1.0E-9);
        double[] falling = VehiclePhysics.tick(0.3, -0.1, 0.0, false, FluidPhysics.MODERN, RailType.NONE, false);
        assertEquals(0.285, falling[0], 1.0E-9);
        assertEquals(-0.135, falling[1], 1.0E-9);
        assertEquals(RailType.NONE, VehiclePhysics.railUnder(null));
    }
}
