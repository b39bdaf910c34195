package anticheat;

import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.VehiclePhysics.RailType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** A ridden vehicle's predicted motion: a minecart on rails and off them, a boat ridden on the stand-in server. */
class VehiclePhysicsTest {

    /**
     * Vertical speed stays zero and fluids use MODERN; callers read index 0 as x and index 2 as z.
     */
    private static double[] tick(double vx, double vz, boolean onGround, RailType rail, boolean inWater) {
        return VehiclePhysics.tick(vx, 0.0, vz, onGround, FluidPhysics.MODERN, rail, inWater);
    }

    @Test
    void aCartOnARailKeepsItsSpeedUpToTheCap() {
        assertEquals(0.3 * 0.997, tick(0.3, 0.0, true, RailType.REGULAR, false)[0], 1.0E-9);
        // A speed of 0.9 comes out at the cap of 0.4, with no 0.997 factor applied.
        assertEquals(0.4, tick(0.9, 0.0, true, RailType.REGULAR, false)[0], 1.0E-9);
        // In water the cap is halved, so -0.9 on z becomes -0.2 and keeps its sign.
        assertEquals(-0.2, tick(0.0, -0.9, true, RailType.DETECTOR, true)[2], 1.0E-9, "half the cap in water");
    }

    @Test
    void aPoweredRailPushesTheCartOnAlongItsWay() {
        double[] pushed = tick(0.0, -0.2, true, RailType.POWERED, false);
        // The push of 0.045 is added in the direction of travel, here negative z, after the 0.997
        // factor.
        assertEquals(-(0.2 * 0.997 + 0.045), pushed[2], 1.0E-9);
        assertEquals(0.0, pushed[0], 1.0E-9);
        assertEquals(0.005 * 0.997, tick(0.005, 0.0, true, RailType.POWERED, false)[0], 1.0E-9, "a cart slower than 0.01 is not pushed");
    }

    @Test
    void offTheRailsACartHalvesOnTheGroundAndFallsInTheAir() {
        assertEquals(0.15, tick(0.3, 0.0, true, RailType.NONE, false)[0], 1.0E-9);
        double[] falling = VehiclePhysics.tick(0.3, -0.1, 0.0, false, FluidPhysics.MODERN, RailType.NONE, false);
        // In the air, 0.3 keeps 95 percent (0.285) and the falling -0.1 ends at -0.135.
        assertEquals(0.285, falling[0], 1.0E-9);
        assertEquals(-0.135, falling[1], 1.0E-9);
        assertEquals(RailType.NONE, VehiclePhysics.railUnder(null));
    }

    @Test
    void aBoatRiddenOverWaterFasterThanItPaddlesIsPredictedAtItsPaddledSpeed() throws InterruptedException {
        StaffTestServer.start();
        List<String> lines = new ArrayList<>(List.of("join Rower", "wait 30"));
        // Eight water blocks at y 63 line the path north of z 0.
        for (int z = -8; z <= -1; z++) lines.add("setblock 0 63 " + z + " WATER");
        lines.add("mount Rower boat");
        for (int i = 1; i <= 5; i++) {
            // Facing north (yaw 180), 1.2 blocks a move, one a tick.
            lines.add(String.format(Locale.ROOT, "move Rower 0.5 64 %.1f 180 0", 0.5 - 1.2 * i));
            lines.add("wait 0");
        }
        run(lines.toArray(new String[0]));
        // The rider moved 1.2 a tick, yet the asserted z velocity is -0.4.
        assertEquals(-0.4, StaffTestServer.plugin().getData(StaffTestServer.player("Rower")).getSimVelZ(), 1.0E-9);
    }
}
